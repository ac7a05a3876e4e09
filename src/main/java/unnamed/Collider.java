package unnamed;

import java.util.Vector;

/**
 * Collision shape base: position is the unit rotation axis and center the world position, both in
 * fixed point.
 */
public abstract class Collider {
	public Shape shape;
	public Vector2 position = new Vector2(MathUtil.toFixed(1), 0); // Rotation vector
	private Vector2 scratch = new Vector2();
	public Vector2 center = new Vector2(0, 0); // Position vector

	public Collider() {
		this.shape = new Shape(0, 0, 0, 0);
	}

	public abstract void update();

	public void copyFrom(Collider value) {
		shape.copy(value.shape);
		position.set(value.position);
		center.set(value.center);
	}

	public final void translate(Vector2 value) {
		center.set(value);
	}

	public final void setPosition(Vector2 position) {
		this.position.set(position);
	}

	/** Returns the axis vector for index 0, or its perpendicular for any other index. */
	public final Vector2 getOffsetPosition(int index) {
		// Any nonzero index returns the shared scratch vector, which the next call overwrites, so
		// read it before calling again.
		if (index != 0) {
			scratch.set(position);
			scratch.rotateRight();
			return scratch;
		} else {
			return position;
		}
	}

	public static boolean rectOverlaps(RectBody a, RoundBody b) {
		// Half sizes of the rectangle along its axes
		Vector2 h = new Vector2();

		// Circle center in the rectangle's axes, clamped to the rectangle
		Vector2 localSphere = new Vector2();
		Vector2 vector = new Vector2(b.center);
		vector.subtract(a.center);
		boolean clipped = false;

		// Check the x-axis
		h.x = a.getHalfSize(0);
		localSphere.x = vector.dot(a.getOffsetPosition(0));

		if (localSphere.x < -h.x) {
			localSphere.x = -h.x;
			clipped = true;
		}

		if (localSphere.x > h.x) {
			localSphere.x = h.x;
			clipped = true;
		}

		// Check the y-axis
		h.y = a.getHalfSize(1);
		localSphere.y = vector.dot(a.getOffsetPosition(1));
		if (localSphere.y < -h.y) {
			localSphere.y = -h.y;
			clipped = true;
		}

		if (localSphere.y > h.y) {
			localSphere.y = h.y;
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
		Vector2 p = new Vector2(a.getOffsetPosition(0).x, a.getOffsetPosition(1).x);
		Vector2 np = new Vector2(a.getOffsetPosition(0).y, a.getOffsetPosition(1).y);
		point.x = localSphere.dot(p);
		point.y = localSphere.dot(np);

		Vector2 normal = new Vector2(vector);
		normal.subtract(point);
		int dist = b.radius - normal.length();
		if (dist >= 0) {
			return true;
		}

		return false;
	}

	public static void collideRect(RectBody a, RoundBody b, Vector results) {

		// Half sizes of the rectangle along its axes
		Vector2 h = new Vector2();

		// Circle center in the rectangle's axes, clamped to the rectangle
		Vector2 localSphere = new Vector2();
		Vector2 vector = new Vector2(b.center);
		vector.subtract(a.center);
		boolean clipped = false;

		// Check the x-axis
		h.x = a.getHalfSize(0);
		localSphere.x = vector.dot(a.getOffsetPosition(0));

		if (localSphere.x < -h.x) {
			localSphere.x = -h.x;
			clipped = true;
		}

		if (localSphere.x > h.x) {
			localSphere.x = h.x;
			clipped = true;
		}

		// Check the y-axis
		h.y = a.getHalfSize(1);
		localSphere.y = vector.dot(a.getOffsetPosition(1));

		if (localSphere.y < -h.y) {
			localSphere.y = -h.y;
			clipped = true;
		}

		if (localSphere.y > h.y) {
			localSphere.y = h.y;
			clipped = true;
		}

		// An inside center gets one contact on the nearest face, its normal pointing into the
		// rectangle as the outside contacts' normals do.
		if (!clipped) {
			// The center of the circle is inside the rectangle: use the nearest face's axis
			int separation = h.x - MathUtil.abs(localSphere.x);
			Vector2 contactAxis = new Vector2();

			if (localSphere.x < 0) {
				contactAxis.set(a.getOffsetPosition(0));
			} else {
				contactAxis.set(-a.getOffsetPosition(0).x, -a.getOffsetPosition(0).y);
			}

			int sep = h.y - MathUtil.abs(localSphere.y);

			// The axis with the smaller gap to a face wins.
			if (sep < separation) {
				if (localSphere.y < 0) {
					contactAxis.set(a.getOffsetPosition(1));
				} else {
					contactAxis.set(-a.getOffsetPosition(1).x, -a.getOffsetPosition(1).y);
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
		Vector2 p = new Vector2(a.getOffsetPosition(0).x, a.getOffsetPosition(1).x);
		Vector2 np = new Vector2(a.getOffsetPosition(0).y, a.getOffsetPosition(1).y);
		point.x = localSphere.dot(p);
		point.y = localSphere.dot(np);

		// Check the distance between the closest point of the rectangle (point) and
		// the center of the circle:

		Vector2 normal = new Vector2(vector);
		normal.subtract(point);
		int dist = normal.length();
		int separation = b.radius - dist;

		if (separation < 0) {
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
		int dst2 = v.length();
		int radii = a.radius + b.radius;
		if (dst2 <= radii) {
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
