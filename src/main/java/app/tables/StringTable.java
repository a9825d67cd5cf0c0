/*
 * Looks up strings by a packed id whose high 16 bits pick a page and low 16 bits an index within
 * it, loading one page at a time from a storage file. Only one page is cached in static state, and
 * a request for another page reopens the file and replaces it. reset sets the file key and drops
 * the cached page, so it must run before the first lookup.
 */
package app.tables;

import app.storage.BfcFileReader;

public final class StringTable {
    private static String[] strings;
    private static short key;
    private static int pageIndex = -1;

    public static String getString(int num) {
        // For example num 0x00020005 selects page 2 and index 5.
        int newPageIndex = (num >> 16);
        if (pageIndex != newPageIndex && newPageIndex != pageIndex) {
            // Verbose output is switched off only around openFile and restored afterwards.
            boolean bl = BfcFileReader.verbose;
            BfcFileReader.verbose = false;
            if (!BfcFileReader.openFile(key))
                strings = null;
            BfcFileReader.verbose = bl;
            // read String Type
            int stringType = BfcFileReader.readUnsignedByte();
            // read pageCount
            int pageCount = BfcFileReader.readUnsignedByte();
            if (newPageIndex < pageCount) {
                // skip to page data start
                BfcFileReader.skip(newPageIndex * 2);
                // With pageCount 3 and page 1: skip 2 bytes, read page 1's offset, then skip the
                // last 2-byte entry plus that offset to reach the page data.
                BfcFileReader.skip((pageCount - newPageIndex - 1) * 2 + BfcFileReader.readUnsignedShort3());
                // read string count
                int arrayOffset = BfcFileReader.readUnsignedShort3();
                // read string attributes (skip of 4)
                int[] stringLengths = new int[arrayOffset];
                strings = new String[arrayOffset];
                pageIndex = newPageIndex;
                // Each string has two shorts in the header, its length in characters and a second
                // value that is read and dropped.
                for (int i = 0; i < arrayOffset; i++) {
                    stringLengths[i] = BfcFileReader.readUnsignedShort3();
                    BfcFileReader.readUnsignedShort3();
                }
                for (int stringsIndex = 0; stringsIndex < arrayOffset; stringsIndex++) {
                    char[] stringAsciCodeArray = new char[stringLengths[stringsIndex]];
                    // Type 1 stores one byte per character; any other type stores two bytes per
                    // character.
                    if (stringType == 1) {
                        for (int charIndex = 0; charIndex < stringLengths[stringsIndex]; charIndex++) {
                            stringAsciCodeArray[charIndex] = (char) BfcFileReader.readUnsignedByte();
                        }
                    } else {
                        for (int charIndex = 0; charIndex < stringLengths[stringsIndex]; charIndex++) {
                            stringAsciCodeArray[charIndex] = (char) BfcFileReader.readUnsignedShort3();
                        }
                    }
                    String str = String.valueOf(stringAsciCodeArray);
                    strings[stringsIndex] = str;
                }
            }
        }
        // The low 16 bits index the cached page.
        return strings[(num & 65535)];
    }

    public static void reset() {
        strings = null;
        pageIndex = -1;
        key = (short) 133;
    }
}
