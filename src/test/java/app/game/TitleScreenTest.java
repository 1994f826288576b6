package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/* Splash, title menu and its sub-screens (RaceCanvas state2 1, nextState 2..11, 104) and pause (96). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest extends EmulatorTest {

	/**
	 * True only while the title state shows the given sub-screen; 3 is the menu itself.
	 */
	private static boolean at(int next) throws Exception {
		return num("state2") == 1 && num("nextState") == next;
	}

	/* Brings the game to the title menu, restarting the MIDlet when it is elsewhere. */
	private static void toMenu() throws Exception {
		// Soft right backs out of a sub-screen; only when that fails is the MIDlet restarted and
		// the splash skipped with '0'.
		if (!at(3)) {
			press(SOFT_R);
		}
		if (!at(3)) {
			restart();
			await("nextState", 2);
			press('0');
		}
		await("state2", 1);
		await("nextState", 3);
	}

	private static void select(int index) throws Exception {
		select(index, SOFT_L);
	}

	/* Moves the highlight down to index (the menu wraps) and presses the ok key. */
	private static void select(int index, int ok) throws Exception {
		toMenu();
		// The menu has four entries and wraps, so four presses reach any index; an index not on
		// the menu stops after four presses.
		for (int i = 0; i < 4 && num("menuIndex") != index; i++) {
			press(DOWN);
		}
		press(ok);
	}

	/**
	 * Name order runs this first and t8 last, since t8 ends the MIDlet.
	 */
	@Test
	public void t1StartShowsSplashThenMenu() throws Exception {
		if (common != null) {
			deleteStores();
		}
		restart();
		await("state2", 1);
		await("nextState", 2);
		// The tick must grow with no key pressed.
		int tick = num("blinkTick");
		waitFrames(5);
		assertTrue("splash repaints itself", num("blinkTick") > tick);
		press('0');
		await("nextState", 3);
		assertEquals(0, num("menuIndex"));
	}

	@Test
	public void t2MenuMovesAndWraps() throws Exception {
		toMenu();
		// Three downs reach 3, the fourth wraps to 0, and up wraps back to 3.
		int[] keys = { DOWN, DOWN, DOWN, DOWN, UP, UP };
		int[] want = { 1, 2, 3, 0, 3, 2 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals("after key " + i, want[i], num("menuIndex"));
		}
		assertEquals(3, num("nextState"));
	}

	@Test
	public void t3HelpHasOnePageAndGoesBack() throws Exception {
		select(1);
		await("nextState", 9);
		assertEquals(1, num("pageCount"));
		press(RIGHT);
		assertEquals(0, num("pageIndex"));
		press(LEFT);
		assertEquals(0, num("pageIndex"));
		assertEquals(9, num("nextState"));
		press(SOFT_R);
		await("nextState", 3);
	}

	@Test
	public void t4AboutGoesBack() throws Exception {
		select(2);
		await("nextState", 10);
		press(SOFT_R);
		await("nextState", 3);
	}

	@Test
	public void t5OkKeysAndExitNo() throws Exception {
		int[] ok = { SOFT_L, FIRE, '5' };
		for (int i = 0; i < ok.length; i++) {
			select(3, ok[i]);
			await("nextState", 11);
			press(SOFT_R);
			await("nextState", 3);
		}
	}

	@Test
	public void t6TourNeedsActivation() throws Exception {
		// Without credit, Tour opens activation (104) and stays in title state 1.
		assertEquals(false, field("hasCredit"));
		select(0);
		await("nextState", 104);
		assertEquals(1, num("state2"));
		press(SOFT_R);
		await("nextState", 3);
	}

	@Test
	public void t7PauseAndResume() throws Exception {
		toMenu();
		call("hideNotify");
		await("state2", 96);
		press('0');
		await("state2", 1);
		assertEquals(3, num("nextState"));
	}

	@Test
	public void t8ExitYesEndsMidlet() throws Exception {
		select(3);
		await("nextState", 11);
		Object old = midlet(), c = canvas();
		keyPressed(SOFT_L);
		// Polls for up to 3 s (60 x 50 ms) for the host to drop the ended MIDlet.
		for (int i = 0; i < 60 && MIDletBridge.getCurrentMIDlet() == old; i++) {
			Thread.sleep(50);
		}
		assertEquals(false, field(c, "running").get(c));
		assertNotSame(old, MIDletBridge.getCurrentMIDlet());
		// Leaves a running MIDlet behind.
		restart();
	}
}
