package app.tilemap;

import app.math.Vec2;
import game.track.Track;

// AI car in 3-D mode: drawn at the car's live render position
public class CarRenderer extends RoadSprite {
	private Vec2 renderPos;

	public CarRenderer(TileMap map, long trackPos, RoadRenderer renderer, Vec2 renderPos, Track track) {
		spawn(map, trackPos, 0L, renderer, false, true);
		this.renderPos = renderPos;
		this.track = track;
	}

	public void setScroll(long lateral, long trackPos) {
		this.lateral = lateral;
		this.position = trackPos;
	}

	protected Vec2 worldPoint() {
		return new Vec2(renderPos.x, renderPos.y, renderPos.z);
	}
}
