/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

public class Transform
{
	private final float[] matrix = new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/**
	 * A 4 x 4 matrix in row-major order.
	 */
	public void set(float[] matrix)
	{
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
	}
}
