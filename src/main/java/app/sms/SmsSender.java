/*
 * Sends one text SMS per call to the number from Config, using a payload fixed when the class
 * initializes. startSendOnce and startSendBatch each start a new thread for one send. Each success
 * raises a counter on RaceCanvas and saves it through GameStatus. The sendPart counter completes a
 * cycle at 2 and the sendBatch counter at 4, and then the canvas's state2 is set to 2.
 */
package app.sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.data.GameStatus;
import app.game.RaceCanvas;

public final class SmsSender {
	
	/**
	 * Built once at class initialization, so later changes to Config.smsPhoneNum are not seen.
	 */
	private static String smsUrl = "sms://" + Config.smsPhoneNum;
	private static String payload;
	/**
	 * Shared by the worker threads, which clear it after the call and also when a send throws.
	 */
	public static boolean sending = false;
	public static boolean sent = false;
	private RaceCanvas game = null;
	
	static {
		String msg = null;
		if (Config.mode == 1) {
			StringBuffer payBuffer = new StringBuffer();
			payBuffer.append(Config.smsPrefix);
			payBuffer.append("D");		
			payBuffer.append(Config.gameId);
			payBuffer.append(Config.channelId);
			payBuffer.append("50");
			payBuffer.append("S");
			payBuffer.append("01");
			payBuffer.append("01");
			if (Config.extraText != null) {
				payBuffer.append(Config.extraText);
			}
			msg = payBuffer.toString();
		} else if (Config.smsCommands != null) {
			msg = Config.smsCommands[0];	
		}
		payload = msg;	
	}
	
	/**
	 * The canvas whose state2 is set to 2 when a cycle completes or, in sendPart, when a send
	 * fails.
	 */
	public SmsSender(RaceCanvas acorn) {
		this.game = acorn;
	}

	/**
	 * Returns at once; callers poll sending and sent to learn the outcome.
	 */
	public final void startSendOnce() {
		final SmsSendThread sendThread = new SmsSendThread(this);
		sendThread.start();
	}
	public final void startSendBatch() {
		final SmsBatchThread sendThread = new SmsBatchThread(this);
		sendThread.start();
	}

	/**
	 * With smsCount at 0 the first success saves 1. The second success reaches 2, resets it to 0,
	 * sets restartPending and state2, and saves 0. A failure leaves the count unchanged, does not
	 * set sent, and still sets state2 to 2.
	 */
	static void sendPart(final SmsSender owner) {
		final SmsSender sender = owner;
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection) Connector.open(SmsSender.smsUrl);
			final TextMessage textMsg = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMsg.setPayloadText(SmsSender.payload);
			messageConnection.send(textMsg);
			RaceCanvas.smsCount++;
			RaceCanvas.smsPending = true;
			if (RaceCanvas.smsCount == 2) {
				RaceCanvas.restartPending = true;
				RaceCanvas.smsCount = 0;
				sender.game.state2 = 2;
			}
			GameStatus.smsCount = RaceCanvas.smsCount;
			GameStatus.save();
			SmsSender.sent = true;
		} catch (Exception e) {
			SmsSender.sending = false;
			sender.game.state2 = 2;
		} finally {
			try {
				// If open threw, messageConnection is null and the failed close is ignored.
				messageConnection.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * The fourth success sets hasCredit and saves it at once, then resets the counter and saves
	 * again. Failures leave state2 unchanged, and sent is never set here.
	 */
	static void sendBatch(final SmsSender owner) {
		final SmsSender sender = owner;
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection) Connector.open(SmsSender.smsUrl);
			final TextMessage textMsg = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMsg.setPayloadText(SmsSender.payload);
			messageConnection.send(textMsg);
			RaceCanvas.smsSentCount ++;
			RaceCanvas.smsPending = true;
			if (RaceCanvas.smsSentCount == 4) {
				RaceCanvas.hasCredit = true;
				GameStatus.hasCredit = true;
				GameStatus.save();
				RaceCanvas.smsSentCount = 0;
				sender.game.state2 = 2;
			}
			GameStatus.smsSentCount = RaceCanvas.smsSentCount;
			GameStatus.save();
		} catch (Exception e) {
			SmsSender.sending = false;
		} finally {
			try {
				messageConnection.close();
			} catch (Exception ex) {
			}
		}
	}	
	
}
