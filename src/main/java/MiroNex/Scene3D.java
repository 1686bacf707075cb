package MiroNex;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

/**
 * The level's scenery: the sky, which MainCanvas keeps around the camera.
 */
public final class Scene3D
{
	public SceneNode skybox = new SceneNode("skybox", new Group());

	public void render(Graphics3D g3d)
	{
		skybox.render(g3d);
	}
}
