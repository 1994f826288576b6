package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/* A race from 巡回模式 to the results, through the MIDlet as MicroEmulator loads it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends EmulatorTest {
	/**
	 * 1.0 with 20 fraction bits, as the game uses.
	 */
	private static final long ONE = 1 << 20;

	static Object get(Object o, String f) throws Exception {
		return field(o, f).get(o);
	}

	static long lng(Object o, String f) throws Exception {
		return ((Number) get(o, f)).longValue();
	}

	static Object player() throws Exception {
		return get(field("raceView"), "playerCar");
	}

	static void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(key);
	}

	/* A key held for a few frames, without waiting on the event queue, which loading keeps busy. */
	static void tap(int key) throws Exception {
		keyPressed(key);
		// Sleeps instead of waitFrames because callSerially would wait on the queue that loading
		// keeps busy.
		Thread.sleep(150);
		release(key);
	}

	/* Title menu -> activation (four paid sends when not yet activated) -> loading of level index level. */
	static void startLevel(int level) throws Exception {
		restart();
		await("nextState", 2);
		press('0');
		await("nextState", 3);
		// Set before the menu pick so that level is the one loaded.
		field(canvas(), "nextLevel").setInt(canvas(), level);
		tap(SOFT_L);
		// state2 1 here means the activation screen came up.
		if (num("state2") == 1) {
			org.microemu.cldc.sms.Connection.paid = true;
			try {
				while (!Boolean.TRUE.equals(field("hasCredit"))) {
					int sent = num("smsSentCount");
					tap(SOFT_L);
					// Waits up to 40 * 50 ms = 2 s for each send to count.
					for (int t = 0; t < 40 && num("smsSentCount") == sent; t++) {
						Thread.sleep(50);
					}
				}
			} finally {
				// Cleared in finally so a failure does not leave later sends paid.
				org.microemu.cldc.sms.Connection.paid = false;
			}
			for (int t = 0; t < 100 && num("state2") != 2; t++) {
				Thread.sleep(5);
			}
		}
		assertEquals(level, num("levelIndex"));
	}

	/* Waits for the fuel offer and says no: the race starts. */
	static void skipFuel() throws Exception {
		// Waits up to 200 * 50 ms = 10 s.
		for (int i = 0; i < 200 && num("nextState") != 103; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, num("state2"));
		press(SOFT_R);
		await("state2", 2);
	}

	/* Keeps the player on the road, fires nitro when full, until the results or ms pass. */
	static void drive(long ms) throws Exception {
		int held = 0;
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && num("state2") == 2 && field("raceView") != null) {
			Object p = player();
			if (p == null) {
				break;
			}
			// Whole units. The ±40 dead band keeps the keys from toggling every poll.
			long lat = lng(p, "lateralOffset") / ONE;
			int want = lat > 40 ? LEFT : lat < -40 ? RIGHT : 0;
			// Keys change only when the wanted direction does, so a held key stays down.
			if (want != held) {
				if (held != 0) {
					release(held);
				}
				if (want != 0) {
					keyPressed(want);
				}
				held = want;
			}
			if (lng(p, "gauge") >= 1000) {
				keyPressed(FIRE);
				release(FIRE);
			}
			Thread.sleep(50);
		}
		if (held != 0) {
			release(held);
		}
	}

	@Test
	public void t1LoadingThenFuelOfferThenCountdown() throws Exception {
		startLevel(0);
		boolean dotsGrow = false;
		// Samples for up to 400 * 20 ms = 8 s while state2 is 2 (loading).
		for (int i = 0, dots = -1; i < 400 && num("state2") == 2; i++) {
			int now = num("loadingDots");
			dotsGrow |= dots >= 0 && now != dots;
			dots = now;
			Thread.sleep(20);
		}
		assertTrue("读取中 with growing dots", dotsGrow);
		skipFuel();
		Object race = field("raceView");
		assertNotNull(get(race, "startBanner"));
		Object[] cars = (Object[]) get(race, "cars");
		long len = lng(get(race, "track"), "length");
		// Adding len before % keeps gaps across the start line positive; each gap may differ by a
		// quarter.
		long gap = (lng(cars[1], "trackPosition") - lng(cars[0], "trackPosition") + len) % len;
		for (int i = 2; i < cars.length; i++) {
			assertEquals("even grid", gap, (lng(cars[i], "trackPosition") - lng(cars[i - 1], "trackPosition") + len) % len, gap / 4);
		}
		long pos = lng(player(), "trackPosition");
		Thread.sleep(5000);
		assertNull("countdown over", get(race, "startBanner"));
		assertTrue("the car moves", lng(player(), "trackPosition") != pos);
		Object p = player();
		// 190 units sideways puts the player off the road.
		field(p, "lateralOffset").setLong(p, 190 * ONE);
		long v = lng(p, "speed");
		Thread.sleep(700);
		assertTrue("off the road slows", lng(p, "speed") < v);
	}

	@Test
	public void t2RaceControlsAndPushApart() throws Exception {
		// Runs on the race that t1 left going; the method order is fixed by name.
		Object race = field("raceView");
		Object p = player();
		Thread.sleep(2000);
		long lat = lng(p, "lateralOffset");
		keyPressed(LEFT);
		Thread.sleep(600);
		release(LEFT);
		assertTrue("left steers left", lng(p, "lateralOffset") < lat);
		keyPressed(RIGHT);
		Thread.sleep(900);
		release(RIGHT);
		long v = lng(p, "speed");
		keyPressed(DOWN);
		Thread.sleep(500);
		release(DOWN);
		assertTrue("down brakes", lng(p, "speed") < v);
		field(p, "gauge").setInt(p, 1000);
		press(FIRE);
		assertTrue("nitro", ((Boolean) get(p, "nitroOn")).booleanValue());
		Object ai = ((Object[]) get(race, "cars"))[1];
		Method target = ai.getClass().getDeclaredMethod("computeLateralLimit", new Class[] { long.class });
		target.setAccessible(true);
		Object track = get(race, "track");
		long[] at = (long[]) get(track, "segmentPositions");
		long[] lateral = (long[]) get(track, "segmentCurvatures");
		long bias = lng(ai, "steeringBias");
		for (int i = 0; i < 3; i++) {
			// At each line point the limit is segmentCurvatures * steeringBias >> 20 within ONE /
			// 1000. Halfway between points it is the mean within ONE.
			assertEquals(lateral[i] * bias >> 20, ((Long) target.invoke(ai, new Object[] { new Long(at[i]) })).longValue(), ONE / 1000);
		}
		long mid = ((Long) target.invoke(ai, new Object[] { new Long((at[0] + at[1]) / 2) })).longValue();
		assertEquals((lateral[0] + lateral[1]) / 2 * bias >> 20, mid, ONE);
		// The AI is put 20 units ahead and 5 sideways; within two frames they must be over 20
		// apart.
		field(ai, "trackPosition").setLong(ai, lng(p, "trackPosition") + 20 * ONE);
		field(ai, "lateralOffset").setLong(ai, lng(p, "lateralOffset") + 5 * ONE);
		waitFrames(2);
		long gap = Math.abs(lng(ai, "lateralOffset") - lng(p, "lateralOffset"));
		assertTrue("pushed apart sideways: " + gap / ONE, gap > 20 * ONE);
		// Pauses (state 13) so the cars stay put while they are moved by hand.
		press(SOFT_L);
		await("nextState", 13);
		Object[] cars = (Object[]) get(race, "cars");
		long len = lng(track, "length");
		long s = lng(ai, "speed");
		long lane = ((Long) target.invoke(ai, new Object[] { new Long(lng(ai, "trackPosition")) })).longValue();
		for (int i = 2; i < 4; i++) {
			// Two stopped cars sit in the AI's lane, 10 * speed and 40 * speed ahead. One step
			// with dt 0 must steer wider than bodyWidth.
			field(cars[i], "trackPosition").setLong(cars[i], (lng(ai, "trackPosition") + (i == 2 ? 10 : 40) * s) % len);
			field(cars[i], "lateralOffset").setLong(cars[i], lane);
			field(cars[i], "speed").setLong(cars[i], 0);
		}
		ai.getClass().getMethod("stepPhysics", new Class[] { long.class }).invoke(ai, new Object[] { new Long(0) });
		long corr = Math.abs(lng(ai, "lateralCorrection"));
		assertTrue("steers round the nearer car ahead: " + corr / ONE, corr > lng(ai, "bodyWidth"));
		press(SOFT_L);
		await("state2", 2);
	}

	@Test
	public void t3RaceToResultsAndNextLevel() throws Exception {
		// Read before the race ends, since the field is then cleared.
		Object data = field("levelData");
		drive(150000);
		await("nextState", 4);
		assertNull(field("levelData"));
		int rank = num("rank");
		int[][] results = (int[][]) get(data, "results");
		int[] laps = (int[]) get(data, "lapTimes");
		// The player's row carries id 0 and the elapsed time; rows are sorted by time.
		assertEquals(0, results[rank - 1][0]);
		assertEquals(num("elapsedTime"), results[rank - 1][1]);
		for (int i = 1; i < results.length; i++) {
			assertTrue("sorted by time", results[i - 1][1] <= results[i][1]);
		}
		assertEquals(2, laps.length);
		// Lap times are cumulative: the second equals the total time.
		assertTrue("lap times", 10000 < laps[0] && laps[0] < laps[1] && laps[1] == results[rank - 1][1]);
		press(SOFT_L);
		await("state2", 2);
		// A win moves on to level 1; otherwise level 0 runs again.
		assertEquals(rank == 1 ? 1 : 0, num("levelIndex"));
		skipFuel();
	}

	@Test
	public void t4InRaceMenu() throws Exception {
		// Waits past the countdown.
		Thread.sleep(4000);
		press(SOFT_L);
		await("nextState", 13);
		long pos = lng(player(), "trackPosition");
		Thread.sleep(500);
		assertEquals("paused", pos, lng(player(), "trackPosition"));
		press(SOFT_L);
		await("state2", 2);
		press(SOFT_L);
		await("nextState", 13);
		press(DOWN);
		press(SOFT_L);
		await("nextState", 9);
		press(SOFT_R);
		await("nextState", 13);
		press(UP);
		press(SOFT_L);
		await("nextState", 3);
		assertNull(field("raceView"));
	}

	@Test
	public void t5AllLevelsLoadAndRace() throws Exception {
		// Leaves level 5 running for t6.
		for (int level = 0; level < 6; level++) {
			startLevel(level);
			skipFuel();
			Thread.sleep(6000);
			assertTrue("level " + level, lng(player(), "trackPosition") > 0);
			assertFalse(((Boolean) get(field("raceView"), "raceOver")).booleanValue());
		}
	}

	@Test
	public void t6LastLevelThenBackThenNewGameFromTheFirst() throws Exception {
		assertEquals(5, num("levelIndex"));
		Object p = player();
		// A lap count one past the race's laps ends the race.
		field(p, "lapCount").setInt(p, ((Number) get(field("raceView"), "lapCount")).intValue() + 1);
		for (int i = 0; i < 300 && num("nextState") != 4; i++) {
			Thread.sleep(50);
		}
		press(SOFT_R);
		await("nextState", 3);
		press(SOFT_L);
		assertEquals(0, num("levelIndex"));
	}

	@Test
	public void t7PaletteRowRecoloursTheCar() throws Exception {
		Method load = midlet().getClass().getClassLoader().loadClass("app.res.ResourceLoader")
				.getMethod("loadImage", new Class[] { String.class, int.class });
		// Expected top-left pixel for each palette row; alpha is masked off.
		int[] want = { 0xc81e1e, 0x1e1ec8, 0x1ea01e };
		int[] px = new int[1];
		for (int row = 0; row < want.length; row++) {
			Image img = (Image) load.invoke(null, new Object[] { "/carbody.png", new Integer(row) });
			img.getRGB(px, 0, 1, 0, 0, 1, 1);
			assertEquals(want[row], px[0] & 0xffffff);
		}
	}
}
