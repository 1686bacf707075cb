package MiroNex;

import javax.microedition.m3g.Group;

/**
 * A block of the level: a range of track positions with a top and a bottom height. The parts of
 * its name, split at '.', say what it does, with distances and speeds in hundredths: "mov<d>"
 * moves it to and fro along the track over d, "vert<d>" up and down over d, "spr<f>" makes it a
 * spring launching with jump force f, "lift<d>" is how deep a spring sinks (a jump from it goes
 * higher), "spd<v>" is the speed per second of any of these, "ang<a>" slopes it down along the track by a degrees and
 * "lock<m>" makes it a lock opened by mask m (decimal). Other parts, not beginning like these,
 * are only names.
 */
public class Platform
{
	public byte kind;
	public byte motion;
	public byte verticalMotion;
	public float speed;
	public float fallSpeed;
	public float jumpForce;
	public float lift;
	public float angle;
	public short lockMask;
	public boolean activated;
	public boolean falling;
	public SceneNode model;

	float start, end, top, bottom;
	// shift moves the range along the track, rise moves top and bottom; travel is the way to go
	float shift, rise, travel, rate;
	private float slope;
	private boolean up = true;

	/**
	 * Sets the name, range and heights from n {start, end, top, bottom}, then reads the parts.
	 */
	void place(String name, float[] n)
	{
		model = new SceneNode(name, new Group());
		start = n[0];
		end = n[1];
		top = n[2];
		bottom = n[3];
		travel = end - start;
		for (int i = 0, j; i <= name.length(); i = j + 1)
		{
			if ((j = name.indexOf('.', i)) < 0)
				j = name.length();
			parse(name.substring(i, j));
		}
	}

	public void parse(String part)
	{
		if (part.startsWith("mov"))
		{
			motion = 2;
			travel = number(part, "mov") / 100f;
		}
		else if (part.startsWith("vert"))
		{
			motion = 1;
			verticalMotion = 1;
			travel = number(part, "vert") / 100f;
		}
		else if (part.startsWith("spr"))
		{
			kind = 1;
			motion = 1;
			jumpForce = number(part, "spr") / 100f;
		}
		else if (part.startsWith("lift"))
			lift = number(part, "lift") / 100f;
		else if (part.startsWith("spd"))
			fallSpeed = rate = number(part, "spd") / 100f;
		else if (part.startsWith("ang"))
		{
			angle = number(part, "ang");
			slope = (float) -(Math.sin(Math.toRadians(angle)) / Math.cos(Math.toRadians(angle)));
		}
		else if (part.startsWith("lock"))
			lockMask = (short) number(part, "lock");
	}

	/**
	 * The whole number, maybe negative, that follows prefix in part: 2 for "kd2_k1" and "kd".
	 */
	static int number(String part, String prefix)
	{
		int i = part.indexOf(prefix) + prefix.length(), j = i + 1;
		while (j < part.length() && Character.isDigit(part.charAt(j)))
			j++;
		return Integer.parseInt(part.substring(i, j));
	}

	public float maxY(float trackPos)
	{
		return top + rise + (trackPos - start - shift) * slope;
	}

	public float minY(float trackPos)
	{
		return bottom + rise + (trackPos - start - shift) * slope;
	}

	public float[] getRange()
	{
		return new float[] {start + shift, end + shift};
	}

	/**
	 * True once it no longer counts: an opened lock.
	 */
	boolean gone()
	{
		return lockMask != 0 && activated;
	}

	/**
	 * Moves it by dt seconds. speed becomes what it moved this time.
	 */
	void update(float dt)
	{
		float step = rate * dt;
		if (motion == 2)
			shift = pingPong(shift, step);
		else if (verticalMotion != 0)
		{
			rise = pingPong(rise, step);
			verticalMotion = (byte) (up ? 1 : 2);
		}
		else if (kind == 1 && activated)
		{
			// A spring sinks while stood on until lift deep, then rises back (speed below 0)
			// and rests again.
			speed = falling && speed >= 0 && rise > -lift ? Math.min(step, rise + lift) : Math.max(-step, rise);
			rise -= speed;
			if (rise >= 0)
			{
				activated = falling = false;
				speed = 0;
			}
		}
		else if (gone() && rise > bottom - top)
			// an opened lock sinks into the ground
			rise -= dt / 2;
	}

	/**
	 * Goes step from v towards travel or 0, turning at each end.
	 */
	float pingPong(float v, float step)
	{
		float to = v + (up ? step : -step);
		if (to <= 0 || to >= travel)
		{
			to = to <= 0 ? 0 : travel;
			up = to == 0;
		}
		speed = to - v;
		return to;
	}
}
