package game.car;

// input holder: key bits of this frame
public class Camera {
	public int flags;
}
