/*
 * Checks that options written to the "options" record store survive a relaunch, and that an
 * unreadable record gives the defaults.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void vibrationToggleIsSavedForTheNextStart() throws Exception
	{
		start();
		press(FIRE);
		waitForBanners(20);
		press(DOWN);
		press(FIRE);
		// DOWN, then FIRE, opens screen 5, where FIRE turns vibration on.
		waitForBanners(5);
		canvas.unlockedLevels = 4;
		press(FIRE);
		waitFor(() -> canvas.vibrationEnabled);
		relaunch();
		assertTrue(canvas.vibrationEnabled);
		// relaunch keeps the record store, so vibration and the four open levels come back.
		assertEquals(4, canvas.unlockedLevels);
	}

	@Test
	public void damagedRecordGivesTheDefaults() throws Exception
	{
		start();
		byte[] garbage = "damaged options record".getBytes();
		RecordStore store = RecordStore.openRecordStore("options", true);
		// start cleared the stores, so these bytes become the only record, with id 1, and cannot
		// be read as options.
		store.addRecord(garbage, 0, garbage.length);
		store.closeRecordStore();
		relaunch();
		assertEquals(0, canvas.unlockedLevels);
		assertArrayEquals(new int[10], canvas.highScores);
	}
}
