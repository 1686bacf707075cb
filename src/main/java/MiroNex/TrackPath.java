package MiroNex;

/**
 * A line through points in space. A track position is the distance along it from its first
 * point.
 */
public final class TrackPath
{
	public float length;
	// x, y, z of each point
	private float[] points;
	// the track position of each point
	private float[] distance;

	TrackPath(float[] points)
	{
		this.points = points;
		distance = new float[points.length / 3];
		for (int i = 1; i < distance.length; i++)
		{
			float d = 0;
			for (int k = i * 3 - 3; k < i * 3; k++)
				d += (points[k + 3] - points[k]) * (points[k + 3] - points[k]);
			distance[i] = length += (float) Math.sqrt(d);
		}
	}

	/**
	 * The segment holding pos and how far into it, 0 to 1.
	 */
	public float[] locate(float pos)
	{
		int i = 0;
		while (i < distance.length - 2 && pos > distance[i + 1])
			i++;
		float d = distance[i + 1] - distance[i];
		return new float[] {i, d == 0 ? 0 : (pos - distance[i]) / d};
	}

	/**
	 * The point at fraction of segment, and an orientation facing along the segment, level.
	 */
	public float[][] getTransform(int segment, float fraction)
	{
		int a = segment * 3;
		float[] p = new float[3];
		for (int k = 0; k < 3; k++)
			p[k] = points[a + k] + (points[a + 3 + k] - points[a + k]) * fraction;
		float dx = points[a + 3] - points[a];
		float dz = points[a + 5] - points[a + 2];
		float h = (float) Math.sqrt(dx * dx + dz * dz);
		if (h == 0)
		{
			dz = -1;
			h = 1;
		}
		dx /= h;
		dz /= h;
		// facing (dx, 0, dz) along local -z: the columns are side (-dz, 0, dx), up and (-dx, 0, -dz)
		return new float[][] {p, {-dz, 0, -dx, 0, 1, 0, dx, 0, -dz}};
	}
}
