package MiroNex;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the level files, plain text of words split by spaces, one item a line. A path file
 * (N.s3p) holds one path a line: its name ("hero" or "camera") and then x y z of each point. The
 * camera path has as many points as the hero path. The object file (N.s3g) is read by Level.
 */
public final class ScriptLoader
{
	/**
	 * The paths of the file by name; none if it cannot be read.
	 */
	public Hashtable load(String path)
	{
		Hashtable paths = new Hashtable();
		Vector lines = read(path);
		for (int i = 0; i < lines.size(); i++)
		{
			String[] words = (String[]) lines.elementAt(i);
			float[] points = new float[words.length - 1];
			for (int j = 1; j < words.length; j++)
				points[j - 1] = Float.parseFloat(words[j]);
			paths.put(words[0], new TrackPath(points));
		}
		return paths;
	}

	/**
	 * The words of each line that has any, as String[]; no lines if the file cannot be read.
	 */
	static Vector read(String path)
	{
		Vector lines = new Vector();
		Vector words = new Vector();
		StringBuffer word = new StringBuffer();
		try
		{
			InputStream in = ScriptLoader.class.getResourceAsStream(path);
			for (int c = 0; c != -1;)
			{
				if ((c = in.read()) > ' ')
					word.append((char) c);
				else
				{
					if (word.length() > 0)
					{
						words.addElement(word.toString());
						word.setLength(0);
					}
					if ((c == '\n' || c == -1) && !words.isEmpty())
					{
						String[] line = new String[words.size()];
						words.copyInto(line);
						lines.addElement(line);
						words.removeAllElements();
					}
				}
			}
			in.close();
		}
		catch (Exception ex)
		{
		}
		return lines;
	}
}
