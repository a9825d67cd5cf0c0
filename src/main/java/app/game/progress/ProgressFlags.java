/*
 * Holds two bytes of bit flags, a saved set that is persisted on every change and a session set
 * that is never persisted.
 */
package app.game.progress;

import app.storage2.SaveStorage;

public final class ProgressFlags {
    public static byte flags;
    public static byte sessionFlags;

    public static void setFlag(final int mask, final boolean value) {
        // A mask with several bits counts as set if any of them is set.
        final boolean current = (flags & mask) > 0;
        if (value != current) {
            if (value) {
                final byte v = flags;
                flags = (byte) (v | mask);
            } else {
                final byte v = flags;
                // Masking with 0xFF keeps the complement within the byte before the cast.
                flags = (byte) (v & ~(mask & 0xFF));
            }
            // Persistence runs only when the value actually changes.
            SaveStorage.persistState();
        }
    }

    public static boolean hasFlag(final int mask) {
        return (flags & mask) != 0;
    }

    public static void setSessionFlag(final int mask, final boolean value) {
        if (value) {
            final byte v = sessionFlags;
            sessionFlags = (byte) (v | mask);
        } else {
            final byte v = sessionFlags;
            sessionFlags = (byte) (v & ~(mask & 0xFF));
        }
    }

    public static boolean hasSessionFlag(final int mask) {
        return (sessionFlags & mask) != 0;
    }
}
