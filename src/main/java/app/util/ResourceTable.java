/*
 * Loads a string table from a resource at construction: a count byte, then for each entry a UTF
 * key, a count byte and that many UTF values, stored as key to String[].
 */
package app.util;

import game.core.BattleGame;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ResourceTable {
    public Hashtable table = null;

    public ResourceTable(String resourceName) throws IOException {
        table = new Hashtable();
        DataInputStream input = new DataInputStream(BattleGame.openResource(resourceName));
        load(input);
    }

    private void load(DataInputStream input) throws IOException {
        // readByte is signed, so counts above 127 read as negative and the loop does nothing.
        int count = input.readByte();
        for (int i = 0; i < count; i++) {
            String key = input.readUTF();
            int valueCount = input.readByte();
            String[] values = new String[valueCount];
            for (int j = 0; j < valueCount; j++) {
                values[j] = input.readUTF();
                if (j + 1 < valueCount) {
                    values[(j + 1)] = input.readUTF();
                    j++;
                }
            }
            table.put(key, values);
        }
        // Closing here also closes the resource stream opened in the constructor.
        input.close();
    }

    public final String getString(String key, int index) {
        // An absent key gives a NullPointerException.
        return ((String[]) table.get(key))[index];
    }

    public final String[] getStrings(String key) {
        return (String[]) table.get(key);
    }
}
