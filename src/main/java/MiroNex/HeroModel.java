package MiroNex;

import java.io.IOException;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * The hero's model and its animation table. An animation is a range of frames, both ends
 * included, played at its speed in frames per 50 ms.
 */
public final class HeroModel
{
	public static final byte INFINITE = -1;

	public SceneNode node;

	private String[] names;
	private int[][] ranges;
	private float[] speeds;
	private String animation;
	// index of the animation playing; -1 once a one-shot has ended or for a name not in the table
	private int current;
	private byte loops;
	private float frame;
	private int lastTime;

	/**
	 * The first parts loaded nodes go into one group. The ranges lie within frameCount frames of
	 * the model's timeline, so frameCount itself is not needed. The first animation loops.
	 */
	public static HeroModel load(String path, int parts, String[] names, int[][] ranges, float[] speeds, int frameCount, int firstAnimation) throws IOException
	{
		Object3D[] objects = Loader.load(path);
		Group group = new Group();
		for (int i = 0; i < objects.length && i < parts; i++)
			if (objects[i] instanceof Node)
				group.addChild((Node) objects[i]);
		HeroModel hero = new HeroModel();
		hero.node = new SceneNode(path, group);
		hero.names = names;
		hero.ranges = ranges;
		hero.speeds = speeds;
		hero.setAnimation(names[firstAnimation], INFINITE);
		return hero;
	}

	/**
	 * Starts at the first frame of the range. loops is the number of repeats after the first
	 * pass, INFINITE for endless. A name not in the table plays nothing (the wagon has no "stay").
	 */
	public void setAnimation(String name, byte loops)
	{
		animation = name;
		this.loops = loops;
		current = -1;
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
			{
				current = i;
				frame = ranges[i][0];
			}
		lastTime = MainCanvas.elapsedMs();
	}

	public String getAnimation()
	{
		return animation;
	}

	/**
	 * Advances by the time since the last call and poses the model. Returns the frame, or -1 once
	 * the animation has passed its last frame with no repeats left.
	 */
	public int update()
	{
		if (current < 0)
			return -1;
		int now = MainCanvas.elapsedMs();
		frame += speeds[current] * (now - lastTime) / 50f;
		lastTime = now;
		int first = ranges[current][0];
		int length = ranges[current][1] - first + 1;
		if (frame >= first + length)
		{
			if (loops == 0)
			{
				current = -1;
				return -1;
			}
			if (loops != INFINITE)
				loops--;
			frame = first + (frame - first) % length;
		}
		node.model.animate((int) frame);
		return (int) frame;
	}

	public void render(Graphics3D g3d)
	{
		node.render(g3d);
	}
}
