/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the members
 * that MiroNex calls. It keeps what it is given and draws nothing; a phone brings the real API.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	private final Vector children = new Vector();

	public void addChild(Node child)
	{
		children.addElement(child);
	}
}
