package MiroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A box over the current screen with the message text (string id + 70), label/value rows for
 * some messages, and two soft-key choices shown as banners. A choice runs in update once the
 * banners have slid away. As a command listener it takes the high-score name.
 */
public final class MessageBox implements CommandListener
{
	// the box leaves room for the banners at the bottom of the 208 x 208 screen
	private static final int boxX = 8;
	private static final int boxY = 4;
	private static final int boxWidth = 192;
	private static final int boxHeight = 180;

	private static MainCanvas canvas;
	private static int id;
	// one entry a line: text lines have a null value, rows show the value at the right
	private static String[] labels;
	private static String[] values;
	private static int scroll;
	// 1 left, 2 right, 0 nothing pending
	private static int choice;

	public static boolean show(MainCanvas c, int messageId, String[] args)
	{
		if (messageId < 3 || messageId > 6 && messageId != 11 && (messageId < 14 || messageId > 17) && (messageId < 31 || messageId > 41))
			return false;
		canvas = c;
		id = messageId;
		scroll = 0;
		choice = 0;
		String[] text = TextRenderer.wrapText(TextRenderer.getString(id + 70), (byte) 2, boxWidth - 16);
		// Rows below the text: results, the high-score table or the vibration option.
		int rows = 0;
		if (id == 15)
			rows = args.length >> 1;
		else if (id == 6)
			rows = 10;
		else if (id == 5)
			rows = 1;
		int n = text.length;
		labels = new String[n + rows];
		values = new String[n + rows];
		System.arraycopy(text, 0, labels, 0, n);
		for (int i = 0; i < rows; i++)
			if (id == 15)
			{
				labels[n + i] = args[i * 2];
				values[n + i] = args[i * 2 + 1];
			}
			else if (id == 6)
			{
				labels[n + i] = (i + 1) + ". " + canvas.highScoreNames[i];
				values[n + i] = String.valueOf(canvas.highScores[i]);
			}
			else
			{
				labels[n + i] = TextRenderer.getString(20);
				values[n + i] = TextRenderer.getString(canvas.vibrationEnabled ? 16 : 18);
			}
		// banner string ids, 21 for none
		int left = 9;
		int right = 21;
		if (id == 5)
		{
			left = 15;
			right = 11;
		}
		else if (id == 11)
		{
			left = 12;
			right = 10;
		}
		else if (id == 16)
		{
			left = 13;
			right = 10;
		}
		else if (id == 15 || id == 17)
			left = 14;
		canvas.buildBanners(left, right);
		canvas.beginTransitionOut();
		return true;
	}

	public static void update()
	{
		if (choice == 0 || canvas.transitionPhase != 0)
			return;
		int c = choice;
		choice = 0;
		if (id == 5 && c == 1)
		{
			canvas.vibrationEnabled = !canvas.vibrationEnabled;
			canvas.saveOptions();
			show(canvas, 5, null);
		}
		else if (id == 11 && c == 2)
			canvas.setState(0);
		else if (id == 16)
		{
			if (c == 1)
				canvas.setState(7);
			else
				endGame();
		}
		// The level is already released here, so 17 goes on to 15 without popping back to play.
		else if (id == 17)
			canvas.pushState(15);
		else if (id == 15)
		{
			if (MainCanvas.levelIndex > 9)
				endGame();
			else
				canvas.setState(1);
		}
		else
			canvas.popState();
	}

	public static void paint(Graphics g)
	{
		g.setColor(0xE3E1B8);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0x848C24);
		g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		int lineHeight = TextRenderer.fontHeights[2] + 2;
		int y = boxY + 6;
		// Text lines are centred; rows have the label at the left and the value at the right.
		for (int i = scroll; i < labels.length && i < scroll + visibleLines(); i++, y += lineHeight)
			if (values[i] == null)
				TextRenderer.drawString(g, MainCanvas.screenWidth - TextRenderer.stringWidth(labels[i], 2) >> 1, y, labels[i], 2);
			else
			{
				TextRenderer.drawString(g, boxX + 8, y, labels[i], 2);
				TextRenderer.drawString(g, boxX + boxWidth - 8 - TextRenderer.stringWidth(values[i], 2), y, values[i], 2);
			}
	}

	public static void keyPressed(int keyCode, int action)
	{
		if (keyCode == -7)
		{
			// no right choice without its banner
			if (canvas.bannerIds[1] == 21)
				return;
			choice = 2;
		}
		else if (keyCode == -6 || action == Canvas.FIRE)
			choice = 1;
		else
		{
			if (action == Canvas.UP && scroll > 0)
				scroll--;
			else if (action == Canvas.DOWN && scroll + visibleLines() < labels.length)
				scroll++;
			return;
		}
		canvas.beginTransitionIn();
	}

	private static int visibleLines()
	{
		return (boxHeight - 12) / (TextRenderer.fontHeights[2] + 2);
	}

	/**
	 * A total that makes the table asks for a name first; the table is shown after it.
	 */
	private static void endGame()
	{
		if (canvas.isHighScore())
		{
			TextBox box = new TextBox(TextRenderer.getString(19), "", 10, TextField.ANY);
			box.addCommand(new Command(TextRenderer.getString(9), Command.OK, 1));
			box.setCommandListener(new MessageBox());
			Display.getDisplay(MiroNexMidlet.getInstance()).setCurrent(box);
		}
		else
			canvas.setState(0);
	}

	public final void commandAction(Command command, Displayable box)
	{
		canvas.addHighScore(((TextBox) box).getString(), canvas.totalScore);
		canvas.saveOptions();
		canvas.setState(0);
		canvas.pushState(6);
		Display.getDisplay(MiroNexMidlet.getInstance()).setCurrent(canvas);
	}
}
