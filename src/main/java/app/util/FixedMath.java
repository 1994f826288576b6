package app.util;

import java.util.Random;

public final class FixedMath {

	/**
	 * 1.0 with 20 fraction bits.
	 */
	private static final double ONE = 1048576.0;
	private static final long PI = 3294198L;
	private static Random random = new Random();

	public static long sin(long angle) {
		return (long) (Math.sin(angle / ONE) * ONE);
	}

	public static long cos(long angle) {
		return (long) (Math.cos(angle / ONE) * ONE);
	}

	// angle of (x, y) in [0, 2*pi)
	public static long atan2(long y, long x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		double ax = Math.abs((double) x);
		double ay = Math.abs((double) y);
		double z = ax > ay ? ay / ax : ax / ay;
		double a = z * (Math.PI / 4 + 0.273 * (1 - z));
		if (ay > ax) {
			a = Math.PI / 2 - a;
		}
		if (x < 0) {
			a = Math.PI - a;
		}
		if (y < 0) {
			a = 2 * Math.PI - a;
		}
		long r = (long) (a * ONE);
		// Rounding can give exactly 2 * PI, which is folded back to 0.
		return r >= 2 * PI ? r - 2 * PI : r;
	}

	public static long mul(long a, long b) {
		// Each operand drops its low 10 bits so 20 fraction bits remain: 1536 * 2048 = 3145728,
		// i.e. 1.5 * 2.0 = 3.0.
		return (a >> 10) * (b >> 10);
	}

	public static long sqrt(long n) {
		if (n <= 0) {
			return 0;
		}
		long x = (long) Math.sqrt(n);
		// The two loops correct double rounding, so the result is the exact floor square root.
		while (x * x > n) {
			x--;
		}
		while ((x + 1) * (x + 1) <= n) {
			x++;
		}
		return x;
	}

	// random int in 0..n
	public static int random(int n) {
		// The bound is inclusive; n must be at least 0.
		return random.nextInt(n + 1);
	}
}
