import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the top score in a record store, so that it outlives the MIDlet.
 */
class ScoreStore {
	private RecordStore store = null;

	public ScoreStore() {
		try {
			// Creates the store when it is missing.
			store = RecordStore.openRecordStore("LightUpScore", true);
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Returns the score in record 1, or 0 while the store holds none.
	 */
	public int load() {
		try {
			if (store.getNumRecords() > 0)
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		}
		catch (Exception e) {
			System.out.println(e);
		}
		return 0;
	}

	/**
	 * Writes the score into the record, adding it while the store is still empty.
	 */
	public void save(int score, int recordId) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(score);
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(recordId, data, 0, data.length);
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}
}
