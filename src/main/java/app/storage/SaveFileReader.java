/*
 * Reads typed values from an app-private file through a buffered DataInputStream opened via
 * PMActivity. fname is the only way to get an instance and returns null if the file cannot be
 * opened. Each reader returns null or -1 on an IOException, so a stored -1 cannot be told apart
 * from a failed read.
 */
package app.storage;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SaveFileReader {
   private DataInputStream stream;

   private SaveFileReader() {
   }

   /**
    * Returns null rather than throwing when the file is missing or unreadable.
    */
   public static SaveFileReader fname(String name) {
      try {
         SaveFileReader reader = new SaveFileReader();
         reader.stream = new DataInputStream(new BufferedInputStream(
                 PMActivity.instance.openFileInput(name)));
         return reader;
      } catch (IOException e) {
         return null;
      }
   }

   public final void close() {
      try {
         this.stream.close();
      } catch (IOException e) {
         ;
      }
   }

   public final String mytext() {
      try {
         // Reads a string written in DataOutput's modified UTF-8 form with a two-byte length
         // prefix.
         return this.stream.readUTF();
      } catch (IOException e) {
         return null;
      }
   }

   public final short get_int16() {
      try {
         return this.stream.readShort();
      } catch (IOException e) {
         return -1;
      }
   }

   public final long get_long64() {
      try {
         return this.stream.readLong();
      } catch (IOException e) {
         return -1L;
      }
   }
}
