package app.tilemap;

import java.util.Random;

import app.math.Vec2;
import game.track.Track;

import javax.microedition.lcdui.Graphics;

// roadside billboard drawn from a TileMap, taken from RoadRenderer's pool
public class RoadSprite {
	public static long baseTime;
	private static Random scatter = new Random(1);
	public long position;
	protected long lateral;
	protected TileMap map;
	protected RoadRenderer renderer;
	protected Track track;
	private boolean far;
	private boolean marked;

	/**
	 * Reseeding with 1 restarts the same scatter sequence, so the same spawn order gives the same
	 * offsets.
	 */
	public static void cleanScatter() {
		scatter = new Random(1);
	}

	// unmarked sprites are scattered sideways by up to an eighth of their offset
	public RoadSprite spawn(TileMap map, long pos, long lateral, RoadRenderer renderer, boolean farLayer, boolean marked) {
		this.map = map;
		this.position = pos;
		// nextInt() % 100 lies in -99..99, so with lateral 800 the shift is (100 * k) / 100 for k
		// in -99..99, at most 99 either way. The multiply comes before the divide so small factors
		// are not lost.
		this.lateral = marked ? lateral : lateral + (lateral >> 3) * (scatter.nextInt() % 100) / 100;
		this.renderer = renderer;
		this.track = renderer.track;
		this.far = farLayer;
		this.marked = marked;
		return this;
	}

	public void release() {
		// With map cleared, render returns at once until the next spawn.
		map = null;
	}

	protected Vec2 worldPoint() {
		return track.pointAt(position, lateral, 0);
	}

	// unmarked sprites show in the near half of the view only; far-layer ones one size smaller
	public void render(Graphics g, long nearDistance, long distFromPlayer) {
		// Skips sprites whose map is released or not ready, and sprites that lie behind
		// nearDistance on the loop.
		if (map == null || !map.ready || track.isBefore(nearDistance, position)
				|| !marked && distFromPlayer > RoadRenderer.TRACK_LENGTH / 2) {
			return;
		}
		Vec2 p = worldPoint();
		renderer.viewMatrix.apply(p);
		// After the view transform, points behind the camera or nearer than one segment are not
		// drawn.
		if (p.z < RoadRenderer.segmentLength) {
			return;
		}
		short[] points = map.points;
		int[] op;
		for (int n = 0; (op = map.readInstruction(n)) != null; n += TileMap.instructionLength) {
			// Only ops 6 and 7 draw a tile. 7 anchors it at the bottom, 6 at its vertical centre.
			if (op[0] != 6 && op[0] != 7) {
				continue;
			}
			// The points array holds three shorts per point, so point indices are scaled by 3.
			int a = op[1] * 3;
			int b = op[2] * 3;
			TileImage tile = map.tiles[op[3]];
			Vec2 base = new Vec2(p.x + ((long) points[a] << 20), p.y + ((long) points[a + 1] << 20), p.z + ((long) points[a + 2] << 20));
			int x = RoadRenderer.projectX(base);
			int y = RoadRenderer.projectY(base);
			base.y += (long) (points[b + 1] - points[a + 1]) << 20;
			int height = Math.abs(y - RoadRenderer.projectY(base));
			// Screen height is turned into a mip level: a full tile height gives 0 and half gives
			// 3. The far layer then goes one level smaller, and the result is clamped to 0..5.
			int level = 6 - height * 6 / tile.height;
			level = Math.max(0, Math.min(5, far ? level + 1 : level));
			g.drawImage(tile.levels[level], x, y, Graphics.HCENTER | (op[0] == 7 ? Graphics.BOTTOM : Graphics.VCENTER));
		}
	}
}
