/*
 * Plays levels reached through the menu and the map, and checks pausing, hint messages, the name
 * entry at game end and the last level's end. play routes through message 41 only for level 0. It
 * waits until message 31 rests, so canvas fields can be written before FIRE starts play.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PlayTest
{
	/**
	 * The level, open up to it, from the menu and the map, with message 31 over play and its
	 * banners at rest, so the frame that pushed it is over and hero fields can be set.
	 */
	private static Display play(int level) throws Exception
	{
		MainCanvas.levelIndex = level;
		start();
		press(FIRE);
		waitForBanners(20);
		// Opens exactly up to level, so the map cursor can rest on it.
		canvas.unlockedLevels = level;
		press(FIRE);
		if (level == 0)
		{
			waitForBanners(41);
			press(FIRE);
		}
		waitForBanners(22);
		// The map must show its open levels before FIRE picks one.
		waitFor(() -> LoadScreen.shownLevels == level);
		press(FIRE);
		waitForBanners(31);
		return Display.getDisplay(MiroNexMidlet.getInstance());
	}

	@Test
	public void softKeyOrHidingPausesThenContinuesOrLeaves() throws Exception
	{
		Display display = play(0);
		press(FIRE);
		waitFor(() -> state() == 2);
		press(SOFT_LEFT);
		waitForBanners(11);
		press(FIRE);
		waitFor(() -> state() == 2);
		// Showing another screen over the canvas pauses play with message 11, like SOFT_LEFT.
		onEvents(() -> display.setCurrent(new TextBox("", "", 1, 0)));
		waitFor(() -> top() == 11);
		onEvents(() -> display.setCurrent(canvas));
		waitForBanners(11);
		press(SOFT_RIGHT);
		// SOFT_RIGHT on the pause message leaves the level for state 0.
		waitFor(() -> state() == 0);
	}

	@Test
	public void levelZeroHintsShowOnceOnTheirTriggers() throws Exception
	{
		play(0);
		set(canvas, "trackPos", 2.4f);
		press(FIRE);
		// Resuming at 2.4 on level 0 shows hint 33.
		waitForBanners(33);
		set(canvas, "trackPos", 7f);
		set(canvas, "heroY", 0.36f);
		press(FIRE);
		// At 7 and height 0.36, hint 32 comes up, and 33 is not shown again.
		waitFor(() -> top() == 32);
		// 33 again would be pushed in the same frame, under 32
		assertEquals(2, get(canvas, "stackTop"));
	}

	@Test
	public void gameEndTakesANameIntoTheSavedTable() throws Exception
	{
		Display display = play(0);
		canvas.highScores = new int[] {900, 700, 600, 500, 400, 300, 200, 100, 50, 10};
		canvas.highScoreNames = "a b c d e f g h i j".split(" ");
		((int[]) get(canvas, "scores"))[3] = 700;
		set(canvas, "lives", 1f);
		set(canvas, "heroY", -3f);
		press(FIRE);
		waitForBanners(16);
		press(SOFT_RIGHT);
		// SOFT_RIGHT on message 16 opens a TextBox for the name, since a total of 700 enters the
		// table.
		waitFor(() -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		box.setString("Neo");
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// The box's first command is reached through the platform's getCommands and must be OK.
		Command ok = (Command) ((Vector) commands.invoke(box)).firstElement();
		assertEquals(Command.OK, ok.getCommandType());
		CommandListener listener = (CommandListener) get(box, "listener");
		onEvents(() -> listener.commandAction(ok, box));
		waitFor(() -> state() == 3 && top() == 6);
		relaunch();
		assertArrayEquals(new int[] {900, 700, 700, 600, 500, 400, 300, 200, 100, 50}, canvas.highScores);
		// 700 goes in after the existing 700, so it is placed second, and the lowest entry, 10
		// with its name j, drops out.
		assertArrayEquals("a Neo b c d e f g h i".split(" "), canvas.highScoreNames);
	}

	@Test
	public void lastLevelEndsTheGameWithoutANameForATiedTotalAndStaysOnTheMap() throws Exception
	{
		Display display = play(9);
		((int[]) get(canvas, "scores"))[3] = 50;
		// A total of 50 only ties the lowest entry, so no name is asked for.
		canvas.highScores[9] = 50;
		set(canvas, "trackPos", 13.4f);
		set(canvas, "heroY", 0.34f);
		// From 13.4 at height 0.34 on level 9, play reaches messages 17, then 15.
		for (int message : new int[] {17, 15})
		{
			press(FIRE);
			waitForBanners(message);
		}
		press(FIRE);
		waitFor(() -> state() == 0);
		// Finishing the last level sets levelIndex to 10 and leaves the canvas current, with no
		// TextBox.
		assertEquals(10, MainCanvas.levelIndex);
		assertSame(canvas, display.getCurrent());
		press(FIRE);
		waitForBanners(22);
		press(FIRE);
		waitForBanners(31);
		// On the map the cursor is held to level 9, the last one, so FIRE starts it again.
		assertEquals(9, MainCanvas.levelIndex);
	}
}
