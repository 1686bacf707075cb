package MiroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The level map: markers for levels 0 to 9 over /map.png (drawn by MainCanvas), open up to
 * shownLevels, and a cursor on the open ones. Start or back runs once the banners are gone.
 */
public final class LoadScreen
{
	public static int shownLevels;
	private static MainCanvas canvas;
	private static int cursor;
	// 1 start the level, 2 back to the menu, 0 nothing pending
	private static int chosen;
	// marker centres x, y of levels 0 to 9 on the 208 x 208 map
	private static final short[] spots = {24, 168, 64, 148, 104, 164, 144, 144, 180, 116, 140, 96, 96, 108, 52, 92, 28, 60, 76, 44};

	/**
	 * The cursor goes to the current level, kept to the open ones; levelIndex is 10 once level 9
	 * is completed.
	 */
	public static void init(MainCanvas c, int unlockedLevels)
	{
		canvas = c;
		shownLevels = unlockedLevels;
		cursor = Math.min(MainCanvas.levelIndex, Math.min(unlockedLevels, 9));
	}

	public static void update()
	{
		if (chosen == 0 || canvas.transitionPhase != 0)
			return;
		int c = chosen;
		chosen = 0;
		if (c == 1)
		{
			MainCanvas.levelIndex = cursor;
			canvas.setState(4);
		}
		else
			canvas.setState(0);
	}

	public static void paint(Graphics g)
	{
		// Markers are 16 x 16 and the cursor 20 x 20, centred on the spot; locked levels use
		// sprite 1.
		for (int i = 0; i < 10; i++)
			TextRenderer.drawSprite(g, MainCanvas.sheet, i <= shownLevels ? 0 : 1, spots[i * 2] - 8, spots[i * 2 + 1] - 8);
		TextRenderer.drawSprite(g, MainCanvas.sheet, 2, spots[cursor * 2] - 10, spots[cursor * 2 + 1] - 10);
		String name = TextRenderer.getString(1) + " " + (cursor + 1);
		TextRenderer.drawString(g, MainCanvas.screenWidth - TextRenderer.stringWidth(name, 0) >> 1, 6, name, 0);
	}

	public static void keyPressed(int keyCode, int action)
	{
		if (keyCode == -7)
			chosen = 2;
		else if (keyCode == -6 || action == Canvas.FIRE)
			chosen = 1;
		else
		{
			if ((action == Canvas.UP || action == Canvas.LEFT) && cursor > 0)
				cursor--;
			else if ((action == Canvas.DOWN || action == Canvas.RIGHT) && cursor < Math.min(shownLevels, 9))
				cursor++;
			return;
		}
		canvas.beginTransitionIn();
	}
}
