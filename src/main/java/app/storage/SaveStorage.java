/*
 * Saves and loads one byte array in the app-private file named by fileName. save writes the whole
 * array through openFileOutput with mode 0, which replaces any existing content. load reads the
 * file back to end of stream. Failures are swallowed, and load then returns null.
 */
package app.storage;

import dk.torlatro.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage {
   private static String fileName = "PMDATA";

   public static void save(byte[] data) {
      String fname = fileName;

      try {
         FileOutputStream fos = PMActivity.instance.openFileOutput(fname, 0);
         fos.write(data);
         fos.close();
      } catch (IOException e) {
         String msg = "PMStorage: could not save file \"" + fname + "\" " + e.getMessage();
         ;
      }

   }

   public static byte[] load() {
      return readFile(fileName);
   }

   private static byte[] readFile(String filename) {
      try {
         FileInputStream fis = PMActivity.instance.openFileInput(filename);
         // Reads in 512-byte chunks into a growing buffer until read returns -1, then returns all
         // collected bytes.
         byte[] buf = new byte[512];
         ByteArrayOutputStream bos = new ByteArrayOutputStream(512);

         while(true) {
            int n = fis.read(buf);
            if (n < 0) {
               fis.close();
               return bos.toByteArray();
            }

            bos.write(buf, 0, n);
         }
      } catch (IOException e) {
         String msg = "PMStorage: could not load saved file \"" + filename + "\" " + e.getMessage();
         ;
         return null;
      }
   }
}
