package MiroNex;

import javax.microedition.lcdui.Image;

/**
 * An image cut into frames, as its frame table lays them out.
 */
public final class SpriteAtlas
{
	public Image image;
	public Frame[] frames;

	SpriteAtlas(Image image, Frame[] frames)
	{
		this.image = image;
		this.frames = frames;
	}

	public static final class Frame
	{
		public int x, y, width, height;

		Frame(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
}
