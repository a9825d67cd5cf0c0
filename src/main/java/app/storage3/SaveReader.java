/*
 * Reads save data back from an app-private file through a buffered DataInputStream. Values must be
 * read in the same order and types as SaveWriter wrote them. The read methods ignore IO errors and
 * return null for strings and -1 for numbers.
 */
package app.storage3;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SaveReader {

    private DataInputStream stream;

    private SaveReader() {
    }

    /**
     * Returns null when the file cannot be opened, for example before anything was saved.
     */
    public static SaveReader open(String fileName) {
        SaveReader reader = new SaveReader();
        try {
            reader.stream = new DataInputStream(new BufferedInputStream(PMActivity.instance.openFileInput(fileName)));
        } catch (IOException e) {
            reader = null;
        }
        return reader;
    }

    public final void close() {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Expects the 2-byte length prefix written by writeUTF.
     */
    public final String readString() {
        String result = null;
        try {
            result = stream.readUTF();
        } catch (IOException e) {
        }
        return result;
    }

    public final short readShort() {
        short result = -1;
        try {
            result = stream.readShort();
        } catch (IOException e) {
        }
        return result;
    }

    public final long readLong() {
        long result = -1;
        try {
            result = stream.readLong();
        } catch (IOException e) {
        }
        return result;
    }
}
