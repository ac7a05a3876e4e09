/*
 * Keeps a rectangle collider's four corners and axis-aligned bounds in step with its center, its
 * two orientation axes and its half sizes. update rebuilds the corners from the center plus or
 * minus each axis scaled by its half size. It then takes the smallest and largest corner
 * coordinates as the bounds.
 */
package unnamed;

public class RectBody extends Collider
{
	public int[] halfSize = new int[2];
	public Vector2[] corners = new Vector2[4];

	public RectBody(int width, int height)
	{
		for (int i = 0; i < this.corners.length; i++)
		{
			this.corners[i] = null;
			this.corners[i] = new Vector2();
		}
		// Halving is integer division, so a width of 5 gives a half size of 2.
		this.halfSize[0] = width / 2;
		this.halfSize[1] = height / 2;
		this.update();
	}

	public final void update()
	{
		Vector2 offsetX = new Vector2();
		Vector2 offsetY = new Vector2();
		this.offsetCorner(offsetX, 0);
		this.offsetCorner(offsetY, 1);
		// The corners run around the rectangle in order: 0 is minus both offsets, 1 is plus x, 2
		// is plus both, and 3 is plus y.
		this.corners[0].set(this.center);
		this.corners[0].subtract(offsetX);
		this.corners[0].subtract(offsetY);
		this.corners[1].set(this.center);
		this.corners[1].add(offsetX);
		this.corners[1].subtract(offsetY);
		this.corners[2].set(this.center);
		this.corners[2].add(offsetX);
		this.corners[2].add(offsetY);
		this.corners[3].set(this.center);
		this.corners[3].subtract(offsetX);
		this.corners[3].add(offsetY);
		// For a rotated rectangle the bounds must enclose all four corners, so they can be larger
		// than the rectangle itself.
		int minX = MathUtil.min(
				MathUtil.min(
						MathUtil.min(this.corners[0].x, this.corners[1].x),
						this.corners[2].x),
				this.corners[3].x);
		int minY = MathUtil.min(
				MathUtil.min(
						MathUtil.min(this.corners[0].y, this.corners[1].y),
						this.corners[2].y),
				this.corners[3].y);
		int maxX = MathUtil.max(
				MathUtil.max(
						MathUtil.max(this.corners[0].x, this.corners[1].x),
						this.corners[2].x),
				this.corners[3].x);
		int maxY = MathUtil.max(
				MathUtil.max(
						MathUtil.max(this.corners[0].y, this.corners[1].y),
						this.corners[2].y),
				this.corners[3].y);
		this.bounds.setBounds(minX, minY, maxX, maxY);
	}

	public final int getHalfSize(int dim)
	{
		return this.halfSize[dim];
	}

	public final void offsetCorner(Vector2 result, int axis)
	{
		result.set(this.getAxis(axis));
		result.scale(this.halfSize[axis]);
	}

	public void copyFrom(Collider other)
	{
		super.copyFrom(other);
		RectBody otherRect = (RectBody) other;
		for (int i = 0; i < this.halfSize.length; i++)
		{
			this.halfSize[i] = otherRect.halfSize[i];
		}
		// The corner vectors are shared with other, not copied. A later update on either collider
		// therefore rewrites the corners of both.
		for (int i = 0; i < this.corners.length; i++)
		{
			this.corners[i] = otherRect.corners[i];
		}
	}
}
