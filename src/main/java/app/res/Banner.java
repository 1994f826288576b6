/*
 * Plays frame sequences from a sheet named in a .bn file, recoloured with the shared carName when
 * the file asks for it. render draws the current step and moves one step every delay calls, then
 * holds the last step and sets finished. draw instead shows the frame chosen by setFrame. The copy
 * constructor shares the template's config and image but starts its sequence over.
 */
package app.res;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// animation of frames laid side by side in one image, described by "/<name>.bn"
public class Banner {
	public static int carName;
	public boolean finished;
	public int typeId;
	private ConfigReader config;
	private Image image;
	private int frameWidth;
	private int delay;
	private int[] sequence;
	private int step;
	private int tick;
	private int frame;

	public Banner(String name) {
		config = new ConfigReader("/" + name + ".bn");
		// palette=1 passes carName as the palette; any other value passes -1.
		image = ResourceLoader.loadImage(config.getString("image"), config.getInt("palette") == 1 ? carName : -1);
		frameWidth = image.getWidth() / config.getInt("frames");
		delay = config.getInt("delay");
		setId(0);
	}

	public Banner(Banner template) {
		config = template.config;
		image = template.image;
		frameWidth = template.frameWidth;
		delay = template.delay;
		setId(template.typeId);
	}

	// the sequence "seq<id>", or "seq" when the id has none of its own
	public void setId(int id) {
		typeId = id;
		sequence = config.getIntArray("seq" + id);
		if (sequence == null) {
			sequence = config.getIntArray("seq");
		}
		step = 0;
		tick = 0;
		finished = false;
	}

	public void render(Graphics g, int x, int y) {
		drawFrame(g, x, y, sequence[step]);
		// Timing counts render calls, not time, so with delay 3 each step shows for three calls.
		if (++tick >= delay) {
			tick = 0;
			if (step < sequence.length - 1) {
				step++;
			} else {
				finished = true;
			}
		}
	}

	public void setFrame(int n) {
		frame = n;
	}

	public void draw(Graphics g, int x, int y) {
		drawFrame(g, x, y, frame);
	}

	public void drawFrame(Graphics g, int x, int y, int n) {
		// n wraps modulo the frame count, so frame 5 of a 4-frame sheet draws frame 1.
		int frames = image.getWidth() / frameWidth;
		g.drawRegion(image, n % frames * frameWidth, 0, frameWidth, image.getHeight(), Sprite.TRANS_NONE, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
