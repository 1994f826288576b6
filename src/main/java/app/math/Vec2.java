package app.math;

import app.util.FixedMath;

public class Vec2 {
	public long x;
	public long y;
	public long z;

	public Vec2() {
	}

	public Vec2(long x, long y, long z) {
		set(x, y, z);
	}

	public final void set(Vec2 v) {
		set(v.x, v.y, v.z);
	}

	public final void set(long x, long y, long z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void add(Vec2 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public final void subtract(Vec2 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	/**
	 * f has 20 fraction bits: f = 524288 (0.5) halves each part. x * f must fit in a long.
	 */
	public final void scale(long f) {
		x = x * f >> 20;
		y = y * f >> 20;
		z = z * f >> 20;
	}

	/**
	 * The result has length 1048576 (1.0). A zero vector stays zero and is not divided.
	 */
	public final void normalize() {
		long len = FixedMath.sqrt(x * x + y * y + z * z);
		if (len != 0) {
			x = (x << 20) / len;
			y = (y << 20) / len;
			z = (z << 20) / len;
		}
	}
}
