package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Keeps named string values in one record of an RMS store: open reads them, the getters and
 * setters work on them, commit writes them back and closes the store.
 */
public class SettingsStore {

    private RecordStore store = null;
    private Hashtable values = new Hashtable();

    /**
     * Opens, or creates, the store of that name. Returns 0 when it is open, -1 when not.
     */
    public int open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                while (in.available() > 0) {
                    values.put(in.readUTF(), in.readUTF());
                }
            }
        } catch (Exception e) {
            System.out.println("[SettingsStore] " + e);
            return -1;
        }
        return 0;
    }

    public String getString(String key, String def) {
        String value = (String) values.get(key);
        return value == null ? def : value;
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setInt(String key, int value) {
        setString(key, "" + value);
    }

    /**
     * Writes the values to the store and closes it. Returns 0, or -1 when the store is not open
     * or the write fails.
     */
    public int commit() {
        if (store == null) {
            return -1;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("[SettingsStore] " + e);
            return -1;
        } finally {
            store = null;
        }
        return 0;
    }
}
