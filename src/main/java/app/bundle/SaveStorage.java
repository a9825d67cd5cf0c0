/*
 * Saves one byte array to the app's private file "PMDATA" and reads it back whole. load returns
 * null if the file is missing or can't be read.
 */
package app.bundle;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage {
    private static String fileName = "PMDATA";

    public static void save(byte[] data) {
        String name = fileName;
        try {
            // Mode 0 is Context.MODE_PRIVATE, so each save replaces the file's earlier contents.
            FileOutputStream output = PMActivity.instance.openFileOutput(name, 0);
            output.write(data);
            output.close();
        } catch (IOException exception) {
            String message = "PMStorage: could not save file \"" + name + "\" " + exception.getMessage();
        }
    }

    public static byte[] load() {
        return readFile(fileName);
    }

    private static byte[] readFile(String name) {
        try {
            FileInputStream iStream = PMActivity.instance.openFileInput(name);
            byte[] buffer = new byte[512];
            ByteArrayOutputStream bOStream = new ByteArrayOutputStream(512);

            // Copies the file in 512-byte chunks until read returns -1, so files of any size are
            // read in full.
            while (true) {
                int size = iStream.read(buffer);
                if (size < 0) {
                    iStream.close();
                    return bOStream.toByteArray();
                }
                bOStream.write(buffer, 0, size);
            }
        } catch (IOException exception) {
            String s = "PMStorage: could not load saved file \"" + name + "\" " + exception.getMessage();
            return null;
        }
    }

}
