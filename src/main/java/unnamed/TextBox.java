package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text shown a page (maxLines lines) at a time with the bitmap font GameCanvas.font.
 * The glyphs carry their own colours, so setStyle only takes the alignment.
 */
public class TextBox
{
	/**
	 * Wrapped lines as BitmapFont.wrapText gives them: start index, end index and width.
	 */
	public short[][] lines;
	/**
	 * Page shown by a box built from several strings; moved by dispatch.
	 */
	public int page;
	public int pages;
	/**
	 * Page stepper; a box built from one string shows its pageIndex page.
	 */
	public TextPager pager;
	private String text;
	private int width;
	private int maxLines;
	private boolean paged;
	private int alignment = Graphics.LEFT;

	public TextBox(String text, int width, int lineHeight, int maxLines, Font font, boolean flag)
	{
		this.text = text;
		this.width = width;
		this.maxLines = maxLines;
		this.lines = GameCanvas.font.wrapText(text, width);
		// Rounds up: 7 lines at 3 per page give 3 pages. maxLines must be at least 1.
		this.pages = (this.lines.length + this.maxLines - 1) / this.maxLines;
		this.pager = new TextPager(this.pages);
	}

	/**
	 * The strings are flowed one after the other, each starting on a new line.
	 */
	public TextBox(String[] paragraphs, int width, int lineHeight, int linesPerPage, Font font, boolean flag)
	{
		this(join(paragraphs), width, lineHeight, linesPerPage, font, flag);
		// Set after the wrap; a paged box follows page, moved by dispatch, instead of the pager.
		this.paged = true;
	}

	private static String join(String[] paragraphs)
	{
		// An empty array throws ArrayIndexOutOfBoundsException here.
		StringBuffer text = new StringBuffer(paragraphs[0]);
		for (int i = 1; i < paragraphs.length; i++)
		{
			text.append('\n').append(paragraphs[i]);
		}
		return text.toString();
	}

	/**
	 * align: 0 left, 1 right, 3 centred.
	 */
	public final void setStyle(byte align, int textColor, int outlineColor, int unused)
	{
		// Any other value, 2 included, falls back to left.
		this.alignment = align == 1 ? Graphics.RIGHT : align == 3 ? Graphics.HCENTER : Graphics.LEFT;
	}

	/**
	 * Draws the current page with its top-left corner at (x, y).
	 */
	public final void draw(Graphics g, int x, int y)
	{
		// Clamped, so an index past the end still shows the last page.
		int shown = Math.min(this.paged ? this.page : this.pager.pageIndex, this.pages - 1);
		// The clip is saved first because the font draw changes it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		GameCanvas.font.drawWrappedLimited(g, this.text, x, y, this.width, this.maxLines * GameConstants.lineHeight,
				this.alignment | Graphics.TOP, shown * this.maxLines, this.maxLines);
		// drawChar leaves the clip on the last glyph.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * UP turns back step pages and DOWN forward, within the first and last page.
	 */
	public final void dispatch(int keyCode, int gameAction, byte step)
	{
		if (gameAction == Canvas.UP)
		{
			this.page = Math.max(0, this.page - step);
		}
		else if (gameAction == Canvas.DOWN)
		{
			// A step larger than the pages left stops at the last page instead of wrapping.
			this.page = Math.min(this.pages - 1, this.page + step);
		}
	}
}
