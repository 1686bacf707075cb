/*
 * Exercises Level lookups, Platform motion, Enemy hits, restarting a level and HeroModel animation
 * playback. Most tests start level 0 through play, which leaves the shared canvas running, then
 * drive it with the helpers from Game and GameplayTest. Positions are track positions along the
 * hero path; heights are platform tops.
 */
package MiroNex;

import static MiroNex.Game.*;
import static MiroNex.GameplayTest.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class WorldTest
{
	@Test
	public void levelFindsPlatformsHighestFirstAndEventsByHeight() throws Exception
	{
		// At 4.05 the lock stands on the ground, so the lock's top at 0.51 comes before the
		// ground's 0.01. At 2.6 there is no platform, and the lookup returns null rather than an
		// empty array.
		Level level = play(0);
		Platform[] here = level.getPlatforms(4.05f);
		assertEquals(2, here.length);
		assertEquals("gate.lock513", here[0].model.name);
		assertEquals(0.51f, here[0].maxY(4.05f), 0);
		assertEquals(0.01f, here[0].minY(4.05f), 0);
		assertEquals(0.01f, here[1].maxY(4.05f), 0);
		assertNull(level.getPlatforms(2.6f));
		assertEquals(1, level.getEvent(8.1f, 0.16f).type);
		assertEquals(4, level.getEvent(11.5f, 0.16f).type);
		// An event needs both a position from 8.1 and a height that reaches it, so -0.4 and 7.9
		// each find nothing.
		assertNull(level.getEvent(8.1f, -0.4f));
		assertNull(level.getEvent(7.9f, 0.16f));
		Platform ramp = new Platform();
		ramp.place("ramp.ang-10", new float[] {2, 3.2f, -0.01f, -0.3f});
		// maxY minus minY stays 0.29 at this point, the gap between the last two placement values
		// -0.01 and -0.3, as with the lock's 0.51 and 0.01.
		assertEquals(0.2016f, ramp.maxY(3.2f), 1e-4);
		assertEquals(-0.0884f, ramp.minY(3.2f), 1e-4);
	}

	/**
	 * Each on ground at the start height MainCanvas gives it (the delta starts in the air), a
	 * camera path in step with the hero path, and a type 4 event over a platform on the path.
	 */
	@Test
	public void everyLevelStartsOnGroundAndEndsOnItsPath() throws Exception
	{
		play(0);
		float[] start = {0.01f, 0.01f, -0.01f, -1.65f, -0.117f, -0.24f, 0, 0.01f, 1.9f, 0.01f};
		for (int n = 0; n < 10; n++)
		{
			Hashtable paths = new ScriptLoader().load("/" + n + ".s3p");
			TrackPath hero = (TrackPath) paths.get("hero");
			// The camera path must end at the same first coordinate as the hero path, so the
			// camera never trails off the level.
			assertEquals(hero.locate(99)[0], ((TrackPath) paths.get("camera")).locate(99)[0], 0);
			Level level = new Level(canvas);
			level.load("/" + n + ".s3g", null, hero);
			assertTrue(n == 6 || level.getPlatforms(0)[0].maxY(0) == start[n]);
			boolean end = false;
			// Steps along the whole path in 0.05 steps, asking for events at the top platform's
			// height, since any end event has to be reachable from standing height.
			for (float pos = 0; pos < hero.length; pos += 0.05f)
			{
				Platform[] here = level.getPlatforms(pos);
				TriggerEvent event = here == null ? null : level.getEvent(pos, here[0].maxY(pos));
				end |= event != null && event.type == 4;
			}
			assertTrue(end);
		}
	}

	@Test
	public void keyLockBlocksUntilBothKeysOpenItThenSinks() throws Exception
	{
		Level level = play(0);
		Platform gate = level.getPlatforms(9.45f)[0];
		short[] slots = (short[]) get(canvas, "collected");
		slots[4] = 1;
		// Each attempt restarts at 9.3, just before the gate. With slot value 1 the walk stops
		// short of 9.4 and the gate stays shut.
		put(9.3f, 0.16f);
		walk(RIGHT, () -> state() == 3 && canvas.transitionPhase == 1);
		assertTrue(f("trackPos") < 9.4f);
		assertFalse(gate.activated);
		slots[4] = 3;
		put(9.3f, 0.16f);
		walk(RIGHT, () -> f("trackPos") > 9.6f);
		assertEquals(2, slots[4]);
		// Once opened, the gate is no longer the top platform at 9.45, and it then sinks below 0.5
		// over time.
		assertEquals("g", level.getPlatforms(9.45f)[0].model.name);
		waitFor(() -> gate.maxY(9.45f) < 0.5f);
	}

	@Test
	public void springSinksByItsLiftThenRisesBackAndRests()
	{
		Platform spring = new Platform();
		spring.place("pad.spr45.lift5.spd10", new float[] {4.6f, 4.9f, 0.01f, -0.3f});
		float lowest = 1;
		spring.activated = spring.falling = true;
		// Stops once speed turns negative, that is once the spring starts back up. The lowest
		// point -0.04 lies 0.05 below the rest height 0.01.
		for (int i = 0; i < 20 && spring.speed >= 0; i++)
		{
			spring.update(0.1f);
			lowest = Math.min(lowest, spring.maxY(4.7f));
		}
		assertEquals(-0.04f, lowest, 1e-5);
		assertTrue(spring.speed < 0);
		for (int i = 0; i < 20 && spring.activated; i++)
			spring.update(0.1f);
		assertFalse(spring.activated || spring.falling);
		assertEquals(0.01f, spring.maxY(4.7f), 0);
	}

	@Test
	public void enemyLosesHealthByHitsIsKnockedAndStunnedASecond() throws Exception
	{
		Enemy enemy = new Enemy();
		enemy.place("t2.dt1.hp2.spd15", new float[] {5.6f, 6.4f, 0.51f, 0.36f});
		assertEquals(5.6f, enemy.position, 0);
		enemy.update(0.1f);
		enemy.hit(1, true);
		assertFalse(enemy.dead || enemy.active);
		assertEquals(5.665f, enemy.position, 1e-5);
		enemy.update(0.1f);
		assertEquals(5.665f, enemy.position, 1e-5);
		// Updates pass zero time here, yet the enemy becomes active again, so the stun runs on
		// clock time rather than on summed update steps.
		waitFor(() -> {
			enemy.update(0);
			return enemy.active;
		});
		enemy.hit(1, false);
		assertTrue(enemy.dead);
		// The second hit, without knock, still moves the enemy from 5.665 back to 5.615.
		assertEquals(5.615f, enemy.position, 1e-5);
	}

	@Test
	public void restartBringsPickupsEnemiesAndPlatformsBack() throws Exception
	{
		Level level = play(0);
		level.removePickup(level.getPickups(1.05f)[0]);
		level.getEnemies(1.7f)[0].hit(1, true);
		level.getPlatforms(4.05f)[0].activated = true;
		Platform spring = level.getPlatforms(4.7f)[0];
		spring.activated = spring.falling = true;
		spring.update(0.1f);
		assertNull(level.getPickups(1.05f));
		assertNull(level.getEnemies(1.7f));
		assertEquals(1, level.getPlatforms(4.05f).length);
		// Only one enemy is left in the level-wide list, so the dead one is gone from it, not just
		// from the lookup at 1.7.
		assertEquals(1, level.getAllEnemies().length);
		level.restart(canvas);
		assertNotNull(level.getPickups(1.05f));
		assertNotNull(level.getEnemies(1.7f));
		assertEquals(2, level.getPlatforms(4.05f).length);
		assertEquals(0.01f, level.getPlatforms(4.7f)[0].maxY(4.7f), 0);
	}

	@Test
	public void oneShotAnimationsEndAndRepeatsWrap() throws Exception
	{
		HeroModel hero = HeroModel.load("/hero.m3g", 13, new String[] {"stay", "jump", "shoot"}, new int[][] {{0, 4}, {30, 32}, {41, 58}}, new float[] {0.1f, 0.5f, 1}, 65, 0);
		boolean[] seen = new boolean[70];
		hero.setAnimation("shoot", (byte) 0);
		waitFor(() -> {
			int frame = hero.update();
			if (frame >= 0)
				seen[frame] = true;
			return frame == -1;
		});
		assertTrue(seen[51] || seen[52] || seen[53] || seen[54] || seen[55] || seen[56]);
		for (int i = 0; i < 70; i++)
			assertFalse(seen[i] && (i < 41 || i > 58));
		assertEquals(-1, hero.update());
		// passes counts frames lower than the one before. The first frame is below 99 and the
		// final -1 is below the last frame, so a count of 3 means exactly one wrap.
		int[] passes = {0, 99};
		hero.setAnimation("jump", (byte) 1);
		waitFor(() -> {
			int frame = hero.update();
			if (frame < passes[1])
				passes[0]++;
			passes[1] = frame;
			return frame == -1;
		});
		assertEquals(3, passes[0]);
		// An unknown animation name gives -1 straight away.
		hero.setAnimation("none", HeroModel.INFINITE);
		assertEquals(-1, hero.update());
	}
}
