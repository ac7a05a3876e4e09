package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws whole images flipped or turned, taking the Nokia DirectGraphics manipulation values.
 */
public class Renderer
{
	Graphics g;

	Renderer(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws img with its top-left corner at (x, y): 8192 mirrors it horizontally, 16384
	 * vertically, 180 turns it half round, anything else draws it unchanged.
	 */
	public final void drawRotated(Image img, int x, int y, int manipulation)
	{
		int transform;
		switch (manipulation)
		{
			case 8192:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 16384:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			default:
				transform = Sprite.TRANS_NONE;
		}
		// The anchor applies to the turned image, so its top-left corner stays at (x, y);
		// TRANS_MIRROR_ROT180 gives the vertical flip.
		this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
