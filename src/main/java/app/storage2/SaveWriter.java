package app.storage2;

import dk.torlatro.android.PMActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writer counterpart to SaveReader. Opens a file for writing
 * in private app storage and appends typed binary values.
 *
 * The stream is not null-checked on writes: if the file could
 * not be opened, open() returns null and no instance exists.
 */
public final class SaveWriter {

    private DataOutputStream stream;

    private SaveWriter(DataOutputStream stream) {
        this.stream = stream;
    }

    /**
     * Opens a file for writing. Returns null if the file
     * cannot be created.
     */
    public static SaveWriter open(String filename) {
        // Stays null if openFileOutput throws, which is the documented null return.
        SaveWriter writer = null;
        try {
            // MODE_PRIVATE truncates any existing file, so opening discards the previous contents
            // before anything is written.
            FileOutputStream fos = PMActivity.instance.openFileOutput(filename, PMActivity.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos));
            writer = new SaveWriter(dos);
        } catch (IOException e) {
            // File could not be created - return null below
        }
        return writer;
    }

    /** Closes the underlying stream. */
    public final void close() {
        try {
            // Writes are buffered; close() flushes them, so values reach the file only if close is
            // called.
            stream.close();
        } catch (IOException e) {
            // Ignore close failures
        }
    }

    /** Writes a 64-bit long value. */
    public final void writeLong(long value) {
        try {
            // A failed write leaves the file short with no signal; the reader will then see -1 or
            // null at that point.
            stream.writeLong(value);
        } catch (IOException e) {
            // Write errors are silently suppressed
        }
    }

    /** Writes a 16-bit signed short value. */
    public final void writeShort(short value) {
        try {
            stream.writeShort(value);
        } catch (IOException e) {
            // Write errors are silently suppressed
        }
    }

    /** Writes a UTF-encoded string. */
    public final void writeString(String str) {
        try {
            // writeUTF throws for strings whose encoded form exceeds 65535 bytes; that error is
            // swallowed here too.
            stream.writeUTF(str);
        } catch (IOException e) {
            // Write errors are silently suppressed
        }
    }
}
