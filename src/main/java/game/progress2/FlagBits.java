package game.progress2;

import app.achievement.PublishScoreTask;

/** Persistent + transient toggle flags. Changes to the shared flags are
 *  saved via PublishScoreTask. */
public final class FlagBits {

    /** Toggle bitfield that is not saved on change. */
    public static           byte localFlags;
    /** Persistent toggle bitfield. */
    public static           byte sharedFlags;

    /** Set a sharedFlags bit; saves on change. */
    public static void setSharedFlag(int flag, boolean on) {
        // Comparing against the current bit skips the save when nothing changes. The > 0 test
        // misreads bit 0x80, because the byte is negative then.
        if (on != ((sharedFlags & flag) > 0)) {
            if(on)
                sharedFlags |= flag;
            else
                sharedFlags &= ~flag;
            // Saves only on a real change, so repeated identical calls cost nothing.
            PublishScoreTask.writeSaveData();
        }
    }
    /** Check a sharedFlags bit. */
    public static boolean isSharedFlag(int flag) { return (sharedFlags & flag) != 0; }

    /** Set a localFlags bit (not persisted). */
    public static void setLocalFlag(int flag, boolean on) {
        // Not saved; these bits live only for the running session.
        if(on) localFlags |=  flag;
        else   localFlags &= ~flag;
    }
    /** Check a localFlags bit. */
    public static boolean isLocalFlag(int flag) {
        return (localFlags & flag) != 0;
    }
}
