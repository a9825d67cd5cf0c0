/*
 * Writes save data to an app-private file through a buffered DataOutputStream, matching the reads
 * in SaveReader. MODE_PRIVATE replaces any existing file. close must be called, or buffered bytes
 * may never reach the file.
 */
package app.storage3;

import android.content.Context;

import dk.torlatro.android.PMActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveWriter {

    private DataOutputStream stream;

    private SaveWriter(DataOutputStream stream) {
        this.stream = stream;
    }

    /**
     * Returns null when the file cannot be created.
     */
    public static SaveWriter open(String fileName) {
        SaveWriter writer = null;
        try {
            DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(PMActivity.instance.openFileOutput(fileName, Context.MODE_PRIVATE)));
            writer = new SaveWriter(outputStream);
        } catch (IOException e) {
        }
        return writer;
    }

    public final void close() {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    public final void writeLong(long value) {
        try {
            stream.writeLong(value);
        } catch (IOException e) {
        }
    }

    public final void writeShort(short value) {
        try {
            stream.writeShort(value);
        } catch (IOException e) {
        }
    }

    /**
     * writeUTF stores a 2-byte length and then modified UTF-8. An encoding longer than 65535 bytes
     * throws an IOException, which is ignored here.
     */
    public final void writeString(String value) {
        try {
            stream.writeUTF(value);
        } catch (IOException e) {
        }
    }
}
