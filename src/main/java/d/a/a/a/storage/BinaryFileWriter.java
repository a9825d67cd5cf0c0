package d.a.a.a.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Typed writer matching BinaryFileReader; write errors are silently dropped.
 */
public final class BinaryFileWriter {
    private DataOutputStream stream;

    private BinaryFileWriter(DataOutputStream stream) {
        this.stream = stream;
    }

    /**
     * Mode 0 replaces any existing file; returns null if it cannot be opened.
     */
    public static BinaryFileWriter open(String filename) {
        try {
            return new BinaryFileWriter(new DataOutputStream(new BufferedOutputStream(
                    PMActivity.instance.openFileOutput(filename, 0))));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Closing flushes the buffered stream, so data written without a close may never reach the
     * file.
     */
    public final void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
        }
    }

    public final void writeLong(long value) {
        try {
            this.stream.writeLong(value);
        } catch (IOException e) {
        }
    }

    public final void writeShort(short value) {
        try {
            this.stream.writeShort(value);
        } catch (IOException e) {
        }
    }

    public final void writeString(String str) {
        try {
            this.stream.writeUTF(str);
        } catch (IOException e) {
        }
    }
}
