/*
 * Shares one sound index among several users by reference count and plays at most one stream for
 * it. Users call acquire and setLevel. flush then starts the stream at the loudest level requested
 * or updates its volume, and release stops it when the last user leaves.
 */
package app.leaderboard;

import audio.sound.AudioManager;

public final class SoundSlot {

    private int refCount;
    private int streamId;
    private int lastVolume;
    private int peakLevel;
    private int channel;
    private boolean dirty;
    private boolean muted;
    private boolean pendingStart;

    public SoundSlot(int soundIdx) {
        this.channel = soundIdx;
        this.lastVolume = 0;
        this.pendingStart = false;
    }

    /** Increment reference; mark a pending start if this is the first or nothing plays. */
    public final void acquire() {
        // Also re-arms a start when an earlier play returned no stream.
        if (refCount == 0 || streamId == 0)
            pendingStart = true;
        refCount++;
    }

    public final void setLevel(int volume) {
        // Levels above 256 are capped, and only the highest level since resetLevel counts.
        int capped = volume > 256 ? 256 : volume;
        if (capped > peakLevel) peakLevel = capped;
        dirty = true;
    }

    public final void setMuted(boolean on) {
        if (muted != on) {
            if (refCount > 0) {
                if (on) {
                    if (streamId > 0) SoundGroups.stop(streamId);
                } else if (streamId > 0) {
                    // Unmuting replays at the last volume used by flush.
                    streamId = SoundGroups.play(channel, lastVolume);
                }
            }
            muted = on;
        }
    }

    /** Decrement reference; stop when it reaches zero. */
    public final void release() {
        refCount--;
        if (refCount == 0) pendingStart = false;
        if (refCount == 0 && streamId != 0) {
            SoundGroups.stop(streamId);
            streamId = 0;
        }
    }

    /** Force-stop regardless of ref count. */
    public final void forceStop() {
        refCount = 0;
        if (streamId != 0) SoundGroups.stop(streamId);
        streamId = 0;
    }

    public final void resetLevel() {
        peakLevel = 0;
    }

    public final void flush() {
        if (pendingStart) {
            lastVolume = peakLevel;
            streamId = SoundGroups.play(channel, lastVolume);
            // A zero or negative result keeps pendingStart set, so the next flush tries again.
            if (streamId > 0) pendingStart = false;
        } else if (streamId > 0 && dirty) {
            lastVolume = peakLevel;
            AudioManager.setVolume(streamId, peakLevel);
            dirty = false;
        }
    }
}
