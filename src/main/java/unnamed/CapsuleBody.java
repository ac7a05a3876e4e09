package unnamed;

/**
 * Collider for body shape 2, laid out like a segment: position is the unit direction from start
 * to end, halfSize[0] half the length and center the midpoint. halfSize[1], the half thickness,
 * stays 0.
 */
public class CapsuleBody extends RectBody
{
	public CapsuleBody(Vector2 start, Vector2 end)
	{
		super(0, 0);
		this.position.set(end);
		this.position.subtract(start);
		this.halfSize[0] = this.position.length() / 2;
		this.position.normalize();
		this.center.set(start);
		this.center.add(end);
		this.center.divide(MathUtil.toFixed(2));
		this.update();
	}
}
