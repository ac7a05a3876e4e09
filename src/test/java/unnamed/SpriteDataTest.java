/*
 * Checks where SpriteData places a frame's parts by recording the clip rectangles a drawing pass
 * sets, through a Graphics subclass whose image calls do nothing. A second test loads the packaged
 * ball resource and reads a frame's bounds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Where SpriteData puts a frame's parts: the clip drawPart sets first is the rectangle a part
 * covers.
 */
public class SpriteDataTest
{
	private static class Clips extends Graphics
	{
		/**
		 * Each setClip is stored as {x, y, width, height} in call order, so element 0 is the first
		 * clip.
		 */
		Vector rects = new Vector();

		public void setClip(int x, int y, int width, int height)
		{
			rects.addElement(new int[] {x, y, width, height});
		}

		public void drawImage(Image image, int x, int y, int anchor)
		{
		}

		public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
		{
		}
	}

	/** One 10 by 10 part at (-2, -3) with its own horizontal flip bit, in one frame. */
	private static SpriteData flippedPart() throws Exception
	{
		byte[] data = {0, 0, 0, 1, 0, 1, 0, 0, 10, 10, 0, 1, 0, 1, 0, 1, -2, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		SpriteData sprite = new SpriteData();
		sprite.load(new DataInputStream(new ByteArrayInputStream(data)));
		// An image that only reports a 10 by 10 size; the width and height fields are set to
		// match.
		sprite.image = new Image()
		{
			public int getWidth()
			{
				return 10;
			}

			public int getHeight()
			{
				return 10;
			}
		};
		sprite.imageWidth = sprite.imageHeight = 10;
		return sprite;
	}

	@Test
	public void partsOwnFlipMirrorsItInPlaceAndTheFrameFlipMirrorsItsOffset() throws Exception
	{
		Clips g = new Clips();
		// The static image drawer is built on the recording Graphics before any frame is drawn.
		GameCanvas.imageDrawer = Renderers.create(g);
		flippedPart().drawFrame(g, 50, 50, false, false, 0);
		// Unflipped, the part sits at its offset: 50 - 2 = 48 and 50 - 3 = 47.
		assertArrayEquals(new int[] {48, 47, 10, 10}, (int[]) g.rects.elementAt(0));
		g.rects.removeAllElements();
		flippedPart().drawFrame(g, 50, 50, true, false, 0);
		// With the frame flipped, x is mirrored about the anchor: 50 - (-2) - 10 = 42, while y is
		// unchanged.
		assertArrayEquals(new int[] {42, 47, 10, 10}, (int[]) g.rects.elementAt(0));
	}

	@Test
	public void frameBoundsKeepNegativeOffsets() throws Exception
	{
		SpriteData ball = new SpriteData();
		ball.load(new DataInputStream(SpriteDataTest.class.getResourceAsStream("/res/ball.dat")));
		// Frame 0 of the ball must keep its negative offset, giving {-5, 5}.
		assertArrayEquals(new int[] {-5, 5}, ball.getFrameBounds(0));
	}
}
