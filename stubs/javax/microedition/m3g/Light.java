/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

public class Light extends Node
{
	public static final int DIRECTIONAL = 129;

	private int mode = DIRECTIONAL;
	private float intensity = 1f;

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setIntensity(float intensity)
	{
		this.intensity = intensity;
	}
}
