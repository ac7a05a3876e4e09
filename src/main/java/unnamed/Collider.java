package unnamed;

import java.util.Vector;

/**
 * Collision shape base: axis is the unit rotation axis and center the world position, both in
 * fixed point.
 */
public abstract class Collider {
	public Shape bounds;
	public Vector2 axis = new Vector2(MathUtil.toFixed(1), 0); // Rotation vector
	private Vector2 scratch = new Vector2();
	public Vector2 center = new Vector2(0, 0); // Position vector

	public Collider() {
		this.bounds = new Shape(0, 0, 0, 0);
	}

	public abstract void update();

	public void copyFrom(Collider other) {
		bounds.copy(other.bounds);
		axis.set(other.axis);
		center.set(other.center);
	}

	public final void setCenter(Vector2 value) {
		center.set(value);
	}

	public final void setAxis(Vector2 axis) {
		this.axis.set(axis);
	}

	/** Returns the axis vector for index 0, or its perpendicular for any other index. */
	public final Vector2 getAxis(int index) {
		// Any nonzero index returns the shared scratch vector, which the next call overwrites, so
		// read it before calling again.
		if (index != 0) {
			scratch.set(axis);
			scratch.rotateRight();
			return scratch;
		} else {
			return axis;
		}
	}

	public static boolean rectOverlaps(RectBody a, RoundBody b) {
		// Half sizes of the rectangle along its axes
		Vector2 h = new Vector2();

		// Circle center in the rectangle's axes, clamped to the rectangle
		Vector2 localPoint = new Vector2();
		Vector2 toCircle = new Vector2(b.center);
		toCircle.subtract(a.center);
		boolean clipped = false;

		// Check the x-axis
		h.x = a.getHalfSize(0);
		localPoint.x = toCircle.dot(a.getAxis(0));

		if (localPoint.x < -h.x) {
			localPoint.x = -h.x;
			clipped = true;
		}

		if (localPoint.x > h.x) {
			localPoint.x = h.x;
			clipped = true;
		}

		// Check the y-axis
		h.y = a.getHalfSize(1);
		localPoint.y = toCircle.dot(a.getAxis(1));
		if (localPoint.y < -h.y) {
			localPoint.y = -h.y;
			clipped = true;
		}

		if (localPoint.y > h.y) {
			localPoint.y = h.y;
			clipped = true;
		}

		// The center of the circle is inside the rectangle
		if (!clipped) {
			return true;
		}

		// Closest point of the rectangle, relative to its center
		Vector2 point = new Vector2();
		// p and np are the rows of the inverse rotation, mapping the clamped local point back to
		// world axes.
		Vector2 p = new Vector2(a.getAxis(0).x, a.getAxis(1).x);
		Vector2 np = new Vector2(a.getAxis(0).y, a.getAxis(1).y);
		point.x = localPoint.dot(p);
		point.y = localPoint.dot(np);

		Vector2 normal = new Vector2(toCircle);
		normal.subtract(point);
		int overlap = b.radius - normal.length();
		if (overlap >= 0) {
			return true;
		}

		return false;
	}

	public static void collideRect(RectBody a, RoundBody b, Vector results) {

		// Half sizes of the rectangle along its axes
		Vector2 h = new Vector2();

		// Circle center in the rectangle's axes, clamped to the rectangle
		Vector2 localPoint = new Vector2();
		Vector2 toCircle = new Vector2(b.center);
		toCircle.subtract(a.center);
		boolean clipped = false;

		// Check the x-axis
		h.x = a.getHalfSize(0);
		localPoint.x = toCircle.dot(a.getAxis(0));

		if (localPoint.x < -h.x) {
			localPoint.x = -h.x;
			clipped = true;
		}

		if (localPoint.x > h.x) {
			localPoint.x = h.x;
			clipped = true;
		}

		// Check the y-axis
		h.y = a.getHalfSize(1);
		localPoint.y = toCircle.dot(a.getAxis(1));

		if (localPoint.y < -h.y) {
			localPoint.y = -h.y;
			clipped = true;
		}

		if (localPoint.y > h.y) {
			localPoint.y = h.y;
			clipped = true;
		}

		// An inside center gets one contact on the nearest face, its normal pointing into the
		// rectangle as the outside contacts' normals do.
		if (!clipped) {
			// The center of the circle is inside the rectangle: use the nearest face's axis
			int overlap = h.x - MathUtil.abs(localPoint.x);
			Vector2 contactAxis = new Vector2();

			if (localPoint.x < 0) {
				contactAxis.set(a.getAxis(0));
			} else {
				contactAxis.set(-a.getAxis(0).x, -a.getAxis(0).y);
			}

			int sep = h.y - MathUtil.abs(localPoint.y);

			// The axis with the smaller gap to a face wins.
			if (sep < overlap) {
				if (localPoint.y < 0) {
					contactAxis.set(a.getAxis(1));
				} else {
					contactAxis.set(-a.getAxis(1).x, -a.getAxis(1).y);
				}
			}

			Contact c = new Contact();
			c.point.set(b.center);
			c.normal.set(contactAxis);
			results.addElement(c);
			return;
		}

		// Closest point of the rectangle, relative to its center
		Vector2 point = new Vector2();
		Vector2 p = new Vector2(a.getAxis(0).x, a.getAxis(1).x);
		Vector2 np = new Vector2(a.getAxis(0).y, a.getAxis(1).y);
		point.x = localPoint.dot(p);
		point.y = localPoint.dot(np);

		// Check the distance between the closest point of the rectangle (point) and
		// the center of the circle:

		Vector2 normal = new Vector2(toCircle);
		normal.subtract(point);
		int dist = normal.length();
		int overlap = b.radius - dist;

		if (overlap < 0) {
			return;
		}

		if (dist != 0) {
			normal.normalize();
		} else {
			// A zero distance cannot be normalized, so a fixed x-axis normal is used.
			normal.set(MathUtil.toFixed(1), 0);
		}

		Contact c = new Contact();
		c.point.set(point);

		c.point.add(a.center);

		c.normal.set(-normal.x, -normal.y);

		results.addElement(c);
	}

	/** Returns true if two circles overlap. */
	public static boolean circlesOverlap(RoundBody a, RoundBody b) {
		Vector2 v = new Vector2(b.center);
		v.subtract(a.center);

		// length() is compared with the summed radii directly, so this is a true distance, not
		// squared.
		int dist = v.length();
		int radii = a.radius + b.radius;
		if (dist <= radii) {
			return true;
		} else {
			return false;
		}
	}

	public static void collideCircles(RoundBody a, RoundBody b, Vector results) {
		// Center-center distance
		Vector2 vector = new Vector2(b.center);
		vector.subtract(a.center);
		int d = a.radius + b.radius;
		int dst = vector.length();

		if (dst > d) {
			return;
		}

		Vector2 normal;
		Vector2 point;
		if (dst <= 0) {
			// The circles share a center, so pick a fixed axis
			point = new Vector2(a.center);
			normal = new Vector2(MathUtil.toFixed(1), 0);

		} else {
			normal = new Vector2(vector);
			normal.divide(dst);
			// Half of (b.radius - a.radius - dst), which is usually negative, so subtracting the
			// offset moves the point toward b.
			int dist = (b.radius - a.radius - dst) / 2;
			Vector2 offset = new Vector2(normal);
			offset.scale(dist);
			point = new Vector2(a.center);
			point.subtract(offset);
		}

		Contact c = new Contact();
		c.point.set(point);
		c.normal.set(-normal.x, -normal.y);
		results.addElement(c);
	}
}
