package MiroNex;

import javax.microedition.lcdui.Canvas;

/**
 * The main menu: a carousel over items (string ids) that MainCanvas draws from these fields. A
 * chosen item is acted on once the banners have slid away.
 */
public final class LevelSelect
{
	public static MainCanvas canvas;
	public static int[] items;
	public static SpriteAtlas atlas;
	public static int selected;
	public static int changeTime;
	// the chosen item id, 0 while none is pending
	private static int chosen;

	public static void update()
	{
		if (chosen == 0 || canvas.transitionPhase != 0)
			return;
		int id = chosen;
		chosen = 0;
		if (id == 2)
			canvas.setState(1);
		else if (id == 7)
			canvas.stop();
		else
			canvas.pushState(id);
	}

	public static void keyPressed(int keyCode, int action)
	{
		// Soft keys first: the right one exits, the left one selects like FIRE.
		if (keyCode == -7)
			chosen = 7;
		else if (keyCode == -6 || action == Canvas.FIRE)
			chosen = items[selected];
		else
		{
			if (action == Canvas.UP || action == Canvas.LEFT)
				selected = (selected + items.length - 1) % items.length;
			else if (action == Canvas.DOWN || action == Canvas.RIGHT)
				selected = (selected + 1) % items.length;
			else
				return;
			changeTime = MainCanvas.elapsedMs();
			return;
		}
		canvas.beginTransitionIn();
	}
}
