package unnamed;

/**
 * Collider for body shape 2, laid out like a segment: axis is the unit direction from start
 * to end, halfSize[0] half the length and center the midpoint.
 */
public class CapsuleBody extends SegmentBody
{
	/**
	 * Takes the same two end points as a segment and passes them on unchanged.
	 */
	public CapsuleBody(Vector2 start, Vector2 end)
	{
		super(start, end);
	}
}
