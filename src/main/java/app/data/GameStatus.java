/*
 * Saves three static purchase fields as one record in the "status" store and reads them back. load
 * reads the first record only when the store has any, and save overwrites record 1 or adds the
 * record when the store is empty.
 */
package app.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// purchase state, kept in the record store "status"
public final class GameStatus {
	public static boolean hasCredit;
	public static int smsSentCount;
	public static int smsCount;

	public static void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("status", true);
			if (rs.getNumRecords() > 0) {
				// The read order must match save: the boolean first, then the two ints.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				hasCredit = in.readBoolean();
				smsSentCount = in.readInt();
				smsCount = in.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(hasCredit);
			out.writeInt(smsSentCount);
			out.writeInt(smsCount);
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("status", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
