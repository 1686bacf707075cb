/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader
{
	/**
	 * Reads the named resource. The placeholder models hold no objects, so an empty array comes
	 * back; a missing resource throws as the real loader does.
	 */
	public static Object3D[] load(String name) throws IOException
	{
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		in.close();
		return new Object3D[0];
	}
}
