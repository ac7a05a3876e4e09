package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font loaded from a packed stream: a glyph table, a sorted char-to-glyph map, then the
 * glyph image.
 */
public final class BitmapFont {

	// Number of glyph entries
	public int numSymbols;

	// Per glyph: image x, image y, width, height, draw offset x, draw offset y
	public short glyphTable[][];

	// Space between lines
	public int lineGap;

	public int charSpacing;

	public int glyphHeight;

	// Width of a space character in pixels
	public int spaceWidth;

	// Number of available chars
	public int numChars;

	// List of available chars
	public char[] chars;

	// List of glyph indexes per char
	public byte[][] charGlyphs;

	// Glyphs image
	public Image image;

	public BitmapFont() {
	}

	/**
	 * Any read or image error is only printed, leaving later fields null or zero, so a truncated
	 * stream yields a font whose chars array may be null.
	 */
	public BitmapFont(DataInputStream stream) {

		try {
			// The first byte is skipped.
			stream.readByte();

			numSymbols = stream.readUnsignedByte();

			System.out.println("numSymbols=" + numSymbols);

			// At most 255 glyphs, since the count is one unsigned byte.
			glyphTable = new short[numSymbols][6];

			for (int i = 0; i < numSymbols; i++) {

				// Source x, y in the glyph image
				glyphTable[i][0] = (short) stream.readUnsignedByte();
				glyphTable[i][1] = (short) stream.readUnsignedByte();

				// Width and height
				glyphTable[i][2] = (short) stream.readUnsignedByte();
				glyphTable[i][3] = (short) stream.readUnsignedByte();

				// Draw offsets x, y
				glyphTable[i][4] = (short) stream.readByte();
				glyphTable[i][5] = (short) stream.readByte();
			}

			// Line gap for Newlines
			lineGap = stream.readUnsignedByte();
			// Gap between characters of same word
			charSpacing = stream.readByte();
			// Max height of a single character
			glyphHeight = stream.readUnsignedByte();
			// Width of spaces ' '
			spaceWidth = stream.readUnsignedByte();
			// Number of characters to render
			numChars = stream.readUnsignedByte();

			// chars must be stored in ascending order for binarySearchGlyph to find them.
			chars = new char[numChars];
			charGlyphs = new byte[numChars][];

			for (int i = 0; i < numChars; i++) {

				chars[i] = stream.readChar();

				int l = stream.readUnsignedByte();

				charGlyphs[i] = new byte[l];

				for (int j = 0; j < l; j++) {

					// Stored as a signed byte; the lookups read it back with & 255.
					charGlyphs[i][j] = (byte) stream.readUnsignedByte();
				}
			}

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte rawData[] = new byte[4056];
			// Read the glyph image data to the end of the stream
			int n;
			while ((n = stream.read(rawData)) > 0) {
				outStream.write(rawData, 0, n);
			}
			byte data[] = outStream.toByteArray();
			image = Image.createImage(data, 0, data.length);

			outStream.close();
			stream.close();

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Wraps the provided text to a maximum width of the provided width and
	 * returns each line as its start index, end index and width.
	 */

	public final short[][] wrapText(String text, int width) {

		char[] c = text.toCharArray();
		final int SPACE_CHAR = ' ';

		Vector v = new Vector();
		int startIndex = 0;
		int endIndex = 0;
		int lineWidth = 0;
		boolean startOfLine = true;
		int wordStart = 0;
		int w = 0;
		// lastChar is a state marker, not real text: '1' means the last char was part of a word, '
		// ' a space, '\n' a line break.
		char lastChar = '0';

		for (int i = 0; i < c.length; i++) {
			switch (c[i]) {
			case '\n':
				// end the line before the newline
				endIndex = i - 1;
				// Each char adds its trailing charSpacing to w, so one spacing is taken off the
				// line's width.
				lineWidth = w - charSpacing;
				lastChar = '\n';
				break;
			case SPACE_CHAR:
				// a space right after a word ends that word
				if (lastChar == '1') {
					endIndex = i - 1;
					lineWidth = w - charSpacing;
				}
				// add space to current width
				w += spaceWidth + charSpacing;
				lastChar = SPACE_CHAR;
				break;

			default:
				if (startOfLine) {
					// track start of line
					startOfLine = false;
					startIndex = i;
				}
				// track start of the current word
				if (lastChar == SPACE_CHAR) {
					wordStart = i;
				} else if (lastChar == '\n') {
					wordStart = i;
				}
				// add char to current width
				w += charWidth(c[i]) + charSpacing;
				lastChar = '1';
				break;
			}
			// add last word on line...
			if (i == c.length - 1) {
				// track end of line and its width
				endIndex = i;
				lineWidth = w - charSpacing;
				lastChar = '\n';
			}
			// check if text width is now too wide for a line...
			if ((w >= width) || (lastChar == '\n')) {
				// add finished line
				short[] line = new short[3];
				if (!startOfLine) {
					line[0] = (short) startIndex;
					line[1] = (short) endIndex;
					line[2] = (short) lineWidth;
				}
				v.addElement(line);
				// carry the current word over to the new line...
				if (wordStart > endIndex) {
					startIndex = wordStart;
					// remove width of trailing-spaces
					w -= (wordStart - endIndex - 1) * (spaceWidth + charSpacing);
				} else {
					startOfLine = true;
				}
				// remove the finished line from the running width
				w -= lineWidth + charSpacing;
			}
		}
		short[][] array = new short[v.size()][];
		Enumeration e = v.elements();
		for (int i = 0; i < array.length; i++) {
			array[i] = (short[]) e.nextElement();
		}
		return array;
	}

	/** Returns the width of the specified character. */

	public final int charWidth(char ch) {

		// Uses only the first glyph of the char; multi-glyph chars are measured by that glyph
		// alone.
		short[] glyph = findGlyph(ch, 0);
		if (glyph == null) {

			if (ch == ' ') {

				return spaceWidth;

			} else {

				System.out.println("Character " + ch + " not found");
				return 0;
			}

		}

		return glyph[2];
	}

	/**
	 * Perform lookup for glyph data.
	 * 
	 * Returns the glyph at the given index of the char's glyph list, or null if
	 * the char is not available.
	 */

	private short[] findGlyph(char ch, int glyphIndex) {

		// Throws NullPointerException if loading failed before chars was set.
		int i = binarySearchGlyph(ch, 0, chars.length - 1);

		if (i == -1) {

			return null;
		}

		return this.glyphTable[this.charGlyphs[i][glyphIndex] & 255];

	}

	/**
	 * Binary search for char. Returns index of char in chars array if found,
	 * else returns -1.
	 */

	private int binarySearchGlyph(char ch, int lo, int hi) {

		if (hi < lo) {

			return -1;
		}

		int mid = (lo + hi) / 2;

		if (chars[mid] == ch) {

			return mid;
		}

		if (ch < chars[mid]) {
			// search left partition

			return binarySearchGlyph(ch, lo, mid - 1);
		}
		// search right partition
		return binarySearchGlyph(ch, (mid + 1), hi);
	}

	public final int drawChar(Graphics graphics, char ch, int x, int y) {

		if (ch == ' ') {

			return spaceWidth;
		}

		int i = binarySearchGlyph(ch, 0, chars.length - 1);

		if (i == -1) {

			return 0;
		}

		byte[] charGlyph = this.charGlyphs[i];

		// A char may be drawn as several stacked glyphs at the same origin; the widest one sets
		// the advance.
		int width = drawGlyph(graphics, (this.glyphTable[charGlyph[0] & 255]), x, y);

		for (int k = 1; k < charGlyph.length; k++) {

			width = Math.max(width, drawGlyph(graphics, this.glyphTable[charGlyph[k] & 255], x, y));
		}

		return width;

	}

	public final int stringWidth(char[] text) {

		// Spacing is added between chars only, so n chars add n-1 spacings, e.g. widths 5,6,7 with
		// spacing 1 give 20.
		if (text.length < 1) {
			return 0;
		}

		int width = 0;
		width += charWidth(text[0]);

		for (int i = 1; i < text.length; i++) {
			width += charWidth(text[i]);
			width += charSpacing;
		}

		return width;
	}

	/**
	 * Draws the specified glyph to the provided graphics object at the
	 * provided position and returns the width of the glyph.
	 */

	private int drawGlyph(Graphics graphics, short[] glyph, int x, int y) {

		// A null graphics only measures, which lets widths be taken without drawing.
		if (graphics != null) {

			x -= glyph[4]; // ox
			y -= glyph[5]; // oy
			// The clip limits drawing to one glyph cell of the shared image; the clip is left set
			// when this returns.
			graphics.setClip(x, y, glyph[2], glyph[3]);
			// The whole image is offset so the glyph's source corner lands at (x, y).
			graphics.drawImage(image, x - glyph[0], y - glyph[1], Graphics.TOP | Graphics.LEFT);
		}

		return glyph[2]; // width
	}

	/**
	 * Draws the specified text within a container of the provided width and
	 * height and alignment. The text is wrapped to the container width and
	 * newlines are always supported.
	 *
	 * @param graphics
	 *            graphics view to draw to.
	 * @param text
	 *            text to draw.
	 * @param x
	 *            horizontal starting point for drawing.
	 * @param y
	 *            vertical starting point for drawing text.
	 * @param textWidth
	 *            max width of text container.
	 * @param textHeight
	 *            max height of text container.
	 * @param alignment
	 *            flag specifying alignment of text to container.
	 * @return the wrapped lines.
	 */

	public final short[][] drawWrapped(Graphics graphics, String text, int x, int y, int textWidth, int textHeight, int alignment) {
		short[][] array = wrapText(text, textWidth);
		drawLines(graphics, text, array, x, y, textWidth, textHeight, alignment);
		return array;
	}

	public final short[][] drawWrappedLimited(Graphics graphics, String text, int x, int y, int textWidth, int textHeight, int alignment, int firstLine,
			int lineCount) {

		short[][] lines = wrapText(text, textWidth);

		// Num Lines to fit in height
		int maxLines = textHeight / (lineGap + lineHeight());

		if (lineCount < maxLines) {
			maxLines = lineCount;
		}

		int totalTextHeight;

		// A single line is counted as just lineGap high, not lineGap plus lineHeight.
		if (maxLines == 1) {

			totalTextHeight = maxLines * lineGap;

		} else {

			totalTextHeight = (maxLines * (lineHeight() + lineGap));
		}

		int py;

		if ((alignment & Graphics.BOTTOM) != 0) {
			// bottom alignment...
			py = y - totalTextHeight;

		} else if ((alignment & Graphics.VCENTER) != 0) {
			// centered vertical alignment...
			py = y + (textHeight - totalTextHeight >> 1);

		} else {
			// render from top of rect...
			py = y + lineGap;
		}

		drawLineRange(graphics, text, lines, x, py, textWidth, alignment, firstLine, lineCount);

		return lines;
	}

	/**
	 * Lower-level routine for drawing wrapped lines of text to a {@link Graphics}
	 * object.
	 *
	 * @param graphics
	 *            graphics view to draw to.
	 * @param text
	 *            text to draw from.
	 * @param lines
	 *            lines array.
	 * @param x
	 *            horizontal starting point for drawing.
	 * @param y
	 *            vertical starting point for drawing.
	 * @param textWidth
	 *            max width of text container.
	 * @param textHeight
	 *            max height of text container.
	 * @param alignment
	 *            flag specifying horizontal and vertical alignment.
	 */

	private short[][] drawLines(Graphics graphics, String text, short[][] lines, int x, int y, int textWidth, int textHeight, int alignment) {

		int maxLines = textHeight / (lineGap + lineHeight());

		// At least one line is always drawn, even when the box is shorter than one line.
		if (maxLines < 1) {
			maxLines = 1;
		}

		if (lines.length < maxLines)
			maxLines = lines.length;

		// derive target y
		int totalTextHeight;

		if (maxLines == 1) {

			totalTextHeight = maxLines * lineGap;

		} else {

			totalTextHeight = (maxLines * (lineHeight() + lineGap));
		}

		int py;

		if ((alignment & Graphics.BOTTOM) != 0) {
			// handle for bottom-aligned...
			py = y - totalTextHeight;
		} else if ((alignment & Graphics.VCENTER) != 0) {
			// centered vertical alignment...
			py = y + lineGap + (textHeight - totalTextHeight >> 1);
		} else {
			// render from top of rect...
			py = y + lineGap;
		}
		// derive target x
		int px;
		if ((alignment & Graphics.RIGHT) != 0) {
			// right align (use text width)...
			px = x + textWidth;
		} else if ((alignment & Graphics.HCENTER) != 0) {
			// center align (use text width)...
			px = x + textWidth / 2;
		} else {
			// left align...
			px = x;
		}
		// iterate lines...
		for (int i = 0; i < maxLines; i++) {

			short[] line = lines[i];

			if (line[2] != 0) {

				drawLine(graphics, text.toCharArray(), px, py, alignment, line);
			}
			py += lineHeight() + lineGap;
		}
		return lines;
	}

	private void drawLineRange(Graphics graphics, String text, short[][] lines, int x, int y, int textWidth, int alignment, int firstLine, int lineCount) {

		// firstLine is the first line to show, for scrolling; the range is clamped to the line count.
		int max = firstLine + lineCount;

		if (max > lines.length) {
			max = lines.length;
		}

		int py = y;

		// Without the TOP flag the first line starts one lineGap lower.
		if ((alignment & Graphics.TOP) == 0) {

			py += lineGap;
		}

		int px = x;

		// derive text x

		if ((alignment & Graphics.RIGHT) != 0) {
			// right align (use text width)...
			px = x + textWidth;

		} else if ((alignment & Graphics.HCENTER) != 0) {
			// center align (use text width)...
			px = x + textWidth / 2;
		}

		// iterate lines...
		for (int i = firstLine; i < max; i++) {

			short[] line = lines[i];

			if (line[2] != 0) {

				drawLine(graphics, text.toCharArray(), px, py, alignment, line);
			}
			py += lineHeight() + lineGap;
		}
	}

	/**
	 * Lower-level routine for drawing a single line of text to a {@link Graphics}
	 * object.
	 *
	 * @param graphics
	 *            graphics view to draw to.
	 * @param textChars
	 *            array of chars.
	 * @param x
	 *            starting point horizontally for drawing.
	 * @param y
	 *            starting point vertically for drawing.
	 * @param alignment
	 *            flag specifying alignment at x (left, center or right).
	 * @param line
	 *            start index, end index and width of the line in the value array.
	 */

	private void drawLine(Graphics graphics, char textChars[], int x, int y, int alignment, short[] line) {

		if ((alignment & Graphics.RIGHT) != 0) {
			// ...handle right alignment
			x -= line[2];
		} else if ((alignment & Graphics.HCENTER) != 0) {
			// ...handle center alignment
			x -= line[2] / 2;
		}
		// Both indexes are inclusive, so the loop runs to line[1] + 1.
		for (int i = line[0], l = line[1] + 1; i < l; i++) {

			x += drawChar(graphics, textChars[i], x, y) + charSpacing;
		}
	}

	/**
	 * Returns the vertical height of a line.
	 *
	 * @return the height of the font, in pixels.
	 */

	public final int lineHeight() {

		// Screen states 7 and 8 (help and about) get extra line height
		if (GameCanvas.state == (byte) 8 || GameCanvas.state == (byte) 7) {

			return glyphHeight + 4;

		} else {

			return glyphHeight;
		}
	}
}
