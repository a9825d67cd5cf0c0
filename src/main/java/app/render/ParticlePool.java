package app.render;

import app.audio.AudioManager;

/**
 * Reference-counted looping sound of one sample (the spark and dust loops). Several users can
 * raise the volume in one step; the loudest request wins until resume clears it.
 */
public final class ParticlePool
{
  private int sample;
  private int refCount;
  private int soundId;
  private int peakVolume;
  private int playVolume;
  private boolean paused;
  private boolean volumeDirty;
  private boolean startPending;

  public ParticlePool(int sample)
  {
    this.sample = sample;
    this.playVolume = 0;
    this.startPending = false;
  }

  public final void start()
  {
    // A start is requested on the first holder, or whenever no sound is playing yet; the sound
    // itself starts on the next advance.
    if ((this.refCount == 0) || (this.soundId == 0)) {
      this.startPending = true;
    }
    // refCount counts the holders, and each start must be paired with one stop.
    this.refCount += 1;
  }

  public final void setIntensity(int volume)
  {
    // Volume is capped at 256 and only raised within one step.
    if (volume > 256) volume = 256;

    if (volume > this.peakVolume) {
      this.peakVolume = volume;
    }
    this.volumeDirty = true;
  }

  public final void setPaused(boolean pause)
  {
    if (this.paused != pause) {
      // With no holders, only the paused flag changes and no sound is touched.
      if (this.refCount > 0) {
        // A stopped sound keeps its id while paused. A positive id marks that unpausing must play
        // it again.
        if (pause) {
          if (this.soundId > 0) {
            SoundGroups.stop(this.soundId);
          }
        } else if (this.soundId > 0) {
          // Unpausing starts a new sound and keeps its new id.
          this.soundId = SoundGroups.play(this.sample, this.playVolume);
        }
      }

      this.paused = pause;
    }
  }

  public final void stop()
  {
    this.refCount -= 1;
    if (this.refCount == 0) {
      this.startPending = false;
    }
    // The sound stops only when the last holder stops it.
    if ((this.refCount == 0) && (this.soundId != 0)) {
      SoundGroups.stop(this.soundId);
      this.soundId = 0;
    }
  }

  /**
   * Drops every holder at once and stops any sound; a later start begins a fresh count.
   */
  public final void clear()
  {
    this.refCount = 0;
    this.startPending = false;
    if (this.soundId != 0)
      SoundGroups.stop(this.soundId);
    this.soundId = 0;
  }

  public final void resume()
  {
    // Without this reset the peak could only rise. After it, the next setIntensity calls decide
    // the volume.
    this.peakVolume = 0;
  }

  public final void advance()
  {
    if (this.startPending) {
      // Plays at the loudest volume requested since the last resume, or 0 if none was requested.
      this.playVolume = this.peakVolume;
      this.soundId = SoundGroups.play(this.sample, this.playVolume);
      // A failed start (sound off) returns 0 or less, so the start is retried on the next advance.
      if (this.soundId > 0)
        this.startPending = false;
    }
    else if ((this.soundId > 0) && (this.volumeDirty)) {
      // Volume changes reach only a playing sound, at most once per advance. A pending start
      // leaves volumeDirty set for the next call.
      this.playVolume = this.peakVolume;
      AudioManager.setVolume(this.soundId, this.playVolume);
      this.volumeDirty = false;
    }
  }
}
