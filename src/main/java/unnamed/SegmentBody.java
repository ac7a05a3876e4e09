package unnamed;

public class SegmentBody extends RectBody
{
	/**
	 * axis holds the unit direction from start to end and halfSize[0] half the length, so the
	 * ends are center minus or plus the direction times halfSize[0].
	 */
	public SegmentBody(Vector2 start, Vector2 end)
	{
		super(0, 0);
		// Compute direction from start to end
		this.axis.set(end);
		this.axis.subtract(start);
		this.halfSize[0] = this.axis.length() / 2;
		this.axis.normalize();
		
		// Compute midpoint as center
		this.center.set(start);
		this.center.add(end);
		// Dividing by fixed-point 2 gives the midpoint of the two ends.
		this.center.divide(MathUtil.toFixed(2));
		this.update();
		this.update();
	}

	public final Vector2 getStartPoint()
	{
		Vector2 offset;
		(offset = new Vector2(this.axis)).scale(this.halfSize[0]);
		Vector2 result;
		(result = new Vector2(this.center)).subtract(offset);
		return result;
	}

	public final Vector2 getEndPoint()
	{
		Vector2 offset;
		(offset = new Vector2(this.axis)).scale(this.halfSize[0]);
		offset.add(this.center);
		return offset;
	}

	public final void copyFrom(Collider other)
	{
		super.copyFrom(other);
	}
}
