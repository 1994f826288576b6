/*
 * A 2-D vector of fixed-point longs with 20 fractional bits, changed in place.
 */
package app.math;

import app.util.FixedMath;

public class Vec22 {
	public long x;
	public long y;

	public Vec22() {
	}

	public Vec22(long x, long y) {
		set(x, y);
	}

	public final void set(long x, long y) {
		this.x = x;
		this.y = y;
	}

	public final void set(Vec22 v) {
		set(v.x, v.y);
	}

	public final void add(Vec22 v) {
		x += v.x;
		y += v.y;
	}

	public final void scale(long f) {
		x = x * f >> 20;
		y = y * f >> 20;
	}

	public final void rotate(long angle) {
		long s = FixedMath.sin(angle);
		long c = FixedMath.cos(angle);
		set(x * c - y * s >> 20, x * s + y * c >> 20);
	}

	public final void normalize() {
		long len = FixedMath.sqrt(x * x + y * y);
		if (len != 0) {
			// Shifting before the divide keeps the result in fixed point; a zero-length vector is
			// left as it is.
			x = (x << 20) / len;
			y = (y << 20) / len;
		}
	}

	public final long cross(Vec22 o) {
		// Returns the z part of the cross product, shifted back by 20 bits.
		return x * o.y - y * o.x >> 20;
	}
}
