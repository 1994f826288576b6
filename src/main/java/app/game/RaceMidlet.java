package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaceMidlet extends MIDlet {
	private RaceCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new RaceCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	// the host pauses the MIDlet when it hides the canvas
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
