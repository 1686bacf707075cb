package MiroNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Strings, sprite groups, the bitmap font, interpolation and the record store, all static.
 */
public final class TextRenderer
{
	private static String[] strings;

	// frame table name -> Frame[]; frame table name + image name -> SpriteAtlas
	private static Hashtable tables = new Hashtable();
	private static Hashtable atlases = new Hashtable();

	public static SpriteAtlas fontAtlas;
	public static int[] fontHeights = new int[3];
	private static int[] fontWidths = new int[3];
	// per font: its characters, in the order of its glyph frames, and the first of those frames
	private static String[] glyphs = new String[3];
	private static int[] firstGlyph = new int[3];

	private static DataInputStream input;
	private static ByteArrayOutputStream output;
	private static DataOutputStream writer;

	/**
	 * One string a line, the first line is id 0.
	 */
	public static void loadStrings(MIDlet midlet, String path)
	{
		strings = lines(read(midlet.getClass().getResourceAsStream(path)));
	}

	public static String getString(int id)
	{
		return id < strings.length ? strings[id] : null;
	}

	public static byte[] loadResource(String path)
	{
		return read(TextRenderer.class.getResourceAsStream(path));
	}

	private static byte[] read(InputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try
		{
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
		}
		catch (IOException ioex)
		{
		}
		return out.toByteArray();
	}

