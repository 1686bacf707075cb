package MiroNex;

import java.util.Vector;

import javax.microedition.m3g.Graphics3D;

/**
 * The objects of a level, read from its N.s3g file (see ScriptLoader), one a line:
 * "<kind> <name> <start> <end> <top> <bottom>" with start and end in track units. Kinds: "p" a
 * platform (name parts in Platform), "i" an item to pick up (ArtefactParser: "bo100", "bo300",
 * "he", "kd<n>_k<m>"), "e" an enemy (Enemy), and "v <type> <start> <end> <height>" an event.
 */
public final class Level
{
	private MainCanvas canvas;
	private TrackPath path;
	private Vector lines;
	private Vector platforms;
	private Vector pickups;
	private Vector enemies;
	private Vector events;
	private int lastUpdate;

	public Level(MainCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void load(String sceneName, TrackPath cameraPath, TrackPath heroPath)
	{
		path = heroPath;
		lines = ScriptLoader.read(sceneName);
		build(true);
		MainCanvas.scene = new Scene3D();
		canvas.showLoading(MainCanvas.progressMax);
	}

	/**
	 * Makes the objects from the lines read, showing the progress while loading.
	 */
	private void build(boolean loading)
	{
		platforms = new Vector();
		pickups = new Vector();
		enemies = new Vector();
		events = new Vector();
		for (int i = 0; i < lines.size(); i++)
		{
			String[] words = (String[]) lines.elementAt(i);
			float[] n = new float[words.length - 2];
			for (int j = 2; j < words.length; j++)
				n[j - 2] = Float.parseFloat(words[j]);
			char kind = words[0].charAt(0);
			if (kind == 'v')
				events.addElement(new TriggerEvent(Integer.parseInt(words[1]), n));
			else
			{
				Platform p = kind == 'p' ? new Platform() : kind == 'i' ? new ArtefactParser() : new Enemy();
				p.place(words[1], n);
				(kind == 'p' ? platforms : kind == 'i' ? pickups : enemies).addElement(p);
			}
			int progress = 1 + i * (MainCanvas.progressMax - 1) / lines.size();
			if (loading && progress > canvas.progress)
				canvas.showLoading(progress);
		}
	}

	public void restart(MainCanvas canvas)
	{
		build(false);
	}

	/**
	 * Moves platforms, springs, opened locks and enemies by the time since the last update, at
	 * most 0.1 s.
	 */
	public void update(float trackPos)
	{
		int now = MainCanvas.elapsedMs();
		float dt = Math.min(now - lastUpdate, 100) / 1000f;
		lastUpdate = now;
		for (int i = 0; i < platforms.size(); i++)
			((Platform) platforms.elementAt(i)).update(dt);
		for (int i = 0; i < enemies.size(); i++)
			((Enemy) enemies.elementAt(i)).update(dt);
	}

	/**
	 * Draws what lies within 4 of trackPos, each at the middle of its range on the hero path,
	 * its top as height.
	 */
	public void render(Graphics3D g3d, float trackPos)
	{
		if (path == null)
			return;
		Vector[] all = {platforms, pickups, enemies};
		for (int v = 0; v < 3; v++)
			for (int i = 0; i < all[v].size(); i++)
			{
				Platform p = (Platform) all[v].elementAt(i);
				float[] r = p.getRange();
				float pos = (r[0] + r[1]) / 2;
				if (Math.abs(pos - trackPos) < 4 && !(v == 2 && p.gone()))
				{
					float[] at = path.locate(pos);
					float[][] t = path.getTransform((int) at[0], at[1]);
					p.model.setTransform(t[0], t[1]);
					p.model.setY(p.maxY(pos));
					p.model.setTilt(p.angle);
					p.model.render(g3d);
				}
			}
	}

	public void release()
	{
		lines = platforms = pickups = enemies = events = null;
		path = null;
	}

	public Platform[] getPlatforms(float trackPos)
	{
		Vector found = find(platforms, trackPos, false);
		Platform[] a = new Platform[found.size()];
		found.copyInto(a);
		return found.isEmpty() ? null : a;
	}

	public Enemy[] getEnemies(float trackPos)
	{
		Vector found = find(enemies, trackPos, false);
		Enemy[] a = new Enemy[found.size()];
		found.copyInto(a);
		return found.isEmpty() ? null : a;
	}

	/**
	 * The living enemies, so none pays twice.
	 */
	public Enemy[] getAllEnemies()
	{
		Vector found = find(enemies, 0, true);
		Enemy[] a = new Enemy[found.size()];
		found.copyInto(a);
		return a;
	}

	public ArtefactParser[] getPickups(float trackPos)
	{
		Vector found = find(pickups, trackPos, false);
		ArtefactParser[] a = new ArtefactParser[found.size()];
		found.copyInto(a);
		return found.isEmpty() ? null : a;
	}

	public void removePickup(ArtefactParser p)
	{
		pickups.removeElement(p);
	}

	/**
	 * An event whose range holds trackPos, if the hero is not more than 0.5 below its height.
	 */
	public TriggerEvent getEvent(float trackPos, float heroY)
	{
		for (int i = 0; i < events.size(); i++)
		{
			TriggerEvent e = (TriggerEvent) events.elementAt(i);
			if (e.position[0] <= trackPos && trackPos <= e.position[1] && heroY > e.y - 0.5f)
				return e;
		}
		return null;
	}

	/**
	 * The objects of v still there whose range holds pos (or all of them), highest top first.
	 */
	private Vector find(Vector v, float pos, boolean all)
	{
		Vector found = new Vector();
		for (int i = 0; i < v.size(); i++)
		{
			Platform p = (Platform) v.elementAt(i);
			float[] r = p.getRange();
			if (!p.gone() && (all || r[0] <= pos && pos <= r[1]))
			{
				int j = 0;
				while (j < found.size() && ((Platform) found.elementAt(j)).maxY(pos) >= p.maxY(pos))
					j++;
				found.insertElementAt(p, j);
			}
		}
		return found;
	}
}
