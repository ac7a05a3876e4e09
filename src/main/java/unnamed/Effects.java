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
	private int sequence;
	private int step;
	private int ticks;

	/**
	 * datPath is read as SpriteData records; the image size is cached in data so drawing need not
	 * ask the image.
	 */
	public Effects(String datPath, String pngPath) throws Exception
	{
		this.data = new SpriteData();
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(datPath));
		this.data.load(in);
		in.close();
		this.data.image = Image.createImage(pngPath);
		this.data.imageWidth = this.data.image.getWidth();
		this.data.imageHeight = this.data.image.getHeight();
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
	 * the sequence then starts over.
	 */
	public final boolean draw(Graphics g, int x, int y)
	{
		// Draws before counting, so a step of duration 1 shows for exactly one draw; duration 0
		// also shows once.
		this.data.drawFrame(g, x, y, false, false, this.data.getStepFrame(this.sequence, this.step));
		// The second byte of a step is its duration in draws.
		if (++this.ticks < (this.data.sequenceSteps[this.sequence][(this.step << 1) + 1] & 255))
		{
			return false;
		}
		this.ticks = 0;
		// Step count is read as an unsigned byte. With 2 steps of duration 3, true comes back on
		// every sixth draw.
		if (++this.step < (this.data.sequenceLengths[this.sequence] & 255))
		{
			return false;
		}
		this.step = 0;
		return true;
	}
}
