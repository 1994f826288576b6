/*
 * Base for objects with a world position, a render position and a heading; subclasses supply
 * stepPhysics for each time step.
 */
package app.engine;

import app.math.Vec2;

public abstract class GameObject {
	public Vec2 position = new Vec2();
	public Vec2 renderPosition = new Vec2();
	// along the track at the start
	public Vec2 heading = new Vec2(0L, 0L, -1048576L);
	public int slotIndex = -1;
	public boolean visible = true;

	public abstract void stepPhysics(long dt);

	public void setPosition(long x, long y, long z) {
		position.set(x, y, z);
	}
}
