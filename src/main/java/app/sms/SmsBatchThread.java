/*
 * Runs SmsSender.sendBatch on its own thread, holding SmsSender.sending true during the call.
 */
package app.sms;

final class SmsBatchThread extends Thread {

	private final SmsSender owner;

	SmsBatchThread(final SmsSender owner) {
		this.owner = owner;
	}

	public final void run() {
		SmsSender.sending = true;
		SmsSender.sendBatch(this.owner);
		SmsSender.sending = false;
	}
}
