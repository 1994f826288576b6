package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Key state lives in static fields: keyStates holds keys still down, while pressedBits keeps a
 * key's bit until the frame tick after its release.
 */
public abstract class GameView extends GameCanvas implements Runnable {

	private static int pressedBits;
	private static int releasedBits;
	private static int keyStates;
	public RaceCanvas raceCanvas;
	private static int width = 128;
	private static int height = 160;
	private static boolean running;
	private static MIDlet midlet;
	public static GameView instance;
	int counter = 0;

	private static boolean vibrateEnabled = true;

	public GameView(MIDlet midlet) {
		// Passing false lets key events reach keyPressed and keyReleased.
		super(false); // 不抑制按键响应
		this.setFullScreenMode(true);
		// The reported size is fixed at 128x160; getWidth and getHeight return these values, not
		// the real screen size.
		GameView.width = 128;
		GameView.height = 160;
		GameView.running = true;
		GameView.midlet = midlet;
		instance = this;
		Display.getDisplay(midlet);
	}

	protected void showNotify() {
		/* 进入窗口 */
	}

	protected void hideNotify() {
		/* 离开窗口 */
	}

	/**
	 * Pacing counts from the start of each pass, so the 20 ms sleep is part of the 33 ms frame:
	 * with 5 ms of painting, 8 ms more is slept.
	 */
	public void run() {
		final int interval = 20;
		long renderTime = 0;
		long sleepTime = 0;
		while (running) {
			final long now = System.currentTimeMillis();
			// Exceptions are swallowed so that one failed frame does not end the loop.
			try {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(interval);
				// This runs after painting, so a press and release within one frame is still seen
				// once by render.
				this.handleKey(0, 0, 3);
			} catch (Exception ex) {
				/* 游戏停止时,以防万一出错 */
			}
			sleepTime = now;
			renderTime = System.currentTimeMillis() - sleepTime;
			if (renderTime < 33) {
				try {
					Thread.sleep(33 - renderTime);
				} catch (Exception ex) {
				}
			} else {
				Thread.yield();
			}
		}
		// This is reached only after stop() clears running; the MIDlet is then destroyed.
		if (!running) {
			GameView.midlet.notifyDestroyed();
		}
	}

	protected void keyPressed(final int keyCode) {
		int gameAction = 0;
		try {
			// getGameAction throws for invalid key codes; the action then stays 0.
			gameAction = this.getGameAction(keyCode);
		} catch (Exception ex) {
		}
		this.handleKey(keyCode, gameAction, 1);
	}

	protected void keyReleased(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.getGameAction(keyCode);
		} catch (Exception ex) {
		}
		this.handleKey(keyCode, gameAction, 2);
	}

	public final int getKeyStates() {
		return keyStates;
	}

	/*
	 * 抑制某一按键,使其和原来没被按过一样
	 * keyCode:按键位,可以"|"在一起
	 */
	public static void releaseKey(final int keyCode) {
		// keyCode here uses the keyStates bit layout. All pending presses are dropped, not just
		// this key's.
		keyStates &= ~keyCode;
		pressedBits = 0;
		releasedBits = keyCode;
	}
	
	public static void resetKeys() {
		keyStates = 0;
		pressedBits = 0;
		releasedBits = 0;
	}

	/*
	 * keyState: 1 按下, 2 松开, 3 每帧清除已松开的按键
	 */
	private final void handleKey(final int keyCode, final int gameAction,
			final int keyState) {
		int state = 0;
		int pressedKeys = 0;
		// Number keys set their own bit in state but may share a keyStates bit with a direction: 2
		// and UP both set 4096, and 5 and FIRE both set 65536.
		switch (keyCode) {
		case -8:
			state = 16777216;
			pressedKeys = 16777216;
			break;

		case -7:
			state = 8388608;
			pressedKeys = 8388608;
			break;

		case -6:
			state = 4194304;
			pressedKeys = 4194304;
			break;

		case 48:
			state = 1;
			pressedKeys = 1;
			break;

		case 49:
			state = 2;
			pressedKeys = 2;
			break;

		case 50:
			state = 4;
			pressedKeys = 4096;
			break;

		case 51:
			state = 8;
			pressedKeys = 8;
			break;

		case 52:
			state = 16;
			// Key 4 counts as LEFT (16384) only while raceCanvas.state2 is 2; key 6 likewise
			// counts as RIGHT.
			if (raceCanvas.state2 == 2) {
				pressedKeys = 16384;
			} else {
				pressedKeys = 16;
			}
			break;

		case 53:
			state = 32;
			pressedKeys = 65536;
			break;

		case 54:
			state = 64;
			if (raceCanvas.state2 == 2) {
				pressedKeys = 32768;
			} else {
				pressedKeys = 64;
			}
			break;

		case 55:
			state = 128;
			pressedKeys = 128;
			break;

		case 56:
			state = 256;
			pressedKeys = 8192;
			break;

		case 57:
			state = 512;
			pressedKeys = 512;
			break;

		case 42:
			state = 1024;
			pressedKeys = 1024;
			break;

		case 35:
			state = 2048;
			pressedKeys = 2048;
			break;
		}
		// Game actions are consulted only when no key code above matched.
		if (state == 0 && gameAction != 0) {
			switch (gameAction) {
			case 6:
				state = 8192;
				pressedKeys = 8192;
				break;

			case 1:
				state = 4096;
				pressedKeys = 4096;
				break;

			case 2:
				state = 16384;
				pressedKeys = 16384;
				break;

			case 5:
				state = 32768;
				pressedKeys = 32768;
				break;
			
			case 8:
				state = 65536;
				pressedKeys = 65536;
				break;
				
			case 9:
				state = 131072;
				pressedKeys = 131072;
				break;
			case 10:
				state = 262144;
				pressedKeys = 262144;
				break;
			case 11:
				state = 524288;
				pressedKeys = 524288;
				break;
			case 12:
				state = 1048576;
				pressedKeys = 1048576;
				break;
			}
		}
		switch (keyState) {
		case 1:
			pressedBits |= state;
			if (pressedKeys != 0) {
				keyStates |= pressedKeys;
			}
			break;

		case 2:
			releasedBits |= state;
			if (pressedKeys != 0) {
				keyStates &= ~pressedKeys;
			}
			break;

		case 3:
			pressedBits &= ~releasedBits;
			releasedBits = 0;
			break;

		default:
			break;

		}

	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public void paint(Graphics gg) {
		render(gg);
		
	}

	public static void stop() {
		running = false;
	}

	protected void render(Graphics gg) {
	}

	public static void vibrate(final int duration) {
		if(vibrateEnabled)
			Display.getDisplay(GameView.midlet).vibrate(duration);
	}
}
