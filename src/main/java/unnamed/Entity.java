package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One table object: its picture, its bodies and its display state.
 */
public class Entity
{
	/**
	 * Entity id; tables are keyed by "" + key. The ball has -1.
	 */
	public int id;
	public byte kind;
	/**
	 * Display state; for lamps 2 off, 3 on, 4 and 5 blinking.
	 */
	public byte state;
	/**
	 * The state before the last change, restored after a launch.
	 */
	public byte prev;
	public int level;
	/**
	 * Draw-layer bit.
	 */
	public int mask;
	/**
	 * Top-left corner in board pixels.
	 */
	public int x;
	public int y;
	public Image image;
	/**
	 * Bodies by "" + id.
	 */
	public Hashtable bodies = new Hashtable();
	/**
	 * Animated sprite drawn when there is no image (the ball).
	 */
	public Effects sprite;
	/**
	 * Counts drawBlinking calls; only bit 2 is read, so the pattern holds after the int wraps.
	 */
	private int blinkTimer;

	public Entity(int id, byte kind, Image image)
	{
		this.id = id;
		this.kind = kind;
		this.image = image;
	}

	public Entity(int id, byte kind)
	{
		this(id, kind, null);
	}

	public final void attachBody(Body b)
	{
		// Keyed by the body id as text; a body whose id is already present replaces the earlier
		// one.
		this.bodies.put("" + b.getId(), b);
	}

	public final void setOffset(int x, int y, int layerBit)
	{
		this.x = x;
		this.y = y;
		this.mask = layerBit;
	}

	/**
	 * Draws the image at the position plus the offset; without an image the sprite shows its
	 * sequence 0.
	 */
	public final void draw(Graphics g, int offX, int offY)
	{
		if (this.image != null)
		{
			g.drawImage(this.image, this.x + offX, this.y + offY, Graphics.TOP | Graphics.LEFT);
		}
		else if (this.sprite != null)
		{
			// setFrame keeps the sprite's place while it stays on sequence 0, so the animation
			// advances across draws.
			this.sprite.setFrame(0);
			this.sprite.draw(g, this.x + offX, this.y + offY);
		}
	}

	/**
	 * Blinking draw: visible for four calls, hidden for the next four.
	 */
	public final void drawBlinking(Graphics g, int offX, int offY)
	{
		this.blinkTimer++;
		// The counter is raised first, so calls 1 to 3 show, 4 to 7 hide and 8 to 11 show: the
		// first visible run is one call shorter.
		if ((this.blinkTimer & 4) == 0)
		{
			this.draw(g, offX, offY);
		}
	}
}
