package MiroNex;

import java.util.Random;

/**
 * Orientations are 3 x 3 rotation matrices in row-major order; their columns are the local x
 * (side), y (up) and z axes, and a node faces along its local -z.
 */
public final class VectorMath
{
	private static final Random generator = new Random();

	/**
	 * A whole number from a to b, both included.
	 */
	public static int random(int a, int b)
	{
		return a + generator.nextInt(b - a + 1);
	}

	/**
	 * Degrees about x, y and z, applied z first and y last.
	 */
	public static float[] rotation(float x, float y, float z)
	{
		float[] rx = axisRotation(x, 1, 2);
		float[] ry = axisRotation(y, 2, 0);
		float[] rz = axisRotation(z, 0, 1);
		return multiply(ry, multiply(rx, rz));
	}

	// rotation in the plane of axes a and b, turning a towards b
	private static float[] axisRotation(float degrees, int a, int b)
	{
		float[] m = new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
		float c = (float) Math.cos(Math.toRadians(degrees));
		float s = (float) Math.sin(Math.toRadians(degrees));
		m[a * 3 + a] = c;
		m[b * 3 + b] = c;
		m[b * 3 + a] = s;
		m[a * 3 + b] = -s;
		return m;
	}

	public static float[] multiply(float[] a, float[] b)
	{
		float[] m = new float[9];
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				m[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
		return m;
	}

	/**
	 * The point distance ahead of position, along the facing -z of orientation.
	 */
	public static float[] advance(float[] position, float[] orientation, float distance)
	{
		return new float[] {
				position[0] - orientation[2] * distance,
				position[1] - orientation[5] * distance,
				position[2] - orientation[8] * distance };
	}
}
