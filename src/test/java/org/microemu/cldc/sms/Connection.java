package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test stand-in for the host's SMS connection: found on the test class path before
 * MicroEmulator's, it accepts every message (a paid send) when {@link #paid} is set and
 * refuses it otherwise, and records the messages sent as "address payload". send() first
 * sleeps {@link #delay} ms (0 unless a test sets it), so a test can act while a send is going on.
 */
public class Connection implements MessageConnection, ClosedConnection {
	/**
	 * Static so tests reach the instances open() creates; volatile since the send may run on
	 * another thread than the test.
	 */
	public static volatile boolean paid = false;
	public static final Vector sent = new Vector();
	public static volatile long delay = 0;
	private String url;

	/**
	 * Each open gets its own instance holding the URL as the default address.
	 */
	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.url = name;
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, final String address) {
		return new TextMessage() {
			String text;
			String to = address;
			public String getPayloadText() { return text; }
			public void setPayloadText(String t) { text = t; }
			public String getAddress() { return to; }
			public void setAddress(String a) { to = a; }
			public Date getTimestamp() { return null; }
		};
	}

	public int numberOfSegments(Message m) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no incoming messages");
	}

	public void send(Message m) throws IOException {
		if (delay > 0) {
			try {
				// An interrupt only ends the wait early; the send goes on.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
		// Checked after the delay, so a test may change paid while a send waits.
		if (!paid) {
			throw new IOException("unpaid");
		}
		// Only paid sends are recorded.
		sent.addElement(m.getAddress() + " " + ((TextMessage) m).getPayloadText());
	}

	public void setMessageListener(MessageListener l) {
	}

	public void close() {
	}
}
