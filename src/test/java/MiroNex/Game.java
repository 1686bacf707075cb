package MiroNex;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the host starts it, and drives the
 * canvas by its keys. Fields are read by name.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MainCanvas canvas;

	/**
	 * A fresh MIDlet, on the main menu with message 14 over it.
	 */
	static MainCanvas start() throws Exception
	{
		launch(false);
		waitFor(() -> state() == 5);
		press(FIRE);
		waitFor(() -> state() == 3 && top() == 14);
		return canvas;
	}

	/**
	 * Stops the running game; without keepOptions its saved record store goes too.
	 */
	static void launch(boolean keepOptions) throws Exception
	{
		if (canvas != null && (Boolean) get(canvas, "running"))
		{
			canvas.stop();
			Thread.sleep(300);
		}
		File stores = new File(System.getProperty("user.home"), ".microemulator");
		stores.mkdirs();
		if (!keepOptions)
			for (File suite : stores.listFiles(File::isDirectory))
				for (File f : suite.listFiles())
					f.delete();
		MiroNexMidlet before = MiroNexMidlet.getInstance();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MiroNex.MiroNexMidlet"});
		waitFor(() -> MiroNexMidlet.getInstance() != before && MiroNexMidlet.getInstance().canvas != null);
		canvas = MiroNexMidlet.getInstance().canvas;
	}

	/**
	 * Ends the MIDlet without the save that stop() makes, then starts it again on the kept
	 * record store, up to the main menu with message 14 over it.
	 */
	static void relaunch() throws Exception
	{
		MiroNexMidlet before = MiroNexMidlet.getInstance();
		set(canvas, "running", false);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before);
		launch(true);
		waitFor(() -> state() == 5);
		press(FIRE);
		waitForBanners(14);
	}

	/**
	 * Waits until the screen with this id on top of the state stack (20 menu, 22 map, or a
	 * message) shows its banners at rest, when keys act on it.
	 */
	static void waitForBanners(int id) throws Exception
	{
		waitFor(() -> top() == id && canvas.transitionPhase == 1);
	}

	static int state() throws Exception
	{
		return ((Number) get(MainCanvas.class, "state")).intValue();
	}

	/**
	 * The id on top of the state stack.
	 */
	static int top() throws Exception
	{
		return ((int[]) get(canvas, "stateStack"))[(Integer) get(canvas, "stackTop") - 1];
	}

	/**
	 * Presses and releases a key once the banners rest.
	 */
	static void press(int key) throws Exception
	{
		waitFor(() -> canvas.transitionPhase < 2);
		hold(key, 30);
	}

	/**
	 * Key events come on the host's event thread, as the emulator sends them.
	 */
	static void hold(int key, int ms) throws Exception
	{
		onEvents(() -> canvas.keyPressed(key));
		Thread.sleep(ms);
		onEvents(() -> canvas.keyReleased(key));
		Thread.sleep(30);
	}

	static void onEvents(Runnable r)
	{
		Display.getDisplay(MiroNexMidlet.getInstance()).callSerially(r);
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Check check) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !check.holds(); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		for (; ; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
					throw e;
			}
	}
}
