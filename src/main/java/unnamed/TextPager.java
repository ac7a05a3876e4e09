package unnamed;

/**
 * Steps through the pages of a TextBox whose text has more lines than fit at once.
 */
public class TextPager
{
	/**
	 * Current page, from 0.
	 */
	public int pageIndex;
	public int pageCount;

	public TextPager(int pageCount)
	{
		this.pageCount = pageCount;
	}

	public final void advance()
	{
		// No upper bound here; isDone calls it only below the last page.
		this.pageIndex++;
	}

	/**
	 * Moves to the next page and returns false, or returns true when the last page is showing.
	 */
	public final boolean isDone()
	{
		// With one page or none this returns true at once and never advances.
		if (this.pageIndex < this.pageCount - 1)
		{
			this.advance();
			return false;
		}
		return true;
	}
}
