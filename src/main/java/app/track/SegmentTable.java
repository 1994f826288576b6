package app.track;

import java.util.Vector;

/**
 * Static tables shared by all users; each Track.load replaces both.
 */
public final class SegmentTable {
	// int[] {position, lateral offset, sprite id, layer code}
	public static Vector segments;
	// curve start and end positions in pairs, the sign gives the bend
	public static int[] curves;
}
