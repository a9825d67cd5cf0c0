/*
 * Holds two bytes of bit flags; setFlag writes and calls BinaryFileWriter.saveState only when a
 * flag actually changes, while extra flags change without saving.
 */
package game.progress;

import d.a.a.a.storage.BinaryFileWriter;

public final class FlagBits {
    public static byte flags;
    public static byte extraFlags;

    public static void setFlag(int value, boolean enabled) {
        // Any set bit of value counts as enabled, so a multi-bit value that is partly set is left
        // untouched when enabling.
        if (enabled != (flags & value) > 0) {
            if (enabled) {
                flags |= value;
            } else {
                flags &= (byte) (~value);
            }
            BinaryFileWriter.saveState();
        }
    }

    public static boolean isFlagSet(int i) {
        return (flags & i) != 0;
    }

    public static void setExtraFlag(int i, boolean extraFlag) {
        if (extraFlag) {
            FlagBits.extraFlags |= i;
        } else {
            FlagBits.extraFlags &= ~i;
        }
    }

    public static boolean isExtraFlagSet(int i) {
        return (FlagBits.extraFlags & i) != 0;
    }
}
