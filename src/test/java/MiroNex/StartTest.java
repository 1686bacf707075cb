/*
 * Checks the start sequence: state 8, then state 5 after more than 1.8 s, then a key leads to
 * message 14 over the menu, 20, at the stack bottom.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoThenCoverThenMenuWithIntro() throws Exception
	{
		launch(false);
		waitFor(() -> state() == 8);
		long logo = System.currentTimeMillis();
		waitFor(() -> state() == 5);
		assertTrue(System.currentTimeMillis() - logo > 1800);
		press(DOWN);
		waitFor(() -> state() == 3 && top() == 14);
		assertEquals(20, ((int[]) get(canvas, "stateStack"))[0]);
	}
}
