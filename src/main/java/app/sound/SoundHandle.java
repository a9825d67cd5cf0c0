/*
 * Wraps one effect channel that several users share through a reference count. acquire marks a
 * start as pending, each user reports a volume with setVolume, and update, run per frame, starts
 * the sound at the highest reported volume or applies a changed peak. resetVolume clears the peak,
 * so the next round of setVolume calls can lower it.
 */
package app.sound;

import d.a.a.a.audio.AudioPlayer;

public final class SoundHandle
{

	public SoundHandle(int paramInt)
	{
		this.channel = paramInt;
		this.playVolume = 0;
		this.startPending = false;
	}

  private int channel;
  private int refCount;
  private int soundId;
  private int peakVolume;
  private int playVolume;
  private boolean paused;
  private boolean volumeDirty;
  private boolean startPending;



  public final void acquire()
  {
    if ((this.refCount == 0) || (this.soundId == 0)) {
      this.startPending = true;
    }
    this.refCount += 1;
  }

  public final void setVolume(int paramInt) {
    // Caps the volume at 256 and only ever raises the peak, so the loudest user wins until
    // resetVolume.
    if (paramInt > 256) paramInt = 256;

    if (paramInt > this.peakVolume) {
      this.peakVolume = paramInt;
    }
    this.volumeDirty = true;
  }

  public final void setPaused(boolean paramBoolean) {
    if (this.paused != paramBoolean) {
      if (this.refCount > 0) {
        if (paramBoolean) {
          if (this.soundId > 0) {
            SoundEffects.releaseSound(this.soundId);
          }
        } else if (this.soundId > 0) {
          this.soundId = SoundEffects.playSound(this.channel, this.playVolume);
        }

      }

      this.paused = paramBoolean;
    }
  }

  public final void release() {
    this.refCount -= 1;
    // Dropping to zero users cancels a start that has not happened yet.
    if (this.refCount == 0) {
      this.startPending = false;
    }
    if ((this.refCount == 0) && (this.soundId != 0)) {
      SoundEffects.releaseSound(this.soundId);
      this.soundId = 0;
    }
  }

  public final void stop() {
    this.refCount = 0;
    if (this.soundId != 0)
      SoundEffects.releaseSound(this.soundId);
    this.soundId = 0;
  }

  public final void resetVolume() {
    this.peakVolume = 0;
  }

  public final void update() {
    if (this.startPending) {
      this.playVolume = this.peakVolume;
      this.soundId = SoundEffects.playSound(this.channel, this.playVolume);
      // startPending stays set when playSound returns 0 or less, for example while sound is off,
      // so the start is retried on every update.
      if (this.soundId > 0)
        this.startPending = false;
    }
    else if ((this.soundId > 0) && (this.volumeDirty)) {
      this.playVolume = this.peakVolume;
      AudioPlayer.setVolume(this.soundId, this.playVolume);
      this.volumeDirty = false;
    }
  }
}
