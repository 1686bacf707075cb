/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
	/**
	 * Poses the object's animations at the given world time; the stand-in has none to pose.
	 */
	public int animate(int time)
	{
		return 0;
	}
}
