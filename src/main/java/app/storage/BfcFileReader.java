/*
 * Reads resources packed into .bfc asset files through one shared static cursor. initialize reads
 * an index from head_largewide.bfc with an id, a flag byte, a 24-bit offset, a group byte and a
 * 24-bit size for each entry. openFile finds an id and opens the asset named by the group number.
 * It then skips to the entry's offset and, if the flag byte is non-negative, loads the whole entry
 * into a per-index cache so later opens are served from memory. Every read method consumes from
 * the cache at cachePos when cached is set, else from the stream, so openFile must come first and
 * each call replaces the previous cursor. Exceptions are caught rather than thrown, and several
 * methods then report null, false or -1.
 */
package app.storage;

import app.graphics2.GraphicsBridge;
import app.input2.KeyState;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BfcFileReader {
   /**
    * Holds the index stream during initialize, then whichever group file openFile last opened.
    */
   private static DataInputStream input = null;
   /**
    * Entry count from the index header; it sizes every parallel array below and the cache.
    */
   private static int bfcids;
   /**
    * ids, flags, offsets, groups and sizes are parallel arrays indexed by entry position in the
    * index.
    */
   private static short[] ids;
   private static byte[] flags;
   private static int[] offsets;
   private static byte[] groups;
   private static int[] sizes;
   /**
    * Byte length of the open entry; readShortArray, loadFile and cacheFile size their reads from
    * it.
    */
   private static int currentLength;
   public static boolean verbose = false;
   /**
    * Absolute byte position in the current group stream, advanced by stream reads but not by
    * cached reads.
    */
   private static int position = -1;
   private static int currentIndex = -1;
   private static int cachePos = 0;
   private static boolean cached;
   /**
    * Per-entry cached bytes; entries sharing an offset and group point at the same array.
    */
   private static byte[][] cache;
   private static int crcPoly = 4129;
   private static int[] crcTable = new int[256];

   public static void initialize() {
      position = 0;

      // CRC-16 lookup table for polynomial 0x1021
      int i;
      // For each byte value, shifts it into the high byte and runs eight MSB-first CRC steps. For
      // example, tmp 1 starts i at 0x100, stays zero until j = 7 when bit 15 is set, and yields 0
      // ^ 4129 = 4129.
      for(int tmp = 0; tmp < 256; ++tmp) {
         i = tmp << 8;
         int tmp1 = 0;

         for(int j = 0; j < 8; ++j) {
            if (((tmp1 ^ i) & 32768) != 0) {
               tmp1 = tmp1 << 1 ^ crcPoly;
            } else {
               tmp1 <<= 1;
            }

            i <<= 1;
            // Masking keeps the register at 16 bits after each left shift.
            tmp1 &= 65535;
         }

         crcTable[tmp] = tmp1;
      }

      try {
         input = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_largewide.bfc"),
                 8192));
         // The header is a big-endian unsigned count, followed by 11 bytes per entry.
         bfcids = input.readUnsignedShort();
         ids = new short[bfcids];
         flags = new byte[bfcids];
         offsets = new int[bfcids];
         groups = new byte[bfcids];
         sizes = new int[bfcids];

         for(i = 0; i < bfcids; ++i) {
            ids[i] = (short)input.readUnsignedShort();
            flags[i] = input.readByte();
            // Assembles a 24-bit big-endian value; bytes 0x01 0x02 0x03 give 66051.
            offsets[i] = input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8 | input.readUnsignedByte();
            groups[i] = (byte)input.readUnsignedByte();
            // Also leaves currentLength holding the last entry's size until an entry is opened.
            sizes[i] = currentLength = input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8 | input.readUnsignedByte();
         }
      } catch (Exception e) {
         String msg = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
         ;
      }

      // Allocated after the try, so if reading failed before the count was set, bfcids is 0, the
      // cache is empty and openFile finds no id.
      cache = new byte[bfcids][];
      cached = false;
   }

   public static void skip(int bytes) {
      if (!cached) {
         // position is advanced by the full request up front, since InputStream.skip may skip
         // fewer bytes and the loop repeats until all are consumed.
         position += bytes;

         while(bytes > 0) {
            try {
               bytes = (int)((long)bytes - input.skip((long)bytes));
            } catch (Exception e) {
               String msg = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
               ;
               break;
            }
         }
      } else {
         cachePos += bytes;
      }

   }

   /**
    * Returns null when the id is absent or the group file cannot be opened; otherwise returns a
    * fresh array holding the whole entry.
    */
   public static byte[] loadFile(short fileid) {
      if (!openFile(fileid)) {
         return null;
      } else {
         byte[] data = new byte[currentLength];
         readBytes(data, 0, currentLength);
         return data;
      }
   }

   public static byte[] readBytes(byte[] data, int offset, int length) {
      if (!cached) {
         position += length;

         // Loops because a single read may return fewer bytes than asked. It returns the caller's
         // array, or null if a read throws.
         while(length > 0) {
            try {
               int read = input.read(data, offset, length);
               length -= read;
               offset += read;
            } catch (Exception e) {
               String msg = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
               ;
               return null;
            }
         }
      } else {
         // In cached mode this copies straight out of the entry's buffer with no stream access.
         System.arraycopy(cache[currentIndex], cachePos, data, offset, length);
         cachePos += length;
      }

      return data;
   }

   public static int readUnsignedShort3() {
      int result;
      if (cached) {
         // Big-endian unsigned combine; bytes 0x12 0x34 give 4660. -1 signals failure since valid
         // results are 0 to 65535.
         result = (cache[currentIndex][cachePos] & 255) << 8 | cache[currentIndex][cachePos + 1] & 255;
         cachePos += 2;
      } else {
         position += 2;

         try {
            result = input.readUnsignedShort();
         } catch (Exception e) {
            String msg = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
            result = -1;
         }
      }

      return result;
   }

   /**
    * Reads currentLength bytes from the stream's current position, which is the entry start after
    * openFile's skip. It switches the reader into cached mode at cachePos 0.
    */
   private static void cacheFile(int fileIndex) {
      try {
         currentIndex = fileIndex;
         cached = true;
         cachePos = 0;
         cache[fileIndex] = new byte[currentLength];
         int length = currentLength;
         int offset = 0;

         while(length > 0) {
            int read = input.read(cache[fileIndex], offset, length);
            length -= read;
            offset += read;
         }

         // Shares the buffer with any other entry at the same offset in the same group, so opening
         // those ids later hits the cache without another read.
         for(int i = 0; i < bfcids; ++i) {
            if (i != fileIndex) {
               if (offsets[i] == offsets[fileIndex] & groups[i] == groups[fileIndex]) {
                  cache[i] = cache[fileIndex];
               }
            }
         }

         position += currentLength;
      } catch (Exception e) {
         String msg = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + fileIndex;
         ;
      }

   }

   public static short[] readShortArray(short id) {
      short[] result;
      if (!openFile(id)) {
         result = null;
      } else {
         // Two bytes per short, so an odd trailing byte is dropped; a size of 7 gives 3 shorts.
         result = new short[currentLength / 2];

         try {
            int i;
            DataInputStream din;
            if (cached) {
               // Wraps the cached buffer from cachePos so the same big-endian decoding as the
               // stream path applies.
               din = new DataInputStream(new ByteArrayInputStream(cache[currentIndex], cachePos, currentLength));

               for(i = 0; i < result.length; ++i) {
                  result[i] = din.readShort();
               }

               cachePos += currentLength;
               din.close();
            } else {
               for(i = 0; i < result.length; ++i) {
                  result[i] = input.readShort();
               }
            }
         } catch (Exception e) {
            String msg = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
         }
      }

      return result;
   }

   public static short readShort() {
      short result;
      if (cached) {
         // The first byte is not masked, so its sign extends into the result; bytes 0xFF 0xFE give
         // -256 | 254 = -2.
         result = (short)(cache[currentIndex][cachePos] << 8 | cache[currentIndex][cachePos + 1] & 255);
         cachePos += 2;
      } else {
         position += 2;

         try {
            result = input.readShort();
         } catch (Exception e) {
            String msg = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
            result = -1;
         }
      }

      return result;
   }

   public static boolean openFile(short fileId) {
      // With verbose set, each open fills the screen with a colour and resets key state.
      if (verbose) {
         GraphicsBridge.setColor(1312064);
         GraphicsBridge.fillScreen();
         KeyState.reset();
      }

      int fileIndex = -1;

      // Linear search; the first matching id wins.
      for(int i = 0; i < bfcids; ++i) {
         if (ids[i] == fileId) {
            fileIndex = i;
            break;
         }
      }

      // Cursor state is reset before branching, so an unknown id leaves cached false and
      // currentIndex -1.
      currentIndex = fileIndex;
      cachePos = 0;
      cached = false;
      // A cached entry needs no stream, so the current stream stays open untouched.
      if (fileIndex >= 0 && cache[fileIndex] != null) {
         currentLength = sizes[fileIndex];
         cached = true;
         return true;
      } else if (fileIndex == -1) {
         return false;
      } else {
         currentLength = sizes[fileIndex];

         try {
            // Closes the previous stream, including the index stream left open by initialize,
            // before opening the entry's group file.
            if (input != null) {
               try {
                  input.close();
                  currentIndex = -1;
               } catch (Exception e) {
                  String msg = "PMFile.forceClose failed: " + e.getClass().getName() + " " + e.getMessage();
                  ;
               }

               input = null;
            }

            // The asset name is the signed group byte followed by ".bfc", so group 3 opens
            // "3.bfc".
            input = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset((
                    groups[fileIndex]) + ".bfc"), 8192));
            // skip also adds to the old position, so the next line sets position to the offset,
            // the true position in the fresh stream.
            skip(offsets[fileIndex]);
            position = offsets[fileIndex];
            // A non-negative flag byte (top bit clear) makes the entry load into memory now.
            // Entries with negative flags are read directly from the stream.
            if (flags[fileIndex] >= 0 && cache[fileIndex] == null) {
               cacheFile(fileIndex);
            }

            return true;
         } catch (Exception e) {
            String msg = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
            return false;
         }
      }
   }

   public static int readUnsignedByte() {
      int result;
      if (cached) {
         result = cache[currentIndex][cachePos] & 255;
         ++cachePos;
      } else {
         ++position;

         try {
            result = input.readUnsignedByte();
         } catch (Exception e) {
            String msg = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
            result = -1;
         }
      }

      return result;
   }

   public static short swapBytes(short v) {
      // Swaps the two bytes of a short; 0x1234 becomes 0x3412.
      return (short)((v & 255) << 8 | (65280 & v) >>> 8);
   }

   public static byte readByte() {
      byte result;
      if (cached) {
         result = cache[currentIndex][cachePos];
         ++cachePos;
      } else {
         ++position;

         try {
            result = input.readByte();
         } catch (Exception e) {
            String msg = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
            result = -1;
         }
      }

      return result;
   }

   public static int readInt() {
      int result;
      if (cached) {
         // Big-endian 32-bit combine matching DataInputStream.readInt, so cached and streamed
         // reads agree.
         result = (cache[currentIndex][cachePos] & 255) << 24
                 | (cache[currentIndex][cachePos + 1] & 255) << 16
                 | (cache[currentIndex][cachePos + 2] & 255) << 8
                 | cache[currentIndex][cachePos + 3] & 255;
         cachePos += 4;
      } else {
         position += 4;

         try {
            result = input.readInt();
         } catch (Exception e) {
            String msg = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
            ;
            result = -1;
         }
      }

      return result;
   }
}
