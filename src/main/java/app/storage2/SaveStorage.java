package app.storage2;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Raw byte storage for save data.
 *
 * Wraps PMActivity.openFileOutput / openFileInput in a simple
 * save(byte[]) / load() interface. All data goes to a single
 * file, "PMDATA", in the app's private internal storage.
 */
public final class SaveStorage {

    /**
     * Every save overwrites this one file; there is a single save slot.
     */
    private static String fileName = "PMDATA";

    /**
     * Writes raw byte data to the save file.
     */
    public static void save(byte[] data) {
        String name = fileName;
        try {
            // MODE_PRIVATE replaces the old file, so a failed write partway leaves a truncated
            // save rather than the previous one.
            FileOutputStream fos = PMActivity.instance.openFileOutput(name, PMActivity.MODE_PRIVATE);
            fos.write(data);
            // Skipped when write throws, so the stream is left open on failure.
            fos.close();
        } catch (IOException e) {
            // Write failed -- the error is ignored
            String msg = "PMStorage: could not save file \"" + name + "\" " + e.getMessage();
        }
    }

    /**
     * Reads the save file and returns its contents as a byte array.
     * Returns null if the file does not exist or cannot be read.
     */
    public static byte[] load() {
        return loadFile(fileName);
    }

    private static byte[] loadFile(String name) {
        byte[] buffer = null;
        try {
            FileInputStream fis = PMActivity.instance.openFileInput(name);
            // Reads in 512-byte chunks because the file's size is not known in advance; the output
            // grows as needed.
            byte[] tempBuffer = new byte[512];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            while (true) {
                int bytesRead = fis.read(tempBuffer);
                // Only a negative count means end of file; a read of 0 bytes just loops again.
                if (bytesRead < 0) {
                    break;
                }
                baos.write(tempBuffer, 0, bytesRead);
            }
            fis.close();
            // An empty file yields a zero-length array, not null; null means the open or a read
            // failed.
            buffer = baos.toByteArray();
        } catch (IOException e) {
            // File does not exist or could not be read
            String msg = "PMStorage: could not load saved file \"" + name + "\" " + e.getMessage();
        }
        return buffer;
    }
}
