/*
 * Starts a level from the map and watches its loading screen, checking the progress bar and the
 * hero model it loads.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LoadTest
{
	@Test
	public void levelLoadsWithProgressAndItsHero() throws Exception
	{
		start().unlockedLevels = 9;
		press(FIRE);
		waitFor(() -> state() == 0);
		press(FIRE);
		waitFor(() -> state() == 1 && canvas.transitionPhase == 1);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitFor(() -> state() == 4);
		int seen = 0;
		// Samples progress as fast as possible while state 4 lasts. Each value seen sets its own
		// bit.
		while (state() == 4)
			seen |= 1 << canvas.progress;
		assertEquals(2, MainCanvas.levelIndex);
		// More than two bits means the bar passed through at least three values.
		assertTrue("progress shown in steps", Integer.bitCount(seen) > 2);
		assertEquals(MainCanvas.progressMax, canvas.progress);
		waitFor(() -> state() == 3 && top() == 31);
		assertEquals((byte) 0, get(canvas, "heroType"));
		// Level 2 loads heroType 0, whose node is the wagon model.
		assertEquals("/heroVagon.m3g", ((HeroModel) get(canvas, "hero")).node.name);
		assertTrue(new ScriptLoader().load("/10.s3p").isEmpty());
	}
}
