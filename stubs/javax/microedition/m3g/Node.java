/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D
{
	private float alphaFactor = 1f;

	public void setAlphaFactor(float alphaFactor)
	{
		this.alphaFactor = alphaFactor;
	}
}
