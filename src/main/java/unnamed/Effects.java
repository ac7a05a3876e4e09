package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite on a SpriteData sheet. A sequence is a SpriteData record: a list of steps,
 * each a frame index and a duration in draws.
 */
public class Effects
{
	public SpriteData data;
	private int sequence = -1;
	private int step;
	private int ticks;

	/**
	 * Load errors are printed; the sprite then draws nothing.
	 */
	public Effects(String datPath, String pngPath)
	{
		this.data = new SpriteData();
		try
		{
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(datPath));
			this.data.load(in);
			in.close();
			this.data.image = Image.createImage(pngPath);
			this.data.imageWidth = this.data.image.getWidth();
			this.data.imageHeight = this.data.image.getHeight();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Selects sequence n. Selecting the sequence already shown keeps its place, so callers can
	 * select it before every draw; it restarts at step 0 when it is changed.
	 */
	public final void setSequence(int n)
	{
		if (n != this.sequence)
		{
			this.sequence = n;
			this.step = 0;
			this.ticks = 0;
		}
	}

	public final void setFrame(int n)
	{
		this.setSequence(n);
	}

	/**
	 * Draws the current step and moves on. Returns true on the draw that completes the last step;
	 * the sequence then starts over. A sequence missing from the data shows the frame of the same
	 * number, if there is one, and counts as complete.
	 */
	public final boolean draw(Graphics g, int x, int y)
	{
		SpriteData d = this.data;
		if (d.frames == null || d.partCounts == null || d.image == null)
		{
			return true;
		}
		int steps = this.sequence >= 0 && this.sequence < d.partCounts.length ? d.partCounts[this.sequence] & 255 : 0;
		if (steps == 0)
		{
			if (this.sequence >= 0 && this.sequence < d.frames.length)
			{
				d.drawFrame(g, x, y, false, false, this.sequence);
			}
			return true;
		}
		if (this.step >= steps)
		{
			this.step = 0;
		}
		int frame = d.getPartByte(this.sequence, this.step);
		if (frame >= 0 && frame < d.frames.length)
		{
			d.drawFrame(g, x, y, false, false, frame);
		}
		byte[] pairs = d.partData[this.sequence];
		int duration = (this.step << 1) + 1 < pairs.length ? pairs[(this.step << 1) + 1] & 255 : 1;
		if (++this.ticks < duration)
		{
			return false;
		}
		this.ticks = 0;
		if (++this.step < steps)
		{
			return false;
		}
		this.step = 0;
		return true;
	}
}
