package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text shown a page (maxLines lines) at a time, drawn with the bitmap font
 * GameCanvas.font. If that font did not load, the lcdui font given to the constructor is used
 * instead, and only then are the colours applied (the bitmap glyphs carry their own colours).
 */
public class TextBox
{
	/**
	 * Wrapped lines: start index, end index (inclusive) and width in pixels.
	 */
	public short[][] lines;
	/**
	 * Page shown by a box built from several strings; moved by dispatch.
	 */
	public int page;
	public int pages;
	/**
	 * Page stepper; a box built from one string shows its frameIndex page.
	 */
	public TextPager animation;
	private String text;
	private int width;
	private int lineHeight;
	private int maxLines;
	private Font font;
	private boolean paged;
	private byte align;
	private int textColor = 0xFFFFFF;
	private int outlineColor = -1;

	public TextBox(String text, int width, int lineHeight, int maxLines, Font font, boolean flag)
	{
		this.init(text, width, lineHeight, maxLines, font);
	}

	/**
	 * The strings are flowed one after the other, each starting on a new line.
	 */
	public TextBox(String[] pages, int width, int lineHeight, int linesPerPage, Font font, boolean flag)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pages.length; i++)
		{
			if (i > 0)
			{
				sb.append('\n');
			}
			if (pages[i] != null)
			{
				sb.append(pages[i]);
			}
		}
		this.paged = true;
		this.init(sb.toString(), width, lineHeight, linesPerPage, font);
	}

	private void init(String text, int width, int lineHeight, int maxLines, Font font)
	{
		this.text = text == null ? "" : text;
		this.width = width;
		this.lineHeight = lineHeight;
		this.maxLines = maxLines < 1 ? 1 : maxLines;
		this.font = font != null ? font : Font.getDefaultFont();
		this.lines = bitmapFont() != null ? GameCanvas.font.wrapText(this.text, width) : this.wrapPlain();
		this.pages = (this.lines.length + this.maxLines - 1) / this.maxLines;
		if (this.pages < 1)
		{
			this.pages = 1;
		}
		this.animation = new TextPager(this.pages);
	}

	/**
	 * align: 0 left, 1 right, 3 centred. outlineColor -1 draws no outline.
	 */
	public final void setStyle(byte align, int textColor, int outlineColor, int unused)
	{
		this.align = align;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
	}

	/**
	 * Draws the current page with its top-left corner at (x, y).
	 */
	public final void draw(Graphics g, int x, int y)
	{
		int shown = this.paged ? this.page : this.animation.frameIndex;
		if (shown >= this.pages)
		{
			shown = this.pages - 1;
		}
		if (shown < 0)
		{
			shown = 0;
		}
		int first = shown * this.maxLines;
		int end = Math.min(first + this.maxLines, this.lines.length);
		BitmapFont bf = bitmapFont();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (bf == null)
		{
			g.setFont(this.font);
		}
		for (int i = first; i < end; i++)
		{
			short[] line = this.lines[i];
			if (line[2] == 0)
			{
				continue;
			}
			int lx = x;
			if (this.align == 1)
			{
				lx += this.width - line[2];
			}
			else if (this.align == 3)
			{
				lx += (this.width - line[2]) / 2;
			}
			int ly = y + (i - first) * this.lineHeight;
			if (bf != null)
			{
				// Half the line gap above the glyphs centres them in the line.
				ly += bf.lineGap / 2;
				for (int c = line[0]; c <= line[1]; c++)
				{
					lx += bf.drawChar(g, this.text.charAt(c), lx, ly) + bf.charSpacing;
				}
				// drawChar leaves the clip on the last glyph.
				g.setClip(clipX, clipY, clipW, clipH);
			}
			else
			{
				if (this.outlineColor != -1)
				{
					g.setColor(this.outlineColor);
					this.drawPlain(g, line, lx - 1, ly);
					this.drawPlain(g, line, lx + 1, ly);
					this.drawPlain(g, line, lx, ly - 1);
					this.drawPlain(g, line, lx, ly + 1);
				}
				g.setColor(this.textColor);
				this.drawPlain(g, line, lx, ly);
			}
		}
	}

	/**
	 * UP turns back step pages and DOWN forward, within the first and last page.
	 */
	public final void dispatch(int keyCode, int gameAction, byte step)
	{
		if (gameAction == Canvas.UP)
		{
			this.page -= step;
		}
		else if (gameAction == Canvas.DOWN)
		{
			this.page += step;
		}
		if (this.page > this.pages - 1)
		{
			this.page = this.pages - 1;
		}
		if (this.page < 0)
		{
			this.page = 0;
		}
	}

	/**
	 * Returns GameCanvas.font, or null if it is missing or failed to load.
	 */
	private static BitmapFont bitmapFont()
	{
		BitmapFont bf = GameCanvas.font;
		return bf != null && bf.chars != null && bf.image != null ? bf : null;
	}

	private void drawPlain(Graphics g, short[] line, int x, int y)
	{
		g.drawSubstring(this.text, line[0], line[1] - line[0] + 1, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Wraps the text with the lcdui font, in the same line format as BitmapFont.wrapText: lines
	 * break at '\n' and at the last space that fits; a word wider than the box is cut.
	 */
	private short[][] wrapPlain()
	{
		Vector v = new Vector();
		String s = this.text;
		int n = s.length();
		int start = 0;
		while (start <= n)
		{
			int end = s.indexOf('\n', start);
			if (end < 0)
			{
				end = n;
			}
			int from = start;
			do
			{
				int to = from;
				int lastSpace = -1;
				while (to < end && this.font.substringWidth(s, from, to - from + 1) <= this.width)
				{
					if (s.charAt(to) == ' ')
					{
						lastSpace = to;
					}
					to++;
				}
				if (to < end && lastSpace > from)
				{
					to = lastSpace;
				}
				else if (to == from && to < end)
				{
					to++;
				}
				int last = to - 1;
				while (last >= from && s.charAt(last) == ' ')
				{
					last--;
				}
				short[] line = new short[3];
				if (last >= from)
				{
					line[0] = (short) from;
					line[1] = (short) last;
					line[2] = (short) this.font.substringWidth(s, from, last - from + 1);
				}
				v.addElement(line);
				from = to;
				while (from < end && s.charAt(from) == ' ')
				{
					from++;
				}
			}
			while (from < end);
			start = end + 1;
		}
		short[][] result = new short[v.size()][];
		v.copyInto(result);
		return result;
	}
}
