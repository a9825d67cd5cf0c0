/*
 * Wraps a buffered stream over a private app file and reads big-endian values and modified UTF-8
 * strings from it, turning each I/O failure into a sentinel result instead of an exception.
 */
package d.a.a.a.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class BinaryFileReader {
    private DataInputStream stream;

    private BinaryFileReader() {
    }

    /**
     * Returns null when the file can't be opened; otherwise the caller must call close when done.
     */
    public static BinaryFileReader open(String fileName) {
        BinaryFileReader reader = new BinaryFileReader();
        try {
            reader.stream = new DataInputStream(new BufferedInputStream(
                    PMActivity.instance.openFileInput(fileName)));
            return reader;
        } catch (IOException e) {
            return null;
        }
    }

    public final void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
        }
    }

    public final String readString() {
        String str = null;
        try {
            str = this.stream.readUTF();
        } catch (IOException e) {
        }
        // Null on failure; readShort and readLong return -1 instead.
        return str;
    }

    public final short readShort() {
        short value = (short) -1;
        try {
            value = this.stream.readShort();
        } catch (IOException e) {
        }
        return value;
    }

    public final long readLong() {
        long value = -1L;
        try {
            value = this.stream.readLong();
        } catch (IOException e) {
        }
        return value;
    }
}
