package unnamed;

/**
 * Steps through the pages of a TextBox whose text has more lines than fit at once.
 */
public class TextPager
{
	/**
	 * Current page, from 0.
	 */
	public int frameIndex;
	public int frameCount;

	public TextPager(int frameCount)
	{
		this.frameCount = frameCount;
	}

	public final void advance()
	{
		this.frameIndex++;
	}

	/**
	 * Moves to the next page and returns false, or returns true when the last page is showing.
	 */
	public final boolean isDone()
	{
		if (this.frameIndex < this.frameCount - 1)
		{
			this.advance();
			return false;
		}
		return true;
	}
}
