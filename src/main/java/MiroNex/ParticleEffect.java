package MiroNex;

import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/**
 * Particles sent out in rounds from an emitter. Each lives life ms, flies off in a random
 * direction at up to speed units per second, faces the camera and fades out from alpha. Type 0
 * particles float; other types fall at 1 unit per second squared.
 */
public final class ParticleEffect
{
	/**
	 * True from start until the rounds are spent and the last particle has died.
	 */
	public boolean alive;

	private byte type;
	private int perRound;
	private int rounds;
	private int life;
	private float speed;
	private float size;
	private float alpha;
	private int interval;
	private boolean looping;
	private boolean following;

	private Group particle = new Group();
	// each {x, y, z, vx, vy, vz, age in ms}
	private Vector particles = new Vector();
	private float[] emitter;
	private int lastTime;
	private int lastRound;

	/**
	 * size is in thousandths of a unit, alpha in percent. A looping effect sends one round every
	 * interval ms, at most one a frame, until its rounds are spent; otherwise all rounds go out on
	 * the first frame. A following effect emits where it is drawn, otherwise where first drawn.
	 */
	public ParticleEffect(byte type, int perRound, int rounds, int life, float speed, short size, short alpha, int interval, boolean looping, boolean following)
	{
		this.type = type;
		this.perRound = perRound;
		this.rounds = rounds;
		this.life = life;
		this.speed = speed;
		this.size = size / 1000f;
		this.alpha = alpha / 100f;
		this.interval = interval;
		this.looping = looping;
		this.following = following;
	}

	public void start()
	{
		alive = true;
		lastTime = MainCanvas.elapsedMs();
		lastRound = lastTime - interval;
	}

	/**
	 * Emits, advances the particles by the time since the last call and draws them.
	 */
	public void render(Graphics3D g3d, CameraRig camera, float[] position)
	{
		int now = MainCanvas.elapsedMs();
		int dt = now - lastTime;
		lastTime = now;
		if (following || emitter == null)
			emitter = position;
		while (rounds > 0 && now - lastRound >= interval)
		{
			rounds--;
			for (int i = 0; i < perRound; i++)
				particles.addElement(new float[] {emitter[0], emitter[1], emitter[2], randomSpeed(), randomSpeed(), randomSpeed(), 0});
			if (looping)
			{
				lastRound = now;
				break;
			}
		}
		float[] o = camera.node.getOrientation();
		for (int i = particles.size() - 1; i >= 0; i--)
		{
			float[] p = (float[]) particles.elementAt(i);
			if ((p[6] += dt) >= life)
			{
				particles.removeElementAt(i);
				continue;
			}
			if (type != 0)
				p[4] -= dt / 1000f;
			for (int k = 0; k < 3; k++)
				p[k] += p[k + 3] * dt / 1000f;
			particle.setAlphaFactor(alpha * (1 - p[6] / life));
			Transform transform = new Transform();
			transform.set(new float[] {
					o[0] * size, o[1] * size, o[2] * size, p[0],
					o[3] * size, o[4] * size, o[5] * size, p[1],
					o[6] * size, o[7] * size, o[8] * size, p[2],
					0, 0, 0, 1 });
			g3d.render(particle, transform);
		}
		alive = rounds > 0 || particles.size() > 0;
	}

	private float randomSpeed()
	{
		return VectorMath.random(-100, 100) * speed / 100f;
	}
}
