/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	private int color;

	public void setColor(int argb)
	{
		color = argb;
	}

	public int getColor()
	{
		return color;
	}
}
