package unnamed;

import application.records.RMSHighscores;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers over RecordStore for the highscore table and for the existence and removal of the
 * other stores.
 */
public final class RecordStorage {

    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void create(String name) throws Exception {
        RecordStore.openRecordStore(name, true).closeRecordStore();
    }

    /** Saves the table's bytes as record 1. Errors are only logged. */
    public static void save(String name, RMSHighscores table) {
        try {
            save(name, table.toBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Replaces record 1, or adds it to an empty store. Errors are only logged. */
    public static void save(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One instance of type per record, in record-id order. */
    public static Vector load(String name, Class type) throws Exception {
        Vector result = new Vector();
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            for (int id = 1; id < store.getNextRecordID(); id++) {
                RMSHighscores record = (RMSHighscores) type.newInstance();
                record.fromBytes(store.getRecord(id));
                result.addElement(record);
            }
        } finally {
            store.closeRecordStore();
        }
        return result;
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
