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

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
