/*
 * Loads a packed sprite description from a stream and draws its frames from one sheet image. A
 * frame is a list of 4-byte parts, each naming a source rectangle in spriteRects, flip bits and a
 * signed offset. drawFrame places each part, skips parts that fall outside a fixed area, and
 * copies each remaining part through a clip window, using Renderer for mirrored parts. load does
 * not set image, imageWidth or imageHeight, so they must be set before drawing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{
	public byte[] sequenceLengths;
	/**
	 * Two bytes per step; the first is the frame number that getStepFrame returns.
	 */
	public byte[][] sequenceSteps;
	public short[] sequenceValues;
	public byte[] sequenceIds;
	/**
	 * For each frame, 4 bytes per part: the spriteRects entry index, flip bits (1 horizontal, 2
	 * vertical), and signed x and y offsets.
	 */
	public byte[][] frames;
	/**
	 * Four shorts per entry: source x, y, width and height, each read as an unsigned byte.
	 */
	public short[] spriteRects;
	public Image image;
	public int imageWidth;
	public int imageHeight;
	public int frameCount;

	public final void load(DataInputStream stream) throws Exception
	{
		stream.readUnsignedShort();
		int spriteCount = 0;
		int frames = 0;
		int sequence = 0;
		this.frameCount = stream.readUnsignedShort();
		int entryCount = stream.readUnsignedShort();
		this.spriteRects = new short[entryCount << 2];
		for (spriteCount = 0; spriteCount < entryCount; spriteCount++)
		{
			this.spriteRects[spriteCount << 2] = (short) (stream.readByte() & 255);
			this.spriteRects[(spriteCount << 2) + 1] = (short) (stream.readByte() & 255);
			this.spriteRects[(spriteCount << 2) + 2] = (short) (stream.readByte() & 255);
			this.spriteRects[(spriteCount << 2) + 3] = (short) (stream.readByte() & 255);
		}
		spriteCount = stream.readUnsignedShort();
		this.frames = new byte[spriteCount][];
		for (frames = 0; frames < spriteCount; frames++)
		{
			// Each frame record holds one skipped byte, the part count and the parts, followed by
			// 8 skipped bytes.
			stream.readUnsignedByte();
			int spritesPerFrame = stream.readUnsignedByte();
			this.frames[frames] = new byte[spritesPerFrame << 2];
			this.frames[frames] = GameCanvas.readBytes(stream, spritesPerFrame << 2);
			GameCanvas.readBytes(stream, 4);
			GameCanvas.readBytes(stream, 4);
		}
		entryCount = stream.readUnsignedShort();
		this.sequenceLengths = new byte[entryCount];
		this.sequenceSteps = new byte[entryCount][];
		this.sequenceIds = new byte[entryCount];
		this.sequenceValues = new short[entryCount << 2];
		for (sequence = 0; sequence < entryCount; sequence++)
		{
			// offset is read as a size covering the count byte, the steps, the id byte and the
			// shorts, so the number of shorts is what remains. For example, 10 with 2 steps gives
			// (10−1−4−1)/2 = 2 shorts.
			int offset = stream.readUnsignedByte();
			int spriteCount3 = stream.readUnsignedByte();
			this.sequenceLengths[sequence] = (byte) spriteCount3;
			this.sequenceSteps[sequence] = new byte[spriteCount3 << 1];
			this.sequenceSteps[sequence] = GameCanvas.readBytes(stream, spriteCount3 << 1);
			this.sequenceIds[sequence] = (byte) stream.readUnsignedByte();
			spriteCount3 = (offset - 1 - (spriteCount3 << 1) - 1) / 2;
			// Only four shorts per record fit in sequenceValues, so a record claiming more than four
			// overruns into the next record's slots or past the array.
			for (offset = 0; offset < spriteCount3; offset++)
			{
				this.sequenceValues[(sequence << 2) + offset] = stream.readShort();
			}
		}
	}

	/**
	 * Returns the frame of step number step in the given sequence, or -1 when either index is out of
	 * range.
	 */
	public final int getStepFrame(int sequence, int step)
	{
		return sequence >= 0 && sequence < this.sequenceLengths.length ? (step >= 0 && step < this.sequenceLengths[sequence] ? this.sequenceSteps[sequence][step << 1] & 255 : -1) : -1;
	}

	/**
	 * Returns the horizontal extent [min, max] of a frame, using the x offset of each part plus
	 * the sprite width.
	 */
	public final int[] getFrameBounds(int frameIndex)
	{
		// An empty frame returns [0, 0]. Example: parts at x −5 with width 10 and at x 3 with
		// width 4 give [−5, 7].
		int[] bounds = new int[2];
		byte[] frame = this.frames[frameIndex];
		int index = 0;
		for (; index < frame.length; index += 4)
		{
			final int spriteOffset = (frame[index] & 255) << 2;
			final short spriteWidth = this.spriteRects[spriteOffset + 2];
			final int partX = frame[index + 2];
			if (index == 0)
			{
				bounds[0] = partX;
				bounds[1] = partX + spriteWidth;
			}
			else
			{
				if (bounds[0] > partX)
				{
					bounds[0] = partX;
				}
				if (bounds[1] < partX + spriteWidth)
				{
					bounds[1] = partX + spriteWidth;
				}
			}
		}
		return bounds;
	}

	public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameIndex)
	{
		byte[] frame = this.frames[frameIndex];
		int index = 0;
		while (index < frame.length)
		{
			int spriteOffset = (frame[index] & 255) << 2;
			int transform = frame[index + 1] & 255;
			final short srcX = this.spriteRects[spriteOffset];
			final short srcY = this.spriteRects[spriteOffset + 1];
			final short width = this.spriteRects[spriteOffset + 2];
			final short height = this.spriteRects[spriteOffset + 3];
			final boolean partFlipX = flipX ^ (transform & 1) != 0;
			final boolean partFlipY = flipY ^ (transform & 2) != 0;
			final int offsetX = x;
			final int offsetY = y;
			// A frame flip mirrors the offset about x or y. Example: x 100, a part offset of 10
			// and a width of 8 give posX 90 and finalX 82, so the part covers 82 to 90, the mirror
			// of 110 to 118.
			final int posX = flipX ? offsetX - frame[index + 2] : offsetX + frame[index + 2];
			final int posY = flipY ? offsetY - frame[index + 3] : offsetY + frame[index + 3];
			// A mirrored frame puts posX/posY on the part's far edge, so its width or height is
			// subtracted; a part's own flip bits only mirror it in place.
			final int finalX = posX - (flipX ? width : 0);
			final int finalY = posY - (flipY ? height : 0);
			final int flipMode = getFlipMode(partFlipX, partFlipY);
			// Parts lying completely outside the area from 0 to 132 across and 0 to 176 down are
			// skipped.
			if (finalY <= 176 && finalY + height >= 0 && finalX <= 132 && finalX + width >= 0)
			{
				drawPart(g, srcX, srcY, width, height, flipMode, finalX, finalY);
			}
			index += 4;
		}
	}

	/**
	 * Maps the two flips to the mode codes that drawPart switches on: 0 none, 1 vertical, 2
	 * horizontal, 3 both.
	 */
	private static int getFlipMode(boolean flipX, boolean flipY)
	{
		if (!flipX && !flipY)
			return 0;
		else if (flipX && !flipY)
			return 2;
		else if (!flipX && flipY)
			return 1;
		else
			return 3;
	}

	private void drawPart(Graphics g, int srcX, int srcY, int width, int height, int flip, int dstX, int dstY)
	{
		if(g == null) return;
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Clipping to the destination rectangle and drawing the whole sheet shifted, so that the
		// source rectangle lands there, shows only that part. The caller's clip is restored
		// afterwards.
		g.setClip(dstX, dstY, width, height);
		
		// Mirrored modes need the sheet size because the source rectangle's position is mirrored
		// too: its left edge becomes fullWidth − srcX − width.
		int fullWidth = (flip == 0) ? 0 : imageWidth;
		int fullHeight = (flip == 0) ? 0 : imageHeight;
		
		Renderer r = GameCanvas.imageDrawer;
		
		switch(flip) {
		case 0:
			g.drawImage(image, dstX - srcX, dstY - srcY, 0);
			break;
		case 1:
			r.drawRotated(image, dstX - srcX, dstY - (fullHeight - srcY - height), 16384);
			break;
		case 2:
			r.drawRotated(image, dstX - (fullWidth - srcX - width), dstY - srcY, 8192);
			break;
		case 3:
			r.drawRotated(image, dstX - (fullWidth - srcX - width), dstY - (fullHeight - srcY - height), 180);
			break;
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
