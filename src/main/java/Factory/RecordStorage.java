/*
 * Wraps one RMS record store that holds a string record. Strings are written with writeUTF and
 * read back with readUTF. Reading and updating both address the highest record ID issued so far,
 * which is the next ID minus one. Most failures are printed and swallowed, so callers get an empty
 * string or a count of 0 instead of an exception.
 */
package Factory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage {

	/* RMS store object */
    private RecordStore recordStore = null;

	/**
	 * The create flag makes a missing store; if opening fails, recordStore stays null.
	 */
	public RecordStorage(String name) {

		try {
			// Open the RMS store
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException rse) {
			System.out.println("[RMS] " + rse);
			rse.printStackTrace();
		}

	}

	public void closeStore() {

		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println("[RMS] " + rse);
			rse.printStackTrace();
		}

	}

	public void addRecord(String inputRecord) {

		// Compose the output record
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);
		try {
			// writeUTF prefixes the string with its two-byte encoded length, which readUTF uses to
			// read it back.
			daos.writeUTF(inputRecord);
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		byte[] record = baos.toByteArray();

		// Store input string into the RecordStore
		try {
			recordStore.addRecord(record, 0, record.length);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

	}

    /**
     * If the record cannot be fetched, raw stays null, the read below fails too, and "" is
     * returned.
     */
    public String readLastRecord() {

        byte[] raw = null;
        
        try {
                        
            // Get the last record
            int recId = recordStore.getNextRecordID() - 1;
            raw = recordStore.getRecord(recId);
        } catch (RecordStoreException rse) {
            System.out.println(rse);
            rse.printStackTrace();
        }

        String str = "";
        try {
            // Compose a string back from the input byte array
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dais = new DataInputStream(bais);
            str = dais.readUTF();
        } catch (Exception ex)
        {
            System.out.println(ex);
            ex.printStackTrace();
        }
        return str;

    }

    /**
     * Overwrites the bytes of the highest-ID record. In an empty store that ID is 0, which is not
     * a valid record ID, so setRecord throws and the error is only printed.
     */
    public void updateRecord(String inputRecord) {

        // Compose the output record
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            daos.writeUTF(inputRecord);
        } catch (IOException ioe) {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        byte[] record = baos.toByteArray();

        try {
            int recId = recordStore.getNextRecordID() - 1;

            // Update record
            recordStore.setRecord(recId, record, 0, record.length);
        } catch (RecordStoreException rse) {
            System.out.println(rse);
            rse.printStackTrace();
        }
    }

    public int getRecordCount() {
        int rec = 0;
        try {
            rec = recordStore.getNumRecords();
        } catch (Exception ex)
        {
            
        }
        return rec;
    }

}
