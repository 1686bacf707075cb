/*
 * Walks the main menu carousel and the level map with keys only, and checks what each key leads
 * to.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	@Test
	public void carouselWrapsSelectsAndExits() throws Exception
	{
		start();
		press(FIRE);
		waitForBanners(20);
		press(UP);
		// UP from the first item wraps to item 7.
		waitFor(() -> LevelSelect.items[LevelSelect.selected] == 7);
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		// RIGHT, DOWN, RIGHT end on item 3.
		waitFor(() -> LevelSelect.items[LevelSelect.selected] == 3);
		press(SOFT_LEFT);
		waitForBanners(3);
		press(FIRE);
		waitForBanners(20);
		MiroNexMidlet midlet = MiroNexMidlet.getInstance();
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		press(SOFT_RIGHT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		// SOFT_RIGHT on the menu ends the MIDlet and clears running.
		assertFalse((Boolean) get(canvas, "running"));
	}

	@Test
	public void mapKeepsCursorOnOpenLevelsAndStartsOne() throws Exception
	{
		MainCanvas.levelIndex = 0;
		start();
		press(FIRE);
		waitForBanners(20);
		press(FIRE);
		// Message 41 comes between the menu and the map when levelIndex is 0.
		waitForBanners(41);
		press(FIRE);
		waitForBanners(22);
		canvas.unlockedLevels = 2;
		// The map must show the two open levels before cursor keys are sent.
		waitFor(() -> LoadScreen.shownLevels == 2);
		for (int key : new int[] {RIGHT, RIGHT, RIGHT, LEFT, SOFT_RIGHT})
			press(key);
		waitForBanners(20);
		press(FIRE);
		waitForBanners(22);
		press(SOFT_LEFT);
		waitFor(() -> top() == 31);
		// Three RIGHT and one LEFT leave the cursor on level 1. The cursor is kept across leaving
		// and reopening the map, so SOFT_LEFT starts level 1.
		assertEquals(1, MainCanvas.levelIndex);
	}
}
