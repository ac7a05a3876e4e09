package unnamed;

/**
 * Axis-aligned bounding box of a collider, in fixed point.
 */
public class Shape
{
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;

	public Shape(int minX, int minY, int maxX, int maxY)
	{
		this.setBounds(minX, minY, maxX, maxY);
	}

	public final void setBounds(int minX, int minY, int maxX, int maxY)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public final void copy(Shape s)
	{
		this.setBounds(s.minX, s.minY, s.maxX, s.maxY);
	}

	/**
	 * Touching edges count as overlapping.
	 */
	public final boolean overlaps(Shape s)
	{
		// Expects min not above max on both axes; e.g. x ranges 0 to 10 and 10 to 20 overlap.
		return this.minX <= s.maxX && s.minX <= this.maxX && this.minY <= s.maxY && s.minY <= this.maxY;
	}
}
