package app.storage2;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sequential binary reader for files in the app's private storage.
 * Wraps a file input stream from PMActivity and reads typed values
 * one at a time.
 *
 * Each read method returns a sentinel value (-1 or null) on I/O
 * error rather than throwing.
 */
public final class SaveReader {

    private DataInputStream stream;

    private SaveReader() {
    }

    /**
     * Opens a file for reading. Returns null if the file
     * does not exist or cannot be opened.
     */
    public static SaveReader open(String filename) {
        // The instance is built before the open attempt, so a failed open discards it and never
        // hands out a reader with a null stream.
        SaveReader reader = new SaveReader();
        try {
            FileInputStream fis = PMActivity.instance.openFileInput(filename);
            reader.stream = new DataInputStream(new BufferedInputStream(fis));
        } catch (IOException e) {
            return null;
        }
        return reader;
    }

    /** Closes the underlying stream. */
    public final void close() {
        try {
            stream.close();
        } catch (IOException e) {
            // Ignore close failures
        }
    }

    /** Reads a UTF-encoded string. Returns null on failure. */
    public final String readString() {
        String str = null;
        try {
            // Expects the two-byte length prefix written by DataOutputStream.writeUTF; end of file
            // also yields null.
            str = stream.readUTF();
        } catch (IOException e) {
            // Suppress read errors
        }
        return str;
    }

    /** Reads a 16-bit signed short. Returns -1 on failure. */
    public final short readShort() {
        // A stored -1 cannot be told apart from a failed read, so callers must not rely on -1 as a
        // valid value.
        short value = -1;
        try {
            value = stream.readShort();
        } catch (IOException e) {
            // Suppress read errors
        }
        return value;
    }

    /** Reads a 64-bit long. Returns -1 on failure. */
    public final long readLong() {
        // As with readShort, a stored -1L is indistinguishable from end of file or an I/O error.
        long value = -1L;
        try {
            value = stream.readLong();
        } catch (IOException e) {
            // Suppress read errors
        }
        return value;
    }
}
