package MiroNex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one MainCanvas, shows it and starts its game thread.
 */
public final class MiroNexMidlet extends MIDlet
{
	private static MiroNexMidlet instance;
	MainCanvas canvas;

	public MiroNexMidlet()
	{
		instance = this;
	}

	public static MiroNexMidlet getInstance()
	{
		return instance;
	}

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		}
	}

	protected void pauseApp()
	{
	}

	/**
	 * Shows the message over the canvas and returns at once.
	 */
	public void showError(String message)
	{
		Display.getDisplay(this).setCurrent(new Alert(null, message, null, AlertType.ERROR), canvas);
	}

	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
