package MiroNex;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;

/**
 * The view. MainCanvas puts the node on the camera path each frame; followY then raises it with
 * the hero and adds what is left of a shake.
 */
public final class CameraRig
{
	public TrackPath path;
	public SceneNode node;
	private Camera camera = new Camera();
	private float shakeAmount;
	private int shakeStart;

	public CameraRig()
	{
		camera.setPerspective(60f, (float) MainCanvas.screenWidth / MainCanvas.screenHeight, 0.05f, 100f);
		node = new SceneNode("camera", camera);
	}

	/**
	 * The view drops by amount and comes back up over 300 ms.
	 */
	public void shake(float amount)
	{
		shakeAmount = amount;
		shakeStart = MainCanvas.elapsedMs();
	}

	/**
	 * Height of the path point plus heroY, less the shake.
	 */
	public void followY(float heroY)
	{
		int t = MainCanvas.elapsedMs() - shakeStart;
		float y = node.getPosition()[1] + heroY;
		if (t < 300)
			y -= shakeAmount * (300 - t) / 300f;
		node.setY(y);
	}

	public void apply(Graphics3D g3d)
	{
		g3d.setCamera(camera, node.getTransform());
	}
}
