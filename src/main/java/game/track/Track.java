package game.track;

import java.util.Vector;

import app.math.Vec2;
import app.res.Banner;
import app.res.ConfigReader;
import app.tilemap.RoadRenderer;
import app.tilemap.TileMap;
import app.track.SegmentTable;
import app.util.FixedMath;

// closed polyline of points (x, z); positions are distances along it
public class Track {
	public static int[] drawableSprites;
	public Vec2 origin = new Vec2();
	public long length;
	public long halfLength;
	public long trackLength;
	public long roadWidth;
	public long edgeMargin;
	public long lapCheck;
	public long minSpeed;
	public long frictionScale;
	public long[] segmentEnds;
	public long[] segmentPositions;
	public long[] segmentCurvatures;
	private long[] xs;
	private long[] zs;
	private long[] dirXs;
	private long[] dirZs;
	private int count;

	// level: the .level file; config: the level's .cfg
	public void load(byte[] data, RoadRenderer renderer, ConfigReader config, boolean unused) {
		ConfigReader level = new ConfigReader(data);
		long[] points = level.getLongArray("points");
		// points holds x, z pairs; a trailing odd value is ignored.
		count = points.length / 2;
		xs = new long[count];
		zs = new long[count];
		segmentEnds = new long[count + 1];
		for (int i = 0; i < count; i++) {
			xs[i] = points[i * 2] << 20;
			zs[i] = points[i * 2 + 1] << 20;
		}
		dirXs = new long[count];
		dirZs = new long[count];
		for (int i = 0; i < count; i++) {
			long segLen = segmentLength(i);
			// segmentEnds[i] is the distance at the start of segment i; segmentEnds[count] is the
			// loop length.
			segmentEnds[i + 1] = segmentEnds[i] + segLen;
			// Gives dx / segLen with 20 fraction bits, a unit direction. Consecutive points must
			// differ or this divides by zero.
			dirXs[i] = ((xs[(i + 1) % count] - xs[i]) << 10) / (segLen >> 10);
			dirZs[i] = ((zs[(i + 1) % count] - zs[i]) << 10) / (segLen >> 10);
		}
		length = segmentEnds[count];
		halfLength = length / 2;
		// "start" is a distance along the loop.
		trackLength = level.getLong("start") << 20;
		origin.set(pointAt(trackLength, 0, 0));
		roadWidth = config.getLong("width") << 20;
		edgeMargin = config.getLong("margin") << 20;
		lapCheck = config.getLong("lapCheck") << 20;
		minSpeed = config.getLong("minSpeed") << 20;
		// friction is kept as a plain integer, not shifted.
		frictionScale = config.getLong("friction");

		long[] line = level.getLongArray("line");
		segmentPositions = new long[line.length / 2];
		segmentCurvatures = new long[line.length / 2];
		for (int i = 0; i < segmentPositions.length; i++) {
			segmentPositions[i] = line[i * 2] << 20;
			segmentCurvatures[i] = line[i * 2 + 1] << 20;
		}
		SegmentTable.curves = level.getIntArray("curves");
		SegmentTable.segments = new Vector();
		int[] sprites = level.getIntArray("sprites");
		// Sprites come in groups of four; an incomplete last group is dropped.
		for (int i = 0; i + 3 < sprites.length; i += 4) {
			SegmentTable.segments.addElement(new int[] { sprites[i], sprites[i + 1], sprites[i + 2], sprites[i + 3] });
		}
		drawableSprites = level.getIntArray("drawable");
		// Maps are read from map0 until the first missing name, so a gap ends the list.
		for (int i = 0; level.getString("map" + i) != null; i++) {
			RoadRenderer.tileMaps[i] = new TileMap(level.getString("map" + i));
		}
		int banners = 0;
		while (level.getString("banner" + banners) != null) {
			banners++;
		}
		RoadRenderer.banners = new Banner[banners];
		for (int i = 0; i < banners; i++) {
			RoadRenderer.loadSprite(level.getString("banner" + i), i);
		}
		RoadRenderer.layerBanners = level.getIntArray("layerBanners");
		RoadRenderer.layerSpeeds = level.getIntArray("layerSpeeds");
		RoadRenderer.layerYs = level.getIntArray("layerYs");
		RoadRenderer.layerFrames = level.getIntArray("layerFrames");
		RoadRenderer.layerRepeat = level.getInt("layerRepeat");
	}

