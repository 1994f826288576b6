package app.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.sms.Config;
import app.util.FixedMath;

/* ConfigReader, FixedMath and Config.load: the rules the screens and the race read their data with. */
public class RulesTest {
	/**
	 * 1.0 in 20-bit fixed point, as sin(pi/2) and mul show.
	 */
	private static final long ONE = 1 << 20;

	@Test
	public void configReaderValues() throws Exception {
		// CRLF endings, a '#' line and spaces around '=' or after commas are all tolerated.
		ConfigReader c = new ConfigReader("a=12\r\n# x=1\nmv=209715200\nt=0, 5,-7\nname = car.png\n".getBytes("UTF-8"));
		assertEquals(12, c.getInt("a"));
		assertEquals(209715200L, c.getLong("mv"));
		assertArrayEquals(new int[] { 0, 5, -7 }, c.getIntArray("t"));
		assertArrayEquals(new long[] { 0, 5, -7 }, c.getLongArray("t"));
		assertEquals("car.png", c.getString("name"));
		// A commented-out key reads as missing: -911 for numbers, null for arrays and strings.
		assertEquals(-911, c.getInt("x"));
		assertEquals(-911L, c.getLong("missing"));
		assertNull(c.getIntArray("missing"));
		assertNull(c.getString("missing"));
	}

	private static void near(long want, long got, long tolerance) {
		assertTrue("want " + want + " got " + got, Math.abs(want - got) <= tolerance);
	}

	@Test
	public void fixedMathKnownValues() {
		// Pi times 2^20, rounded down.
		long pi = 3294198L;
		near(0, FixedMath.sin(0), 2);
		near(ONE, FixedMath.sin(pi / 2), 2);
		near(ONE / 2, FixedMath.sin(pi / 6), 2);
		near(-ONE, FixedMath.cos(pi), 2);
		assertTrue(FixedMath.cos(pi / 8) > 0);
		near(0, FixedMath.atan2(0, ONE), 4000);
		near(pi / 4, FixedMath.atan2(ONE, ONE), 4000);
		near(pi / 2, FixedMath.atan2(ONE, 0), 4000);
		near(pi, FixedMath.atan2(0, -ONE), 4000);
		// atan2 returns 0..2pi, so negative y gives 3pi/2 and 7pi/4, not negative angles.
		near(3 * pi / 2, FixedMath.atan2(-ONE, 0), 4000);
		near(7 * pi / 4, FixedMath.atan2(-ONE, ONE), 4000);
		// sqrt is an integer root: 9 * 2^40 gives 3 * 2^20, and 150 floors to 12.
		assertEquals(3 * ONE, FixedMath.sqrt((9 * ONE) << 20));
		assertEquals(12, FixedMath.sqrt(150));
		assertEquals(ONE / 4, FixedMath.mul(ONE / 2, ONE / 2));
		boolean nonZero = false;
		for (int i = 0; i < 200; i++) {
			// The bound is inclusive; 200 draws must hit a non-zero value.
			int r = FixedMath.random(2);
			assertTrue(r >= 0 && r <= 2);
			nonZero |= r != 0;
		}
		assertTrue(nonZero);
	}

	@Test
	public void smsConfigWithAndWithoutBom() {
		Config.load("/bom.txt");
		assertEquals("信息费", Config.smsMsg);
		assertEquals("10660000", Config.smsPhoneNum);
		assertArrayEquals(new String[] { "A1", "B2" }, Config.smsCommands);
		// A reload clears keys the new file lacks, so the phone number becomes null.
		Config.load("/plain.txt");
		assertEquals("caf\u00e9", Config.smsMsg);
		assertArrayEquals(new String[] { "CMD" }, Config.smsCommands);
		assertEquals("7", Config.gameId);
		assertNull(Config.smsPhoneNum);
	}
}
