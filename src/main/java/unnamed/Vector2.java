package unnamed;

/**
 * Mutable 2-D vector in 16.16 fixed point; every method changes this vector in place. Screen y
 * grows downwards.
 */
public class Vector2
{
	/**
	 * sin of 0 to 90 whole degrees, fixed point.
	 */
	private static final int[] SIN = { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
			11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486,
			24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693,
			36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341,
			47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
			55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
			61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729,
			64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536 };

	public int x;
	public int y;

	public Vector2()
	{
	}

	public Vector2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public Vector2(Vector2 v)
	{
		this.x = v.x;
		this.y = v.y;
	}

	public final void add(Vector2 v)
	{
		this.x += v.x;
		this.y += v.y;
	}

	public final void subtract(Vector2 v)
	{
		this.x -= v.x;
		this.y -= v.y;
	}

	public final void set(Vector2 v)
	{
		this.x = v.x;
		this.y = v.y;
	}

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Multiplies both components by the fixed-point factor k.
	 */
	public final void scale(int k)
	{
		this.x = MathUtil.mulFixed(this.x, k);
		this.y = MathUtil.mulFixed(this.y, k);
	}

	/**
	 * Divides both components by the fixed-point divisor d.
	 */
	public final void divide(int d)
	{
		this.x = MathUtil.div(this.x, d);
		this.y = MathUtil.div(this.y, d);
	}

	/**
	 * Turns the vector by angle fixed-point degrees, counter-clockwise on the y-down screen:
	 * x' = x cos + y sin, y' = -x sin + y cos. The angle is rounded to whole degrees.
	 */
	public final void rotate(int angle)
	{
		// Rounds to the nearest degree, e.g. 44.5 gives 45. % keeps the sign, so -90 stays -90
		// here and becomes 270 below.
		int deg = ((angle + (MathUtil.SCALE >> 1)) >> 16) % 360;
		if (deg < 0)
		{
			deg += 360;
		}
		int sin = sin(deg);
		// cos d is sin(d + 90); deg up to 359 gives 449, which sin folds back with % 360.
		int cos = sin(deg + 90);
		// On the y-down screen, (1, 0) turned by 90 gives (0, -1), pointing up.
		int nx = MathUtil.mulFixed(this.x, cos) + MathUtil.mulFixed(this.y, sin);
		int ny = MathUtil.mulFixed(this.y, cos) - MathUtil.mulFixed(this.x, sin);
		this.x = nx;
		this.y = ny;
	}

	/**
	 * sin of a whole-degree angle in 0..449, from the quarter-wave table.
	 */
	private static int sin(int deg)
	{
		deg %= 360;
		if (deg <= 90)
		{
			return SIN[deg];
		}
		if (deg <= 180)
		{
			return SIN[180 - deg];
		}
		if (deg <= 270)
		{
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	public final int length()
	{
		// Squares are summed in long: 300.0 squared is about 2^48, far beyond int. (3, 4) gives
		// 5.0.
		return sqrt((long) this.x * this.x + (long) this.y * this.y);
	}

	public final int magnitude()
	{
		return this.length();
	}

	/**
	 * Scales to length one; a zero vector stays zero.
	 */
	public final void normalize()
	{
		int len = this.length();
		if (len == 0)
		{
			return;
		}
		// Both components use the length taken once before either changes.
		this.x = MathUtil.div(this.x, len);
		this.y = MathUtil.div(this.y, len);
	}

	public final int dot(Vector2 v)
	{
		return dot(this, v);
	}

	public static int dot(Vector2 a, Vector2 b)
	{
		// Summed in long before the shift, so each product keeps its 32 fraction bits until then.
		return (int) (((long) a.x * b.x + (long) a.y * b.y) >> 16);
	}

	/**
	 * (x, y) becomes (y, -x).
	 */
	public final void rotateLeft()
	{
		// On the y-down screen, (1, 0) pointing right becomes (0, -1) pointing up.
		int t = this.x;
		this.x = this.y;
		this.y = -t;
	}

	/**
	 * (x, y) becomes (-y, x).
	 */
	public final void rotateRight()
	{
		int t = this.x;
		this.x = -this.y;
		this.y = t;
	}

	/**
	 * Integer square root of a non-negative long; the square of a fixed value has 32 fraction
	 * bits, so the root is fixed point again.
	 */
	private static int sqrt(long n)
	{
		if (n <= 0)
		{
			return 0;
		}
		long result = 0;
		// Starts at the highest power of four that fits a long, then drops to the first one not
		// above n.
		long bit = 1L << 62;
		while (bit > n)
		{
			bit >>= 2;
		}
		while (bit != 0)
		{
			// Each pass settles one bit of the root from the top; the result floors, e.g. sqrt(8)
			// is 2.
			if (n >= result + bit)
			{
				n -= result + bit;
				result = (result >> 1) + bit;
			}
			else
			{
				result >>= 1;
			}
			bit >>= 2;
		}
		return (int) result;
	}
}
