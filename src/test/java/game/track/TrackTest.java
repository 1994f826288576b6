package game.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.math.Vec2;
import app.res.ConfigReader;
import app.track.SegmentTable;

/* Position, segment and projection math on a square track of 4 x 1000 units. */
public class TrackTest {
	private static final long ONE = 1 << 20;
	private Track track;

	@Before
	public void load() throws Exception {
		track = new Track();
		// Corners (0,0), (0,-1000), (1000,-1000), (1000,0): four 1000-unit sides, 4000 in all.
		track.load(("points=0,0,0,-1000,1000,-1000,1000,0\nstart=0\nline=10,50,2010,-50\ncurves=900,1100\n"
				+ "sprites=300,200,0,2\nlayerYs=30\n").getBytes(), null,
				new ConfigReader("width=16\nmargin=2\nlapCheck=2000\nminSpeed=15\nfriction=524288\n".getBytes()), false);
	}

	private static void at(long x, long z, Vec2 p) {
		assertEquals("x", x * ONE, p.x, 2);
		assertEquals("z", z * ONE, p.z, 2);
	}

	@Test
	public void lengthsAndSegments() {
		assertEquals(4000 * ONE, track.length);
		assertEquals(2000 * ONE, track.halfLength);
		assertEquals(3000 * ONE, track.segmentEnds[3]);
		assertEquals(16 * ONE, track.roadWidth);
		// The second argument is only a hint; distances below 0 or past 4000 wrap, so -500 is on
		// side 3 and 4100 on side 0.
		assertEquals(2, track.findSegment(2500 * ONE, 0));
		assertEquals(2, track.findSegment(2500 * ONE, 3));
		assertEquals(3, track.findSegment(-500 * ONE, 0));
		assertEquals(0, track.findSegment(4100 * ONE, 2));
		assertEquals(1, SegmentTable.segments.size());
		assertEquals(-50 * ONE, track.segmentCurvatures[1]);
	}

	@Test
	public void isBeforeWrapsAroundTheLoop() {
		assertTrue(track.isBefore(1000 * ONE, 500 * ONE));
		assertFalse(track.isBefore(500 * ONE, 1000 * ONE));
		// Order is taken the short way round: 100 is 200 ahead of 3900.
		assertTrue(track.isBefore(100 * ONE, 3900 * ONE));
		assertFalse(track.isBefore(3900 * ONE, 100 * ONE));
		assertFalse(track.isBefore(100 * ONE, 100 * ONE));
	}

	@Test
	public void pointsDirectionsAndSides() {
		at(500, -1000, track.pointAt(1500 * ONE, 0, 0));
		at(0, -1000, track.pointAt(1));
		// On side 0, heading -z, lateral +100 moves x to -100 and -100 moves it to +100.
		at(-100, -500, track.pointAt(500 * ONE, 100 * ONE, 0));
		at(1, 0, track.directionAt(1500 * ONE, 0));
		at(1, 0, track.normalAt(0));
		// From 1900 at (900,-1000) to 2100 at (1000,-900), across the corner.
		at(100, 100, track.chordAhead(1900 * ONE, 1, 200 * ONE));
		assertEquals(100 * ONE, Track.lateralOffset(100 * ONE, -500 * ONE, 0, 0, 0, -1000 * ONE), 2);
		at(100, -500, track.pointAt(500 * ONE, -100 * ONE, 0));
	}

	@Test
	public void projectionFindsTheNearestTrackPoint() {
		// The point is 100 outside side 1 at x=600, so 1000 + 600.
		assertEquals(1600 * ONE, track.projectDistance(600 * ONE, -1100 * ONE, 0), 4);
		assertEquals(1600 * ONE, track.projectDistance(600 * ONE, -1100 * ONE, 3), 4);
		assertEquals(2500 * ONE, track.projectDistance(1100 * ONE, -500 * ONE, 0), 4);
		// Near the start corner the result is 0, not 4000.
		assertEquals(0, track.projectDistance(-50 * ONE, 30 * ONE, 2), 4);
	}
}
