/*
 * Shares one sound among several users by reference count. acquire and release count users,
 * setVolume collects the loudest requested volume, and refresh starts the sound or pushes a
 * changed volume to its stream. The stream is stopped when the last user releases it, when stop is
 * called, or while muted.
 */
package app.game.engine;

import app.audio2.AudioEngine;

public final class SoundHandle {
    /**
     * The loudest volume requested since the last resetVolume, capped at 256.
     */
    private int peakVolume;
    private int streamId;
    private int refCount;
    private boolean volumeDirty;
    private boolean muted;
    private int soundId;
    private int playVolume;
    private boolean needsLoad;

    public SoundHandle(int soundId) {
        this.soundId = soundId;
        this.playVolume = 0;
        this.needsLoad = false;
    }

    public final void acquire() {
        // A first user, or one arriving while no stream runs, makes the next refresh start the
        // sound.
        if(this.refCount == 0 || this.streamId == 0) {
            this.needsLoad = true;
        }

        ++this.refCount;
    }

    public final void setVolume(int volume) {
        int clamped = volume <= 256?volume:256;
        if(clamped > this.peakVolume) {
            this.peakVolume = clamped;
        }

        this.volumeDirty = true;
    }

    public final void setMuted(boolean mute) {
        if(this.muted != mute) {
            if(this.refCount > 0) {
                if(mute) {
                    if(this.streamId > 0) {
                        SoundGroups.stopSound(this.streamId);
                    }
                } else if(this.streamId > 0) {
                    // Unmuting restarts only a handle that had a stream, on a new stream at its
                    // last play volume.
                    this.streamId = SoundGroups.queryChannel(this.soundId, this.playVolume);
                }
            }

            this.muted = mute;
        }

    }

    public final void release() {
        --this.refCount;
        if(this.refCount == 0) {
            this.needsLoad = false;
        }
        if(this.refCount == 0 && this.streamId != 0) {
            SoundGroups.stopSound(this.streamId);
            this.streamId = 0;
        }

    }

    public final void stop() {
        // Drops every reference at once, unlike release.
        this.refCount = 0;
        if(this.streamId != 0) {
            SoundGroups.stopSound(this.streamId);
        }

        this.streamId = 0;
    }

    public final void resetVolume() {
        this.peakVolume = 0;
    }

    public final void refresh() {
        if(this.needsLoad) {
            this.playVolume = this.peakVolume;
            this.streamId = SoundGroups.queryChannel(this.soundId, this.playVolume);
            // A stream id of 0 or less, as returned while sound is off, leaves needsLoad set so
            // the next refresh tries again.
            if(this.streamId > 0) {
                this.needsLoad = false;
            }
        } else if(this.streamId > 0 && this.volumeDirty) {
            this.playVolume = this.peakVolume;
            AudioEngine.setVolume(this.streamId, this.playVolume);
            this.volumeDirty = false;
        }

    }
}
