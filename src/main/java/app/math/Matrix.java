/*
 * A 3x4 affine transform in fixed point with 20 fractional bits, so 1048576 is 1.0 and the default
 * is the identity.
 */
package app.math;

public class Matrix {
	public long m0 = 1048576L, m1, m2, m3;
	public long m4, m5 = 1048576L, m6, m7;
	public long m8, m9, m10 = 1048576L, m11;

	public final void apply(Vec2 v) {
		// x and y go into locals because the z row still needs the original v.x and v.y.
		long x = (m0 * v.x + m1 * v.y + m2 * v.z >> 20) + m3;
		long y = (m4 * v.x + m5 * v.y + m6 * v.z >> 20) + m7;
		v.z = (m8 * v.x + m9 * v.y + m10 * v.z >> 20) + m11;
		v.x = x;
		v.y = y;
	}
}
