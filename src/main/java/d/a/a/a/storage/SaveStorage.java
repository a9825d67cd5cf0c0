/*
 * Keeps the game's save data as one private app file, written whole by save and read back whole by
 * load.
 */
package d.a.a.a.storage;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage {
    private static String fileName = "PMDATA";

    /**
     * Mode 0 is MODE_PRIVATE, so each save replaces the previous file; on an IOException only a
     * message is built.
     */
    public static void save(byte[] serializedData) {
        String filename = fileName;

        try {
            FileOutputStream stream = PMActivity.instance.openFileOutput(filename, 0);
            stream.write(serializedData);
            stream.close();
        } catch (IOException exception) {
            String message = "PMStorage: could not save file \"" + filename + "\" " + exception.getMessage();
        }
    }

    public static byte[] load() {
        return readFile(fileName);
    }

    /**
     * Copies the file in 512-byte chunks until read returns -1. A missing file throws
     * FileNotFoundException, an IOException, so load returns null, while an empty file gives an
     * empty array.
     */
    private static byte[] readFile(String filename) {
        try {
            FileInputStream stream = PMActivity.instance.openFileInput(filename);
            byte[] buffer = new byte[512];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);

            while (true) {
                int bytesRead = stream.read(buffer);
                if (bytesRead < 0) {
                    stream.close();
                    return outputStream.toByteArray();
                }

                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException exception) {
            String message = "PMStorage: could not load saved file \"" + filename + "\" " + exception.getMessage();
            return null;
        }
    }
}
