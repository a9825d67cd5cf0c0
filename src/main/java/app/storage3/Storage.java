/*
 * Saves and loads one byte blob under the fixed name in fileName, in app-private storage. Each
 * save replaces the whole file. load returns every byte in the file, or null when it cannot be
 * read.
 */
package app.storage3;

import android.content.Context;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Storage {

    private static String fileName = "PMDATA";

    public static void save(byte[] data) {
        String mfileName = fileName;
        try {
            FileOutputStream fos = PMActivity.instance.openFileOutput(mfileName, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            String msg = "PMStorage: could not save file \"" + mfileName + "\" " + e.getMessage();
        }
    }

    public static byte[] load() {
        return loadFile(fileName);
    }

    private static byte[] loadFile(String inputFile) {
        try {
            FileInputStream fis = PMActivity.instance.openFileInput(inputFile);
            byte[] buffer = new byte[512];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);

            // Copies in 512-byte chunks until read returns -1. For example, 1300 bytes arrive as
            // 512, 512 and 276.
            for (int read = fis.read(buffer); read >= 0; read = fis.read(buffer)) {
                bytes.write(buffer, 0, read);
            }

            fis.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            String msg = "PMStorage: could not load saved file \"" + inputFile + "\" " + e.getMessage();
            // Null covers both a missing file and a read error.
            return null;
        }
    }
}
