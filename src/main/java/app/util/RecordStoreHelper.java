/*
 * Wraps one MIDP record store held in the static currentStore, which every method shares. open and
 * initRecords close the current store and open another only when the name differs. Writes and
 * reads then address that store by RMS record ID. Every failure is printed and swallowed, so
 * callers see nothing thrown.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RecordStoreHelper {
    public static javax.microedition.rms.RecordStore currentStore;

    public static void release() {
        if (currentStore != null) {
            try {
                currentStore.closeRecordStore();
                // Cleared only after a successful close; if closing throws, the handle stays set.
                currentStore = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void initRecords(String storeName, int recordCount, byte[][] seedData) {
        try {
            if ((currentStore == null) || (!currentStore.getName().equals(storeName))) {
                release();
                currentStore = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
                // Seeding runs only when the store was just opened and holds no records; reopening
                // the same name does nothing.
                if (currentStore.getNumRecords() == 0) {
                    if (seedData == null) {
                        byte[] defaultEntry = new byte[]{0};
                        // RMS numbers records from 1, so a newly created store gets IDs 1 to
                        // recordCount; seedData needs at least recordCount rows.
                        for (int i = 0; i < recordCount; i++) {
                            currentStore.addRecord(defaultEntry, 0, defaultEntry.length);
                        }
                    } else {
                        for (int i = 0; i < recordCount; i++) {
                            currentStore.addRecord(seedData[i], 0, seedData[i].length);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeRecord(byte[] record, int recordIndex) {
        try {
            if (currentStore == null) {
                return;
            }
            // recordIndex is an RMS record ID; on an empty store the record is appended instead
            // and takes the next ID, whatever recordIndex is.
            if (currentStore.getNumRecords() > 0) {
                currentStore.setRecord(recordIndex, record, 0, record.length);
            } else {
                currentStore.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void open(String storeName) {
        try {
            if ((currentStore == null) || (!currentStore.getName().equals(storeName))) {
                release();
                currentStore = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readRecordBytes(int recordIndex) {
        try {
            if ((currentStore != null) && (currentStore.getNumRecords() > 0)) {
                return currentStore.getRecord(recordIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static DataInputStream readRecordStream(int recordIndex) {
        DataInputStream input = null;
        try {
            byte[] recordBytes = readRecordBytes(recordIndex);
            // With no store or no records the bytes are null, the ByteArrayInputStream constructor
            // throws, and null is returned.
            input = new DataInputStream(new ByteArrayInputStream(recordBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }
}
