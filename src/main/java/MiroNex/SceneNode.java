package MiroNex;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * A placed object: a position, an orientation (see VectorMath) and a tilt about its own side
 * axis. It hands its transform to M3G with the node it draws, if it has one.
 */
public final class SceneNode
{
	public String name;
	public Node model;
	private float[] position = new float[3];
	private float[] orientation = VectorMath.rotation(0f, 0f, 0f);
	private float tilt;

	public SceneNode(String name, Node model)
	{
		this.name = name;
		this.model = model;
	}

	public float[] getPosition()
	{
		return new float[] {position[0], position[1], position[2]};
	}

	public void setPosition(float[] position)
	{
		this.position = new float[] {position[0], position[1], position[2]};
	}

	public float[] getOrientation()
	{
		float[] copy = new float[9];
		System.arraycopy(orientation, 0, copy, 0, 9);
		return copy;
	}

	public void setOrientation(float[] orientation)
	{
		this.orientation = orientation;
	}

	public void setTransform(float[] position, float[] orientation)
	{
		setPosition(position);
		setOrientation(orientation);
	}

	public void setY(float y)
	{
		position[1] = y;
	}

	/**
	 * Degrees; a positive tilt lowers the front, as a platform angle slopes down.
	 */
	public void setTilt(float degrees)
	{
		tilt = degrees;
	}

	/**
	 * Orientation, then tilt, then position, as one row-major 4 x 4 matrix.
	 */
	public Transform getTransform()
	{
		float[] r = VectorMath.multiply(orientation, VectorMath.rotation(-tilt, 0f, 0f));
		Transform transform = new Transform();
		transform.set(new float[] {
				r[0], r[1], r[2], position[0],
				r[3], r[4], r[5], position[1],
				r[6], r[7], r[8], position[2],
				0, 0, 0, 1 });
		return transform;
	}

	public void render(Graphics3D g3d)
	{
		if (model != null)
			g3d.render(model, getTransform());
	}
}
