/*
 * A circle collider whose bounds are the square from center minus radius to center plus radius;
 * update recomputes them after the center moves.
 */
package unnamed;

public final class RoundBody extends Collider
{
	public int radius;

	public RoundBody(Vector2 center, int radius)
	{
		this.radius = radius;
		this.setCenter(center);
		this.update();
		this.update();
	}

	public final void update()
	{
		this.bounds.setBounds(
				this.center.x - this.radius,
				this.center.y - this.radius,
				this.center.x + this.radius,
				this.center.y + this.radius);
	}

	public final void copyFrom(Collider other)
	{
		super.copyFrom(other);
		this.radius = ((RoundBody) other).radius;
	}
}
