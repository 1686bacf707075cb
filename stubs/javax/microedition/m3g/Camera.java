/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	private float[] perspective = new float[4];

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		perspective = new float[] {fovy, aspectRatio, near, far};
	}
}
