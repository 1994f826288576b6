/*
 * Plays looping animations from one sprite sheet. The constructor reads the frame count and delay,
 * setAnimation picks a frame list, update moves through it over time, and render draws the current
 * cell bottom-centred.
 */
package app.res;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// frames laid side by side in one image; animation n is the frame list "a<n>"
public class AnimatedSprite {
	private ConfigReader config;
	private Image image;
	private int frameWidth;
	private long delay;
	private int state = -1;
	private int[] frames;
	private int current;
	private long lastTime;

	public AnimatedSprite(String spriteFile, String imageFile) {
		config = new ConfigReader(spriteFile);
		image = ResourceLoader.loadImage(imageFile, -1);
		// The frame width is the image width over the frame count, so a 96-pixel image with 4
		// frames gives 24.
		frameWidth = image.getWidth() / config.getInt("frames");
		delay = config.getInt("delay");
		setAnimation(0);
	}

	public void setAnimation(int id) {
		// Choosing the animation that is already running does not restart it.
		if (id != state) {
			state = id;
			frames = config.getIntArray("a" + id);
			current = 0;
		}
	}

	public void update(long time) {
		// At most one frame advances per call, even if several delays have passed, and the index
		// wraps back to 0.
		if (time - lastTime >= delay) {
			lastTime = time;
			current = (current + 1) % frames.length;
		}
	}

	public void render(Graphics g, int x, int y) {
		g.drawRegion(image, frames[current] * frameWidth, 0, frameWidth, image.getHeight(), Sprite.TRANS_NONE, x, y,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	public int getState() {
		return state;
	}

	public int getCurrentFrame() {
		return current;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public void dispose() {
		image = null;
	}
}
