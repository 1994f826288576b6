package app.game;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/* Runs app.game.RaceMidlet headless in MicroEmulator (see ../shared/MICROEMU.md). */
public abstract class EmulatorTest {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	protected static Common common;
	protected static MIDlet midlet;

	/* The running MIDlet; started once per JVM. */
	protected static MIDlet midlet() throws Exception {
		if (midlet == null) {
			start();
		}
		return midlet;
	}

	private static void start() throws Exception {
		// The emulator context is built once per JVM; later starts reuse it.
		if (common == null) {
			// Set before any AWT class loads, so no window is needed.
			System.setProperty("java.awt.headless", "true");
			EmulatorContext ctx = new EmulatorContext() {
				DisplayComponent dc = new NoUiDisplayComponent();
				InputMethod im = new J2SEInputMethod();
				DeviceDisplay dd = new J2SEDeviceDisplay(this);
				FontManager fm = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return dc; }
				public InputMethod getDeviceInputMethod() { return im; }
				public DeviceDisplay getDeviceDisplay() { return dd; }
				public FontManager getDeviceFontManager() { return fm; }
				// Resources load through the current MIDlet's class, so through its class loader.
				public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
				public boolean platformRequest(String url) { return false; }
			};
			common = new Common(ctx);
			// "--rms memory" keeps record stores in memory, which deleteStores relies on.
			common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "app.game.RaceMidlet")),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Waits up to 100 * 50 ms = 5 s for the canvas. It does not fail if the canvas never
		// shows.
		for (int i = 0; i < 100 && !isCanvas(Display.getDisplay(midlet).getCurrent()); i++) {
			Thread.sleep(50);
		}
	}

	private static boolean isCanvas(Object d) {
		// Compared by name because RaceCanvas lives in the MIDlet's class loader, not the test's.
		return d != null && d.getClass().getName().equals("app.game.RaceCanvas");
	}

	/* Stops the running MIDlet (GameView.stop) if it still runs, waits for its end, starts a new one. */
	protected static void restart() throws Exception {
		if (midlet != null && midlet == MIDletBridge.getCurrentMIDlet()) {
			Object c = canvas();
			if (isCanvas(c)) {
				// running is static, hence the null target. Clearing it lets the game loop end.
				field(c, "running").setBoolean(null, false);
			}
			// Waits up to 3 s for the MIDlet to end before starting a new one.
			for (int i = 0; i < 60 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
				Thread.sleep(50);
			}
		}
		start();
	}

	/* Empties the in-memory record stores. */
	protected static void deleteStores() {
		((MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores();
	}

	/* The current Displayable of the MIDlet: the RaceCanvas. */
	protected static Object canvas() throws Exception {
		return Display.getDisplay(midlet()).getCurrent();
	}

	protected static Field field(Object o, String name) throws Exception {
		// Walks up the superclasses, so inherited private fields are found. The nearest
		// declaration wins.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/* Value of a field of the current RaceCanvas (or of GameView). */
	protected static Object field(String name) throws Exception {
		Object c = canvas();
		return field(c, name).get(c);
	}

	protected static int num(String name) throws Exception {
		return ((Number) field(name)).intValue();
	}

	protected static void call(String method) throws Exception {
		Object c = canvas();
		c.getClass().getMethod(method).invoke(c);
	}

	/* Polls field name until it shows want (compared as text), then asserts it. */
	protected static void await(String name, Object want) throws Exception {
		// Text comparison lets Integer, Boolean and String values match. Waits at most 60 * 50 ms
		// = 3 s.
		for (int i = 0; i < 60 && !String.valueOf(want).equals(String.valueOf(field(name))); i++) {
			Thread.sleep(50);
		}
		assertEquals(name, String.valueOf(want), String.valueOf(field(name)));
	}

	/* Lets the game thread paint about n frames, after pending key events are served. */
	protected static void waitFrames(int n) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the queued events, so the latch opens once they are served (3 s
		// at most). Then n * 40 ms pass.
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(3, TimeUnit.SECONDS);
		Thread.sleep(n * 40L);
	}

	protected static void keyPressed(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(keyCode);
	}

	/* Holds the key until the game has read it (GameView.keyStates back to 0, at most 1 s), then lets go. */
	protected static void press(int keyCode) throws Exception {
		keyPressed(keyCode);
		waitFrames(1);
		// Polls at most 40 * 25 ms = 1 s.
		for (int i = 0; i < 40 && num("keyStates") != 0; i++) {
			Thread.sleep(25);
		}
		MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(keyCode);
		waitFrames(3);
	}
}