	private long segmentLength(int i) {
		// Shifting by 10 before squaring keeps the squares within a long.
		long dx = xs[(i + 1) % count] - xs[i] >> 10;
		long dz = zs[(i + 1) % count] - zs[i] >> 10;
		return FixedMath.sqrt(dx * dx + dz * dz) << 10;
	}

	private long wrap(long pos) {
		// Java % keeps the sign, so the length is added back: length 100, pos -30 gives 70. The
		// result is always in [0, length).
		return (pos % length + length) % length;
	}

	// true when b lies behind a along the loop
	public boolean isBefore(long a, long b) {
		long d = wrap(a - b);
		// Equal positions give false, as does a gap of half the loop or more.
		return d > 0 && d < halfLength;
	}

	public int findSegment(long pos, int hint) {
		pos = wrap(pos);
		// hint may be negative or past the end; it only chooses where the search starts.
		int i = (hint % count + count) % count;
		for (int n = 0; n < count; n++) {
			if (pos >= segmentEnds[i] && pos < segmentEnds[i + 1]) {
				return i;
			}
			i = (i + 1) % count;
		}
		return 0;
	}

	// distance along the track of the point nearest to (x, z)
	public long projectDistance(long x, long z, int hint) {
		long best = Long.MAX_VALUE;
		long result = 0;
		for (int n = 0; n < count; n++) {
			int i = (hint + n) % count;
			long segLen = segmentEnds[i + 1] - segmentEnds[i];
			// Projection onto the segment direction, clamped below to the segment.
			long t = (x - xs[i] >> 10) * dirXs[i] + (z - zs[i] >> 10) * dirZs[i] >> 10;
			t = Math.max(0, Math.min(segLen, t));
			long dx = xs[i] + (dirXs[i] * t >> 20) - x >> 10;
			long dz = zs[i] + (dirZs[i] * t >> 20) - z >> 10;
			// Squared distances are compared. On a tie the first segment from hint wins.
			if (dx * dx + dz * dz < best) {
				best = dx * dx + dz * dz;
				result = wrap(segmentEnds[i] + t);
			}
		}
		return result;
	}

	// unit direction of segment i
	private Vec2 direction(int i) {
		return new Vec2(dirXs[i], 0L, dirZs[i]);
	}

	public Vec2 pointOnSegment(long pos, int seg) {
		// pos must lie within seg, or t runs past the segment ends.
		long t = wrap(pos) - segmentEnds[seg];
		return new Vec2(xs[seg] + (dirXs[seg] * t >> 20), 0L, zs[seg] + (dirZs[seg] * t >> 20));
	}

	// centre point at pos, shifted to the left by lateral
	public Vec2 pointAt(long pos, long lateral, int hint) {
		int seg = findSegment(pos, hint);
		Vec2 p = pointOnSegment(pos, seg);
		// (dz, -dx) is the opposite of normalAt's right normal, so positive lateral moves left.
		p.x += dirZs[seg] * lateral >> 20;
		p.z -= dirXs[seg] * lateral >> 20;
		return p;
	}

	public Vec2 directionAt(long pos, int hint) {
		return direction(findSegment(pos, hint));
	}

	public Vec2 pointAt(int i) {
		return new Vec2(xs[i], 0L, zs[i]);
	}

	// from the centre at pos to the centre ahead of it
	public Vec2 chordAhead(long pos, int hint, long ahead) {
		Vec2 p = pointAt(pos + ahead, 0L, hint);
		p.subtract(pointAt(pos, 0L, hint));
		return p;
	}

	// centre point at pos rounded down to a multiple of step
	public Vec2 sampleAt(long pos, long step) {
		// With step 10, pos 37 maps to 30.
		return pointAt(pos - wrap(pos) % step, 0L, 0);
	}

	public long pointX(int i) {
		// i is taken modulo count, so count maps back to point 0; a negative i throws.
		return xs[i % count];
	}

	public long pointZ(int i) {
		return zs[i % count];
	}

	// unit normal of segment i, to its right
	public Vec2 normalAt(int i) {
		Vec2 dir = direction(i % count);
		return new Vec2(-dir.z, 0L, dir.x);
	}

	// signed distance of (x, z) to the right of the line a->b
	public static long lateralOffset(long x, long z, long ax, long az, long bx, long bz) {
		long dx = bx - ax >> 10;
		long dz = bz - az >> 10;
		long len = FixedMath.sqrt(dx * dx + dz * dz);
		// a and b must differ, or len is 0. The units stay shifted by 10 until the final shift
		// back.
		return ((x - ax >> 10) * -dz + (z - az >> 10) * dx) / len << 10;
	}
}
