package MiroNex;

/**
 * A foe walking to and fro within its range, its heights those of a platform. Name parts:
 * "t<n>" its type, "dt<n>" the damage type, "dm<n>" the damage (1), "hp<n>" its health (1) and
 * "spd<v>" its speed in hundredths per second.
 */
public final class Enemy extends Platform
{
	public float position;
	public int type;
	public byte damageType;
	public int damage = 1;
	public boolean dead;
	// false while stunned by a hit
	public boolean active = true;
	private int health = 1;
	private int hitTime;

	public void parse(String part)
	{
		super.parse(part);
		if (part.startsWith("t"))
			type = number(part, "t");
		else if (part.startsWith("dt"))
			damageType = (byte) number(part, "dt");
		else if (part.startsWith("dm"))
			damage = number(part, "dm");
		else if (part.startsWith("hp"))
			health = number(part, "hp");
	}

	/**
	 * It stands at the start of its range until it moves, also right after a restart.
	 */
	void place(String name, float[] n)
	{
		super.place(name, n);
		position = start;
	}

	/**
	 * Its body, 0.12 wide around position.
	 */
	public float[] getRange()
	{
		return new float[] {position - 0.06f, position + 0.06f};
	}

	boolean gone()
	{
		return dead;
	}

	void update(float dt)
	{
		if (MainCanvas.elapsedMs() - hitTime > 1000)
			active = true;
		if (active && !dead)
			shift = pingPong(shift, rate * dt);
		position = start + shift;
	}

	/**
	 * Loses power from its health, is knocked 0.05 the way the blow goes and stunned for a second.
	 */
	public void hit(int power, boolean forward)
	{
		dead = (health -= power) <= 0;
		shift = Math.max(0, Math.min(travel, shift + (forward ? 0.05f : -0.05f)));
		position = start + shift;
		active = false;
		hitTime = MainCanvas.elapsedMs();
	}
}
