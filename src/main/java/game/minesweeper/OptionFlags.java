/*
 * Two byte-sized option bit sets: setFlag changes a persistent flag and calls Actor.init only when
 * the bit really changes, while setTempFlag changes temp flags without any further call.
 */
package game.minesweeper;

import app.game.state.Actor;

public final class OptionFlags {
    public static byte tempFlags;
    public static byte flags;

    public static void setFlag(int flag, boolean set) {
        // When the bit already matches the requested state, both the write and Actor.init are
        // skipped.
        if (set != (flags & flag) > 0) {
            if (set) {
                flags |= flag;
            } else {
                flags &= ~flag;
            }
            Actor.init();
        }
    }

    public static boolean isFlag(int flag) {
        return (flags & flag) != 0;
    }

    public static void setTempFlag(int flag, boolean set) {
        if (set) {
            tempFlags |= flag;
        } else {
            tempFlags &= ~flag;
        }
    }

    public static boolean isTempFlag(int flag) {
        return (tempFlags & flag) != 0;
    }
}
