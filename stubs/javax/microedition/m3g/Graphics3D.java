/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static Graphics3D instance;

	private Object target;
	private Camera camera;
	private int lightCount;

	public static Graphics3D getInstance()
	{
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		this.target = target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	/**
	 * Fills the clip area of a bound Graphics with the background colour.
	 */
	public void clear(Background background)
	{
		if (target instanceof Graphics && background != null)
		{
			Graphics g = (Graphics) target;
			g.setColor(background.getColor());
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
	}

	public void resetLights()
	{
		lightCount = 0;
	}

	public int addLight(Light light, Transform transform)
	{
		return lightCount++;
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
	}

	public void render(Node node, Transform transform)
	{
	}
}
