package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.cldc.sms.Connection;

/* SMS purchases (activation 104, fuel 103, sending screen 99), the saved GameStatus, packed resources. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends EmulatorTest {
	/* Config of src/main/resources/bin: smsPhoneNum, smsPrefix + "D" + gameId + channelId + "50S0101" + subChannels.txt */
	private static final String SMS = "sms://10661234 JFD0042000750S01010001";

	/**
	 * Connection's flags are static, so each test starts unpaid and without delay.
	 */
	@After
	public void unpay() {
		Connection.paid = false;
		Connection.delay = 0;
	}

	private static Class game(String name) throws Exception {
		return midlet().getClass().getClassLoader().loadClass(name);
	}

	/* Restarts the MIDlet (with empty record stores when clean) and goes on to the title menu. */
	private static void toMenu(boolean clean) throws Exception {
		if (clean) {
			// midlet() creates common before the stores are emptied.
			midlet();
			deleteStores();
		}
		restart();
		await("nextState", 2);
		// '0' leaves state 2 for the title menu, state 3.
		press('0');
		await("nextState", 3);
	}

	/* From the title menu, 巡回模式 (item 0). */
	private static void tour() throws Exception {
		assertEquals(0, num("menuIndex"));
		press(SOFT_L);
	}

	/* Four paid sends on 104: the game is activated and goes on to the race. */
	private static void activate() throws Exception {
		Connection.paid = true;
		tour();
		await("nextState", 104);
		for (int i = 1; i <= 4; i++) {
			press(SOFT_L);
			// The fourth send clears the counter and sets hasCredit.
			await("smsSentCount", i == 4 ? 0 : i);
		}
		await("hasCredit", true);
		await("state2", 2);
	}

	/* Waits (up to 30 s) for the level to load and the fuel offer to show. */
	private static void awaitFuel() throws Exception {
		// 600 * 50 ms = 30 s.
		for (int i = 0; i < 600 && !(num("state2") == 1 && num("nextState") == 103); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, num("state2"));
		assertEquals(103, num("nextState"));
	}

	@Test
	public void t1Activation() throws Exception {
		toMenu(true);
		int sent = Connection.sent.size();
		tour();
		await("nextState", 104);
		press(SOFT_L);
		press(SOFT_L);
		waitFrames(5);
		// Unpaid sends neither count nor reach Connection.sent.
		assertEquals("unpaid sends are not counted", 0, num("smsSentCount"));
		assertEquals(false, field("hasCredit"));
		assertEquals(104, num("nextState"));
		assertEquals(sent, Connection.sent.size());
		press(SOFT_R);
		await("nextState", 3);
		activate();
		assertEquals(sent + 4, Connection.sent.size());
		for (int i = sent; i < sent + 4; i++) {
			assertEquals(SMS, Connection.sent.get(i));
		}
		toMenu(false);
		assertEquals(true, field("hasCredit"));
		tour();
		await("state2", 2);
	}

	@Test
	public void t2Fuel() throws Exception {
		toMenu(true);
		activate();
		awaitFuel();
		// Declining fuel without payment starts the race with no restart pending.
		Connection.paid = false;
		press(SOFT_L);
		await("state2", 2);
		assertEquals(false, field("restartPending"));
		toMenu(false);
		tour();
		awaitFuel();
		press(SOFT_R);
		await("state2", 2);
		toMenu(false);
		tour();
		awaitFuel();
		Connection.paid = true;
		int sent = Connection.sent.size();
		press(SOFT_L);
		// The first paid send is counted and the offer stays. The second sets restartPending and
		// the count returns to 0, so two messages are sent.
		await("smsCount", 1);
		assertEquals(103, num("nextState"));
		assertEquals(false, field("restartPending"));
		press(SOFT_L);
		await("restartPending", true);
		await("state2", 2);
		assertEquals(0, num("smsCount"));
		assertEquals(sent + 2, Connection.sent.size());
		assertEquals(SMS, Connection.sent.lastElement());
		// Waits past the countdown before emptying the gauge. It must then refill above 300 within
		// 1 s.
		Thread.sleep(5000);
		Object p = RaceTest.player();
		field(p, "gauge").setInt(p, 0);
		Thread.sleep(1000);
		assertTrue("the gauge refills", RaceTest.lng(p, "gauge") > 300);
	}

	@Test
	public void t3SavedStatus() throws Exception {
		toMenu(true);
		Connection.paid = true;
		tour();
		await("nextState", 104);
		press(SOFT_L);
		press(SOFT_L);
		// Two paid sends are saved but do not activate; the count must survive the restart.
		await("smsSentCount", 2);
		toMenu(false);
		assertEquals(2, num("smsSentCount"));
		assertEquals(false, field("hasCredit"));
		tour();
		await("nextState", 104);
		press(SOFT_L);
		await("smsSentCount", 3);
		press(SOFT_L);
		await("hasCredit", true);
		toMenu(false);
		assertEquals(true, field("hasCredit"));
		assertEquals(0, num("smsSentCount"));
		tour();
		awaitFuel();
		press(SOFT_L);
		await("smsCount", 1);
		toMenu(false);
		// The fuel count is saved too.
		assertEquals("fuel SMS count after restart", 1, num("smsCount"));
	}

	@Test
	public void t4SendingScreen() throws Exception {
		toMenu(true);
		Connection.paid = true;
		// The 1500 ms delay keeps the send in progress, so the sending flag and state 99 can be
		// seen.
		Connection.delay = 1500;
		tour();
		await("nextState", 104);
		press(SOFT_L);
		assertEquals(true, game("app.sms.SmsSender").getField("sending").get(null));
		call("hideNotify");
		assertEquals(99, num("state2"));
		waitFrames(3);
		assertEquals(99, num("state2"));
		await("state2", 1);
		assertEquals(104, num("nextState"));
		assertEquals(1, num("smsSentCount"));
	}

	/* The MIDlet's class loader holds only target/classes: test-classes (the map, package.pkg0) is added to it. */
	@Test
	public void t5PackedResource() throws Exception {
		restart();
		try {
			((MIDletClassLoader) midlet().getClass().getClassLoader()).addURL(getClass().getProtectionDomain().getCodeSource().getLocation());
			Method load = game("app.res.ResourceLoader").getMethod("load", String.class);
			byte[] b = (byte[]) load.invoke(null, "/pk_second.txt");
			assertTrue("second entry found", b != null);
			assertEquals("second: packed OK\n", new String(b, "ISO-8859-1"));
			b = (byte[]) load.invoke(null, "/PK_First.txt");
			assertTrue("first entry found", b != null);
			assertEquals("first entry\n", new String(b, "ISO-8859-1"));
		} finally {
			// Restarts in finally so later tests get a fresh MIDlet.
			restart();
		}
	}
}
