/*
 * Holds two byte-wide bit sets: a change to a bit in flags triggers DataWriter.saveGameData(),
 * while extraFlags changes stay in memory.
 */
package a.a.a.b.flags;

import app.bundle.DataWriter;

public final class Flags {

    public static byte flags;
    public static byte extraFlags;

    /**
     * Saves only when the state actually changes; bits above the low eight are lost in the byte
     * cast.
     */
    public static void setFlag(int flag, boolean enable) {
        boolean flagState = false;
        if ((flags & flag) > 0) {
            flagState = true;
        }
        if (enable != flagState) {
            if (enable) {
                flags = (byte) (flags | flag);
            } else {
                flags = (byte) (flags & ~flag);
            }
            DataWriter.saveGameData();
        }
    }

    public static boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    public static void setExtraFlag(int flag, boolean enable) {
        if (enable) {
            extraFlags = (byte) (extraFlags | flag);
        } else {
            extraFlags = (byte) (extraFlags & ~flag);
        }
    }

    public static boolean hasExtraFlag(int flag) {
        if ((extraFlags & flag) != 0) {
            return true;
        }
        return false;
    }
}
