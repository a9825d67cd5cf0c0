/*
 * Reads numbered entries out of packed asset files through one shared, static cursor. init parses
 * an index of entry ids, flags, offsets, bank numbers and sizes. openFile finds an entry by id,
 * opens its bank file and seeks to the entry's offset. It then either leaves the stream positioned
 * there or loads the whole entry into memory. The read, skip and typed read methods consume the
 * open entry from whichever source openFile chose, so they must follow a successful openFile, and
 * only one entry is open at a time.
 */
package d.a.a.a.storage;

import d.a.a.a.graphics.Renderer;
import input.KeyInput;

import dk.torlatro.android.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AssetArchive {
   /**
    * Byte size of the entry that openFile last selected; loadFile, cacheFile and readShortArray
    * size their buffers and reads from it.
    */
   private static int entrySize;
   /**
    * True while reads come from cache[currentIndex] at cacheOffset rather than from the stream.
    */
   private static boolean cached;
   /**
    * One array per index entry, filled on first open unless the entry's flag is negative; entries
    * whose data lies at the same place share one array.
    */
   private static byte[][] cache;
   private static short[] ids;
   private static byte[] flags;
   private static int[] offsets;
   private static byte[] banks;
   private static int[] sizes;

   private static int count;
   private static DataInputStream reader = null;
   public static boolean traceEnabled = false;
   /**
    * Byte offset reached in the open bank stream, advanced by each stream-mode read and skip.
    */
   private static int position = -1;
   private static int currentIndex = -1;
   private static int cacheOffset = 0;
   /**
    * The CCITT CRC-16 polynomial x^16 + x^12 + x^5 + 1.
    */
   private static int crcPolynomial = 0x1021;
   private static int[] crcTable = new int[256];

   public static void init() {
      position = 0;

      // CRC-16 lookup table for the polynomial above
      for(int i = 0; i < 256; ++i) {
         // Each table entry is the CRC of the single byte i fed in at the high end; for i = 1 only
         // the last bit step fires, so crcTable[1] ends as 0x1021.
         int value = i << 8;
         int crc = 0;

         for(int bit = 0; bit < 8; ++bit) {
            int shifted = ((crc ^ value) & 0x8000) != 0 ? crc << 1 ^ crcPolynomial : crc << 1;
            value <<= 1;
            // Masking keeps the CRC within 16 bits after each left shift.
            crc = shifted & 0xFFFF;
         }

         crcTable[i] = crc;
      }

      try {
         reader = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset("head_qhd.bfc"), 8192));
         // Header layout: an unsigned 16-bit entry count, then 10 bytes per entry (2 id, 1 flag, 3
         // offset, 1 bank, 3 size).
         count = reader.readUnsignedShort();
         ids = new short[count];
         flags = new byte[count];
         offsets = new int[count];
         banks = new byte[count];
         sizes = new int[count];

         for(int i = 0; i < count; ++i) {
            ids[i] = (short)reader.readUnsignedShort();
            flags[i] = reader.readByte();
            // Offsets and sizes are 24-bit big-endian, e.g. bytes 01 02 03 give 0x010203 = 66051.
            offsets[i] = (reader.readUnsignedByte() << 16) + (reader.readUnsignedByte() << 8) + reader.readUnsignedByte();
            banks[i] = (byte)reader.readUnsignedByte();
            // entrySize is left holding the last entry's size; openFile sets it again for each
            // entry it selects.
            sizes[i] = entrySize = (reader.readUnsignedByte() << 16) + (reader.readUnsignedByte() << 8) + reader.readUnsignedByte();
         }
      } catch (Exception e) {
         // On failure the message is only built; init carries on and sizes the cache by whatever
         // count was read.
         String message = "PMFile.initBFC failed: " + e.getClass().getName() + " " + e;
      }

      cache = new byte[count][];
      // Nothing is cached yet, so reads go to the stream until an entry is loaded.
      cached = false;
   }

   /**
    * InputStream.skip may skip fewer bytes than asked, so the loop repeats until the count is used
    * up or an exception ends it.
    */
   public static void skip(int numBytes) {
      if(!cached) {
         position += numBytes;

         while(numBytes > 0) {
            try {
               numBytes = (int)((long)numBytes - reader.skip((long)numBytes));
            } catch (Exception e) {
               String message = "PMFile.skip failed: " + e.getClass().getName() + " " + e.getMessage();
               break;
            }
         }

      } else {
         // In cached mode, skipping only moves the read offset inside the cached array.
         cacheOffset += numBytes;
      }
   }

   /**
    * Returns a new array holding the whole entry, or null when no entry has that id or its bank
    * could not be opened.
    */
   public static byte[] loadFile(short fileId) {
      if(!openFile(fileId)) {
         return null;
      } else {
         var data = new byte[entrySize];
         read(data, 0, entrySize);
         return data;
      }
   }

   /**
    * Fills buffer from offset for length bytes and returns buffer, or null if the stream throws;
    * stream reads loop because one read call may return fewer bytes than asked.
    */
   public static byte[] read(byte[] buffer, int offset, int length) {
      if(!cached) {
         position += length;

         while(length > 0) {
            try {
               var bytesRead = reader.read(buffer, offset, length);
               length -= bytesRead;
               offset += bytesRead;
            } catch (Exception e) {
               String message = "PMFile.read failed: " + e.getClass().getName() + " " + e.getMessage();
               return null;
            }
         }

         return buffer;
      } else {
         // System.arraycopy throws if length runs past the end of the cached array.
         System.arraycopy(cache[currentIndex], cacheOffset, buffer, offset, length);
         cacheOffset += length;
         return buffer;
      }
   }

   /**
    * Big-endian: bytes 12 34 give 0x1234 = 4660; a stream failure returns -1, which no unsigned
    * short can equal.
    */
   public static int readUnsignedShort() {
      if(cached) {
         var result = (cache[currentIndex][cacheOffset] & 0xFF) << 8 | cache[currentIndex][cacheOffset + 1] & 0xFF;
         cacheOffset += 2;
         return result;
      } else {
         position += 2;
         try {
            return reader.readUnsignedShort();
         } catch (Exception e) {
            String message = "PMFile.readUnsignedShort failed: " + e.getClass().getName() + " " + e.getMessage();
            return -1;
         }
      }
   }

   /**
    * Reads entrySize bytes from the current stream position into cache[index] and switches reads
    * to that array from its start; openFile must already have moved the stream to the entry's
    * offset.
    */
   private static void cacheFile(int index) {
      try {
         currentIndex = index;
         cached = true;
         cacheOffset = 0;
         cache[index] = new byte[entrySize];
         var remaining = entrySize;
         var offset = 0;

         while(remaining > 0) {
            var bytesRead = reader.read(cache[index], offset, remaining);
            remaining -= bytesRead;
            offset += bytesRead;
         }

         // entries that point at the same data share the cached bytes
         for(var j = 0; j < count; ++j) {
            // Matching needs both the same offset and the same bank, since each offset counts from
            // the start of its own bank file.
            if(j != index && offsets[j] == offsets[index] && banks[j] == banks[index]) {
               cache[j] = cache[index];
            }
         }

         // position follows the stream, which is now entrySize bytes past the entry start.
         position += entrySize;
      } catch (Exception e) {
         String message = "PMFile.cacheFile failed: " + e.getClass().getName() + " " + e + " file id: " + index;
      }
   }

   /**
    * Returns entrySize / 2 big-endian shorts, so an odd trailing byte is dropped (size 7 gives 3
    * shorts); if a read throws, the rest of the array stays zero.
    */
   public static short[] readShortArray(short fileId) {
      if(!openFile(fileId)) {
         return null;
      } else {
         short[] shortArray = new short[entrySize / 2];

         try {
            if(cached) {
               // The view starts at cacheOffset, which is 0 right after openFile, so the whole
               // entry is decoded.
               DataInputStream ds = new DataInputStream(new ByteArrayInputStream(cache[currentIndex], cacheOffset, entrySize));

               for(int index = 0; index < shortArray.length; ++index) {
                  shortArray[index] = ds.readShort();
               }

               cacheOffset += entrySize;
               ds.close();
            } else {
               for(int i = 0; i < shortArray.length; ++i) {
                  shortArray[i] = reader.readShort();
               }
            }
         } catch (Exception e) {
            String message = "PMFile.fileToShortArray failed: " + e.getClass().getName() + " " + e.getMessage();
         }

         return shortArray;
      }
   }

   public static short readShort() {
      if(cached) {
         // The high byte is not masked, so its sign carries: bytes FF FE give -2.
         short result = (short)(cache[currentIndex][cacheOffset] << 8 | cache[currentIndex][cacheOffset + 1] & 0xFF);
         cacheOffset += 2;
         return result;
      } else {
         position += 2;

         try {
            return reader.readShort();
         } catch (Exception e) {
            String message = "PMFile.readShort failed: " + e.getClass().getName() + " " + e.getMessage();
            return -1;
         }
      }
   }

   /**
    * Selects the first entry whose id matches and reports whether it is ready to read; the cursor
    * is reset first, so any previously open entry is left behind.
    */
   public static boolean openFile(short id) {
      if(traceEnabled) {
         // With tracing on, each open paints the whole screen one colour and clears pending keys.
         Renderer.setColor(0x140540);
         Renderer.fillScreen();
         KeyInput.resetKeys();
      }

      var index = -1;

      for(var i = 0; i < count; ++i) {
         if(ids[i] == id) {
            index = i;
            break;
         }
      }

      currentIndex = index;
      cacheOffset = 0;
      cached = false;
      // An entry already in memory needs no stream, so reads start at offset 0 of its cached
      // array.
      if(index >= 0 && cache[index] != null) {
         entrySize = sizes[index];
         cached = true;
         return true;
      } else if(index == -1) {
         return false;
      } else {
         entrySize = sizes[index];

         try {
            if(reader != null) {
               try {
                  reader.close();
                  currentIndex = -1;
               } catch (Exception closeError) {
                  String message = "PMFile.forceClose failed: " + closeError.getClass().getName() + " " + closeError.getMessage();
               }

               reader = null;
            }

            // Bank files are named by the bank number, e.g. bank 3 opens "3.bfc"; the fresh stream
            // starts at byte 0, so skipping the offset lands on the entry.
            reader = new DataInputStream(new BufferedInputStream(PMActivity.instance.openReadAsset(banks[index] + ".bfc"), 8192));
            skip(offsets[index]);
            // skip added the offset to the old position, so position is set outright to the entry
            // start.
            position = offsets[index];
            // A negative flag byte (high bit set) keeps the entry in stream mode, read straight
            // from the bank file; any other flag loads the whole entry into memory first.
            if(flags[index] < 0) {
               return true;
            } else if(cache[index] != null) {
               return true;
            } else {
               cacheFile(index);
               return true;
            }
         } catch (Exception e) {
            String message = "PMFile.openFile failed: " + e.getClass().getName() + " " + e.getMessage();
            return false;
         }
      }
   }

   public static int readUnsignedByte() {
      if(cached) {
         var result = cache[currentIndex][cacheOffset] & 0xFF;
         ++cacheOffset;
         return result;
      } else {
         ++position;

         try {
            return reader.readUnsignedByte();
         } catch (Exception e) {
            String message = "PMFile.readUnsignedByte failed: " + e.getClass().getName() + " " + e.getMessage();
            return -1;
         }
      }
   }

   public static short swapBytes(short value) {
      // Exchanges the two bytes, e.g. 0x1234 becomes 0x3412.
      return (short)(((value & 0xFF) << 8) + ((value & 0xFF00) >>> 8));
   }

   public static byte readByte() {
      if(cached) {
         byte result = cache[currentIndex][cacheOffset];
         ++cacheOffset;
         return result;
      } else {
         ++position;

         try {
            return reader.readByte();
         } catch (Exception e) {
            String message = "PMFile.readByte failed: " + e.getClass().getName() + " " + e.getMessage();
            return -1;
         }
      }
   }

   public static int readInt() {
      if(cached) {
         // Big-endian 32-bit: bytes 00 00 01 00 give 256.
         var result = (cache[currentIndex][cacheOffset] & 0xFF) << 24 | (cache[currentIndex][cacheOffset + 1] & 0xFF) << 16
                 | (cache[currentIndex][cacheOffset + 2] & 0xFF) << 8 | cache[currentIndex][cacheOffset + 3] & 0xFF;
         cacheOffset += 4;
         return result;
      } else {
         position += 4;

         try {
            return reader.readInt();
         } catch (Exception e) {
            String message = "PMFile.readInt failed: " + e.getClass().getName() + " " + e.getMessage();
            return -1;
         }
      }
   }
}
