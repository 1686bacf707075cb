package MiroNex;

/**
 * A spot of the level that moves the checkpoint there; type 4 ends the level.
 */
public final class TriggerEvent
{
	public int type;
	public float y;
	public float[] position;

	/**
	 * n holds start, end and height.
	 */
	TriggerEvent(int type, float[] n)
	{
		this.type = type;
		position = new float[] {n[0], n[1]};
		y = n[2];
	}
}
