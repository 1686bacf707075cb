/*
 * Checks that text wrapping respects a pixel width and bar breaks, and that interpolation moves
 * linearly to its target and then holds it.
 */
package MiroNex;

import static MiroNex.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest
{
	@Test
	public void wrapKeepsLinesWithinTheWidthAndBreaksAtBars() throws Exception
	{
		launch(false);
		// Widths are measured in the width of "x" in font 2, so the test waits until that font
		// reports a height.
		waitFor(() -> TextRenderer.fontHeights[2] > 0);
		int glyph = TextRenderer.stringWidth("x", 2);
		String text = TextRenderer.getString(73);
		String[] lines = TextRenderer.wrapText(text, (byte) 2, 20 * glyph);
		for (String line : lines)
			assertTrue(line, TextRenderer.stringWidth(line, 2) <= 20 * glyph);
		assertEquals(text, String.join(" ", lines));
		// A bar forces a line break, and "longword" stays whole on its own line.
		assertArrayEquals(new String[] {"ab cd", "ef", "longword", "gh"}, TextRenderer.wrapText("ab cd ef|longword gh", (byte) 2, 5 * glyph));
	}

	@Test
	public void interpolateReachesTheTargetAtTheDuration()
	{
		assertEquals(208, TextRenderer.interpolate(208, 180, 300, 0, 20));
		// Halfway through the 300 duration, the value is halfway from 208 to 180.
		assertEquals(194, TextRenderer.interpolate(208, 180, 300, 150, 20));
		assertEquals(180, TextRenderer.interpolate(208, 180, 300, 300, 20));
		assertEquals(180, TextRenderer.interpolate(208, 180, 300, 5000, 20));
	}
}
