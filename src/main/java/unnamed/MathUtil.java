package unnamed;

/**
 * Static fixed-point helpers. Values are 16.16 fixed point: SCALE is one, and products and
 * quotients go through long so that table coordinates of hundreds of pixels do not overflow.
 */
public final class MathUtil
{
	public static final int SCALE = 1 << 16;

	public static int toFixed(int n)
	{
		// No overflow check: whole values must stay within -32768 to 32767; toFixed(40000) wraps
		// negative.
		return n << 16;
	}

	/**
	 * Drops the fraction; the shift keeps the sign.
	 */
	public static int toPixels(int f)
	{
		// Rounds towards minus infinity: -0.5 (-32768) gives -1, not 0.
		return f >> 16;
	}

	public static int mulFixed(int a, int b)
	{
		// e.g. 1.5 times 2.0: 98304 * 131072 >> 16 = 196608, which is 3.0.
		return (int) (((long) a * b) >> 16);
	}

	public static int div(int a, int b)
	{
		// A b of 0 throws ArithmeticException; the quotient truncates towards zero, so 1.0 / 3.0
		// gives 21845.
		return (int) (((long) a << 16) / b);
	}

	public static int subtract(int a, int b)
	{
		return a - b;
	}

	public static int abs(int a)
	{
		return a < 0 ? -a : a;
	}

	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	public static int max(int a, int b)
	{
		return a > b ? a : b;
	}

	/**
	 * Parses decimal text with an optional sign and fraction, e.g. "-1", "0.5" or "0.03", into
	 * fixed point. Parsing stops at the first character that does not belong to a number, so an
	 * empty string gives 0.
	 */
	public static int parseFixed(String s)
	{
		int i = 0;
		int n = s.length();
		boolean negative = false;
		// Only a leading minus is taken; "+1" stops at '+' and gives 0.
		if (i < n && s.charAt(i) == '-')
		{
			negative = true;
			i++;
		}
		long whole = 0;
		for (; i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
		{
			whole = whole * 10 + (s.charAt(i) - '0');
		}
		long fraction = 0;
		long divisor = 1;
		if (i < n && s.charAt(i) == '.')
		{
			for (i++; i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
			{
				fraction = fraction * 10 + (s.charAt(i) - '0');
				divisor *= 10;
			}
		}
		// Rounds the fraction to the nearest 1/65536: "0.5" gives (5 << 16 + 5) / 10 = 32768.
		long value = (whole << 16) + ((fraction << 16) + divisor / 2) / divisor;
		return (int) (negative ? -value : value);
	}

	/**
	 * Fixed point to text with one decimal, e.g. "12.5" or "-3.0".
	 */
	public static String formatFixed(int f)
	{
		// Truncates to tenths, so 1.99 shows "1.9"; the sign is added apart, so -0.05 shows
		// "-0.0".
		int tenths = (int) (((long) abs(f) * 10) >> 16);
		return (f < 0 ? "-" : "") + tenths / 10 + "." + tenths % 10;
	}
}
