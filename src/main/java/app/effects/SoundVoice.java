/*
 * Reference-counts one sound id: hold and release adjust holdCount, the sound starts on the next
 * update after the first hold, and it stops when the count falls back to zero. setVolume keeps the
 * loudest volume requested, capped at 256, until resetVolume, and update pushes that maximum to
 * the playing handle. Playback goes through SoundEffects, so a handle of 0 means sound was off or
 * nothing started.
 */
package app.effects;

import audio.SoundManager;

public final class SoundVoice {
    private int maxVolume;
    private int handle;
    private int holdCount;
    private boolean volumeDirty;
    private boolean muted;
    private int soundId;
    private int playVolume;
    private boolean needsStart;

    public SoundVoice(int sound) {
        soundId = sound;
        playVolume = 0;
        needsStart = false;
    }

    public final void hold() {
        // A hold while no live handle exists also arms a start, so update retries after an earlier
        // start failed.
        if (holdCount == 0 || handle == 0) {
            needsStart = true;
        }
        holdCount++;
    }

    public final void setVolume(int volume) {
        int clamped = 256;
        // The volume is capped, so 300 becomes 256 and 100 stays 100, and the stored maximum only
        // grows until resetVolume.
        if (volume <= 256) {
            clamped = volume;
        }
        if (clamped > maxVolume) {
            maxVolume = clamped;
        }
        volumeDirty = true;
    }

    public final void setMuted(boolean mute) {
        if (muted != mute) {
            // Muting while held stops the handle; unmuting restarts the sound at the last played
            // volume, but only if a positive handle is still stored.
            if (holdCount > 0) {
                if (mute) {
                    if (handle > 0) {
                        SoundEffects.setVolume(handle);
                    }
                } else if (handle > 0) {
                    handle = SoundEffects.startSound(soundId, playVolume);
                }
            }
            muted = mute;
        }
    }

    public final void release() {
        holdCount--;
        // The handle is stopped only when the last holder releases.
        if (holdCount == 0 && handle != 0) {
            SoundEffects.setVolume(handle);
            handle = 0;
        }
    }

    public final void stop() {
        holdCount = 0;
        if (handle != 0) {
            SoundEffects.setVolume(handle);
        }
        handle = 0;
    }

    public final void resetVolume() {
        maxVolume = 0;
    }

    public final void update() {
        if (needsStart) {
            playVolume = maxVolume;
            handle = SoundEffects.startSound(soundId, playVolume);
            // A zero handle leaves needsStart set, so the start is tried again on every update.
            if (handle > 0) {
                needsStart = false;
            }
        } else if (handle > 0 && volumeDirty) {
            playVolume = maxVolume;
            SoundManager.setVolume(handle, maxVolume);
            volumeDirty = false;
        }
    }
}
