/*
 * Drives whole levels through the real canvas and checks the hero, enemies, pickups, platforms and
 * scoring by reading fields by name. Each test enters a level with play, which waits on message 31
 * with play held. It then places the hero with put, which writes trackPos and heroY and resumes
 * with FIRE. Between placements, pause opens message 11 so the game is held again before the next
 * put. Keys are sent with walk or press on the host's event thread. The checks poll with waitFor,
 * since the game runs on its own thread.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GameplayTest
{
	/**
	 * Level n picked on the map, where the cursor starts on the current level; waits at message 31.
	 */
	static Level play(int n) throws Exception
	{
		// Set before start so the map cursor begins on level n and a single FIRE on the map picks
		// it.
		MainCanvas.levelIndex = n;
		start();
		// Math.max keeps at least one level open, so play(0) sets 1 and play(9) sets 9.
		canvas.unlockedLevels = Math.max(n, 1);
		// Each FIRE waits for transitionPhase 1 first. The path goes from message 14 to state 0,
		// then to state 1, then into the level.
		press(FIRE);
		waitFor(() -> state() == 0 && canvas.transitionPhase == 1);
		press(FIRE);
		waitFor(() -> state() == 1 && canvas.transitionPhase == 1);
		press(FIRE);
		waitFor(() -> shows(31));
		// The Level is read from the canvas only after message 31 is up, so it is the one just
		// loaded.
		return (Level) get(canvas, "level");
	}

	/**
	 * The message box is up and its banners rest, so it takes keys.
	 */
	static boolean shows(int message) throws Exception
	{
		// State 3 alone could be another message or banners still moving. All three must hold
		// before a key is taken.
		return state() == 3 && top() == message && canvas.transitionPhase == 1;
	}

	static void pause() throws Exception
	{
		press(SOFT_LEFT);
		waitFor(() -> shows(11));
	}

	/**
	 * While a message box holds the game: the hero goes to pos at height y, then play goes on.
	 */
	static void put(float pos, float y) throws Exception
	{
		set(canvas, "trackPos", pos);
		set(canvas, "heroY", y);
		// Waiting for state 2 means play has resumed before the caller sends keys or polls hero
		// fields.
		press(FIRE);
		waitFor(() -> state() == 2);
	}

	/**
	 * Unlike hold, the key stays down for as long as the check takes, with no fixed time.
	 */
	static void walk(int key, Check until) throws Exception
	{
		onEvents(() -> canvas.keyPressed(key));
		waitFor(until);
		onEvents(() -> canvas.keyReleased(key));
	}

	/**
	 * Works for both int and float fields, so assertions compare every field as a float.
	 */
	static float f(Object owner, String name) throws Exception
	{
		return ((Number) get(owner, name)).floatValue();
	}

	static float f(String name) throws Exception
	{
		return f(canvas, name);
	}

	@Test
	public void heroWalksTurnsJumpsShootsAndFallsOut() throws Exception
	{
		// The enemy taken is the first one at track position 1.7 of level 0.
		Enemy enemy = play(0).getEnemies(1.7f)[0];
		put(0.5f, 0.01f);
		walk(LEFT, () -> f("trackPos") < 0.45f);
		// Walking left sets facing to 4; walking right sets it to 3.
		assertEquals(4, f("facing"), 0);
		// Right held, left pressed over it, right let go, then left: no key stays held.
		onEvents(() -> { canvas.keyPressed(RIGHT); canvas.keyPressed(LEFT); canvas.keyReleased(RIGHT); canvas.keyReleased(LEFT); });
		Thread.sleep(100);
		// Both presses and both releases run in one event, so keyState must end at 0.
		assertEquals(0, f("keyState"), 0);
		HeroModel hero = (HeroModel) get(canvas, "hero");
		// Waits until the move animation is past frame 16, so the walk cycle is known to run.
		walk(RIGHT, () -> f("trackPos") > 0.55f && hero.getAnimation().equals("move") && f(hero, "frame") > 16);
		assertEquals(3, f("facing"), 0);
		press(UP);
		waitFor(() -> f("heroY") > 0.15f);
		// After the jump rises above 0.15, the hero lands back at exactly 0.01 with jumpPhase
		// reset to 0.
		waitFor(() -> f("jumpPhase") == 0 && f("heroY") == 0.01f);
		walk(LEFT, () -> f("facing") == 4);
		pause();
		// Standing 0.17 before the enemy but facing left (4), the shot plays and the enemy
		// survives. The same spot facing right (3) kills it.
		put(enemy.position - 0.17f, 0.01f);
		press(FIRE);
		waitFor(() -> hero.getAnimation().equals("shoot"));
		waitFor(() -> !hero.getAnimation().equals("shoot"));
		assertFalse(enemy.dead);
		walk(RIGHT, () -> f("facing") == 3);
		pause();
		put(enemy.position - 0.17f, 0.01f);
		press(FIRE);
		waitFor(() -> enemy.dead);
		// A kill gives bonus 100 and leaves lives at 3.
		assertEquals(100, f("bonus"), 0);
		assertEquals(3, f("lives"), 0);
		pause();
		// Height -1.9 at 2.6 makes the hero fall out. One life goes, and with no checkpoint
		// reached he returns to track position 0.
		put(2.6f, -1.9f);
		waitFor(() -> f("lives") == 2);
		assertEquals(0, f("trackPos"), 0);
	}

	@Test
	public void pickupsScoreHealFillSlotsAndOpenLocks() throws Exception
	{
		Level level = play(0);
		Platform gate = level.getPlatforms(4.05f)[0];
		set(canvas, "lives", 2f);
		put(0.95f, 0.01f);
		// Walking right from 0.95 takes a pickup worth 100. Its burst effect runs, then stops, and
		// the pickup at 1.05 is gone.
		walk(RIGHT, () -> f("score") == 100);
		ParticleEffect burst = (ParticleEffect) get(canvas, "effect");
		assertTrue(burst.alive);
		waitFor(() -> !burst.alive);
		assertNull(level.getPickups(1.05f));
		pause();
		put(4.25f, 0.01f);
		// Lives were set to 2, so the pickup near 4.25 brings them back to 3.
		walk(RIGHT, () -> f("lives") == 3);
		pause();
		put(3.25f, 0.01f);
		press(UP);
		short[] slots = (short[]) get(canvas, "collected");
		// A jump at 3.25 collects into slot 2 of collected.
		waitFor(() -> slots[2] == 1);
		pause();
		put(3.9f, 0.01f);
		walk(RIGHT, () -> f("trackPos") > 4.2f);
		// Walking past the gate at 4.05 with slot 2 filled activates it and empties the slot to 0.
		assertTrue(gate.activated);
		assertEquals(0, slots[2]);
	}

	@Test
	public void platformsCarryLiftAndSpringsLaunch() throws Exception
	{
		Level level = play(9);
		put(2.2f, 0.01f);
		// Level 9: standing still at 2.2, the hero is carried past 2.3 by a moving platform.
		waitFor(() -> f("trackPos") > 2.3f);
		pause();
		// Placed on the platform's top at 7.2 with maxY, the hero is lifted above 0.6.
		put(7.2f, level.getPlatforms(7.2f)[0].maxY(7.2f));
		waitFor(() -> f("heroY") > 0.6f);
		pause();
		put(5.15f, 0.01f);
		waitFor(() -> f("heroY") < 0);
		// At 5.15 the hero first drops below 0, then a spring launches him above 0.3.
		waitFor(() -> f("heroY") > 0.3f);
	}

	@Test
	public void enemyTouchHurtsAndPaysThenBlinksThreeSeconds() throws Exception
	{
		Enemy enemy = play(0).getEnemies(1.7f)[0];
		put(1.5f, 0.01f);
		// Walking right from 1.5 into the enemy at 1.7 costs one life. It also kills the enemy,
		// pays bonus 100 and throws the hero back with negative walkSpeed.
		walk(RIGHT, () -> f("lives") == 2);
		long hurt = System.currentTimeMillis();
		assertTrue(enemy.dead);
		assertEquals(100, f("bonus"), 0);
		assertTrue(f("walkSpeed") < 0);
		waitFor(() -> !(Boolean) get(canvas, "heroVisible"));
		waitFor(() -> f("invulnStart") == 0);
		// The hero blinks while invulnerable. invulnStart returns to 0 only after more than 2.5 s,
		// and the hero is then visible.
		assertTrue(System.currentTimeMillis() - hurt > 2500);
		assertTrue((Boolean) get(canvas, "heroVisible"));
	}

	@Test
	public void wagonRollsTiltsWithSlopesJumpsAndTurnsBack() throws Exception
	{
		Level level = play(2);
		SceneNode wagon = ((HeroModel) get(canvas, "hero")).node;
		put(2.1f, level.getPlatforms(2.1f)[0].maxY(2.1f));
		// Level 2 hero is a wagon. On the slope after 2.1 it tilts -10 and its target speed drops
		// below 0.195.
		waitFor(() -> f("trackPos") > 2.2f && f(wagon, "tilt") == -10 && f("targetSpeed") < 0.195f);
		press(UP);
		waitFor(() -> f("jumpPhase") == 3);
		pause();
		put(5.9f, level.getPlatforms(5.9f)[0].maxY(5.9f));
		// On the slope at 5.9 the tilt is 10 and the target speed rises above 0.205.
		waitFor(() -> f(wagon, "tilt") == 10 && f("targetSpeed") > 0.205f);
		walk(FIRE, () -> f("facing") == 4);
		waitFor(() -> f("jumpPhase") == 3);
		float at = f("trackPos");
		// Holding FIRE turns the wagon to facing 4, and its jump then carries the track position
		// back by more than 0.05.
		waitFor(() -> f("trackPos") < at - 0.05f);
	}

	@Test
	public void deltaFliesClimbsSinksWithTrailAndDiesOnPlatforms() throws Exception
	{
		play(6);
		put(0.5f, 0.5f);
		// Level 6 is flown: started at height 0.5 at 0.5, the hero sinks below 0.45 while moving
		// on.
		waitFor(() -> f("trackPos") > 0.6f && f("heroY") < 0.45f);
		walk(UP, () -> f("heroY") > 0.5f);
		ParticleEffect trail = (ParticleEffect) get(canvas, "effect");
		assertTrue(trail.alive);
		// Holding UP climbs above 0.5. The trail effect runs with its emitter about 0.045 above
		// the hero.
		assertEquals(f("heroY") + 0.045f, ((float[]) get(trail, "emitter"))[1], 0.05f);
		pause();
		put(2.2f, -0.3f);
		waitFor(() -> f("lives") == 2);
		// At 2.2 and height -0.3 the flyer dies on a platform. It respawns before 1 with
		// invulnStart set.
		waitFor(() -> f("trackPos") < 1 && f("invulnStart") != 0);
	}

	@Test
	public void checkpointRespawnsAndLastLifeOffersRetry() throws Exception
	{
		play(0);
		put(7.9f, 0.16f);
		// Walking right from 7.9 at height 0.16 passes the checkpoint trigger, which sets
		// checkpointTrackPos to 8.
		walk(RIGHT, () -> f("checkpointTrackPos") == 8);
		pause();
		put(2.6f, -1.9f);
		waitFor(() -> f("lives") == 2);
		// After the checkpoint, a fall respawns the hero at 8 and height 0.16, not at 0.
		assertEquals(8, f("trackPos"), 0);
		assertEquals(0.16f, f("heroY"), 0);
		pause();
		set(canvas, "lives", 1f);
		set(canvas, "invulnStart", 0);
		// Lives were set to 1 and invulnStart to 0, so this fall ends the last life.
		put(2.6f, -1.9f);
		waitFor(() -> shows(16));
		press(FIRE);
		waitFor(() -> shows(31));
		assertEquals(3, f("lives"), 0);
		// Retry from message 16 restarts the level with 3 lives and the checkpoint back at 0.
		assertEquals(0, f("checkpointTrackPos"), 0);
	}

	@Test
	public void endEventShowsResultsOpensNextLevelAndSaves() throws Exception
	{
		play(1);
		set(canvas, "score", 200);
		put(10.3f, 0.13f);
		// From 10.3 at height 0.13 on level 1, walking right reaches the end event, which brings
		// up message 17 and then results message 15.
		walk(RIGHT, () -> shows(17));
		press(FIRE);
		waitFor(() -> shows(15));
		String[] rows = (String[]) get(MessageBox.class, "values");
		// The last row of the results holds the level score set above.
		assertEquals("200", rows[rows.length - 1]);
		press(FIRE);
		// Leaving the results opens the map with two levels shown and stores 200 as the score of
		// level 1.
		waitFor(() -> state() == 1 && LoadScreen.shownLevels == 2);
		assertEquals(200, ((int[]) get(canvas, "scores"))[1]);
		assertTrue(TextRenderer.openStore("options", 1));
		TextRenderer.readInt();
		TextRenderer.readInt();
		// The third int of record 1 in "options" is the saved unlocked count, now 2.
		assertEquals(2, TextRenderer.readInt());
		TextRenderer.closeStore();
	}
}