	/**
	 * UTF-8 text split at line ends; a '\r' before the '\n' is dropped.
	 */
	private static String[] lines(byte[] data)
	{
		String text;
		try
		{
			text = new String(data, "UTF-8");
		}
		catch (IOException ioex)
		{
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
			if (i == text.length() || text.charAt(i) == '\n')
			{
				lines.addElement(text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i));
				start = i + 1;
			}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Reads the frame table "/" + name. Each line "count width height [glyphs]" is a run of count
	 * frames of one size, laid left to right after the previous run; an empty line starts a new
	 * row below the tallest frame of the last one; '#' starts a comment line. A run with glyphs
	 * is a font (the first such run font 0, and so on): glyphs holds the character of each frame.
	 */
	public static void createGroup(String name)
	{
		String[] lines = lines(loadResource("/" + name));
		Vector frames = new Vector();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int font = 0;
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			if (line.length() == 0)
			{
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			else if (line.charAt(0) != '#')
			{
				int a = line.indexOf(' ');
				int b = line.indexOf(' ', a + 1);
				int c = line.indexOf(' ', b + 1);
				int count = Integer.parseInt(line.substring(0, a));
				int width = Integer.parseInt(line.substring(a + 1, b));
				int height = Integer.parseInt(line.substring(b + 1, c < 0 ? line.length() : c));
				if (c > 0)
				{
					glyphs[font] = line.substring(c + 1);
					firstGlyph[font++] = frames.size();
				}
				for (int k = 0; k < count; k++, x += width)
					frames.addElement(new SpriteAtlas.Frame(x, y, width, height));
				if (height > rowHeight)
					rowHeight = height;
			}
		}
		SpriteAtlas.Frame[] table = new SpriteAtlas.Frame[frames.size()];
		frames.copyInto(table);
		tables.put(name, table);
	}

	public static void addImage(String group, String name, byte[] data)
	{
		atlases.put(group + name, new SpriteAtlas(Image.createImage(data, 0, data.length), (SpriteAtlas.Frame[]) tables.get(group)));
	}

	public static SpriteAtlas getAtlas(String group, String name)
	{
		return (SpriteAtlas) atlases.get(group + name);
	}

	public static void drawSprite(Graphics g, SpriteAtlas atlas, int frame, int x, int y)
	{
		SpriteAtlas.Frame f = atlas.frames[frame];
		g.drawRegion(atlas.image, f.x, f.y, f.width, f.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Takes each font's glyph size from fontAtlas. All glyphs of a font are one size, so every
	 * character, drawn or not, advances by the glyph width.
	 */
	public static void init()
	{
		for (int f = 0; f < 3; f++)
		{
			fontWidths[f] = fontAtlas.frames[firstGlyph[f]].width;
			fontHeights[f] = fontAtlas.frames[firstGlyph[f]].height;
		}
	}

	public static int stringWidth(String s, int font)
	{
		return s.length() * fontWidths[font];
	}

	/**
	 * (x, y) is the top-left; a space or a character without a glyph is skipped.
	 */
	public static void drawString(Graphics g, int x, int y, String s, int font)
	{
		for (int i = 0; i < s.length(); i++, x += fontWidths[font])
		{
			int k = glyphs[font].indexOf(s.charAt(i));
			if (k >= 0)
				drawSprite(g, fontAtlas, firstGlyph[font] + k, x, y);
		}
	}

	/**
	 * Splits at spaces into lines no wider than width; '|' forces a break. A word wider than width
	 * gets a line of its own.
	 */
	public static String[] wrapText(String s, byte font, int width)
	{
		Vector lines = new Vector();
		String line = null;
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			char c = i == s.length() ? '|' : s.charAt(i);
			if (c == ' ' || c == '|')
			{
				String word = s.substring(start, i);
				start = i + 1;
				if (line == null)
					line = word;
				else if (stringWidth(line + ' ' + word, font) <= width)
					line += ' ' + word;
				else
				{
					lines.addElement(line);
					line = word;
				}
				if (c == '|')
				{
					lines.addElement(line);
					line = null;
				}
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Linear from -> to over duration ms, moving in step equal steps; to once elapsed reaches
	 * duration.
	 */
	public static int interpolate(int from, int to, int duration, int elapsed, int step)
	{
		if (elapsed >= duration)
			return to;
		return from + (to - from) * (elapsed * step / duration) / step;
	}

	/**
	 * Reads the whole record and closes the store at once, so it can be deleted right after.
	 */
	public static boolean openStore(String name, int recordId)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			try
			{
				input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
			}
			finally
			{
				store.closeRecordStore();
			}
			return true;
		}
		catch (RecordStoreException rsex)
		{
			return false;
		}
	}

	public static int readInt() throws IOException
	{
		return input.readInt();
	}

	public static int[] readIntArray() throws IOException
	{
		int[] array = new int[readLength(4)];
		for (int i = 0; i < array.length; i++)
			array[i] = input.readInt();
		return array;
	}

	public static String[] readStringArray() throws IOException
	{
		String[] array = new String[readLength(2)];
		for (int i = 0; i < array.length; i++)
			array[i] = input.readUTF();
		return array;
	}

	/**
	 * An array length that the rest of the record cannot hold, at least size bytes an element,
	 * means a damaged record.
	 */
	private static int readLength(int size) throws IOException
	{
		int length = input.readInt();
		if (length < 0 || length > input.available() / size)
			throw new IOException("damaged record");
		return length;
	}

	// The record is already in memory; dropping the stream is all closing takes.
	public static void closeStore()
	{
		input = null;
	}

	public static void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreException rsex)
		{
		}
	}

	public static void beginWrite()
	{
		output = new ByteArrayOutputStream();
		writer = new DataOutputStream(output);
	}

	public static void writeInt(int value) throws IOException
	{
		writer.writeInt(value);
	}

	public static void writeIntArray(int[] array) throws IOException
	{
		writer.writeInt(array.length);
		for (int i = 0; i < array.length; i++)
			writer.writeInt(array[i]);
	}

	public static void writeStringArray(String[] array) throws IOException
	{
		writer.writeInt(array.length);
		for (int i = 0; i < array.length; i++)
			writer.writeUTF(array[i]);
	}

	/**
	 * Replaces the record, or adds it to a new store; failures are ignored.
	 */
	public static void saveStore(String name, int recordId)
	{
		byte[] data = output.toByteArray();
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
				store.setRecord(recordId, data, 0, data.length);
			}
			catch (InvalidRecordIDException irex)
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException rsex)
		{
		}
	}
}
