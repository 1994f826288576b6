/*
 * Runs SmsSender.sendPart on its own thread, holding SmsSender.sending true during the call.
 */
package app.sms;

final class SmsSendThread extends Thread {

	private final SmsSender owner;

	SmsSendThread(final SmsSender sender) {
		this.owner = sender;
	}

	public final void run() {
			SmsSender.sending = true;
			SmsSender.sendPart(this.owner);
			SmsSender.sending = false;
	}
}
