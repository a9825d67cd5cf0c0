/*
 * Runs the mixer loop, calling SoundManager.writeBuffer until a stop is requested. Other threads
 * pause, resume or stop it through blocking handshakes on the shared state under this object's
 * monitor. A pause takes effect only between buffer writes, so requestPause blocks until the
 * current write ends and handshakePause reports paused.
 */
package audio;

public final class AudioThread
  extends Thread
{
  // 0 = running, 1 = stop requested, 2 = stopped, 3 = paused, 4 = pause requested, 5 = resume requested
  private int threadState = 2;
  
  @Override
  public synchronized void start()
  {
    super.start();
    // The state is set after super.start; the loop's != 1 test passes whether it reads 2 or 0.
    this.threadState = 0;
  }
  
  public final synchronized void requestPause()
  {
    if (this.threadState == 0)
    {
      this.threadState = 4;
      try
      {
        while (this.threadState != 3) {
          wait();
        }
      }
      catch (Exception e) {}
    }
  }
  
  public final synchronized void resumeFromPause()
  {
    if (this.threadState == 3)
    {
      this.threadState = 5;
      notifyAll();
      try
      {
        // This also returns when a stop ended the pause and the loop exit set state 2.
        while ((this.threadState != 0) && (this.threadState != 2)) {
          wait();
        }
      }
      catch (Exception e) {}
    }
  }
  
  public final synchronized void requestStop()
  {
    if (this.threadState != 2)
    {
      this.threadState = 1;
      notifyAll();
      try
      {
        while (this.threadState != 2) {
          wait();
        }
      }
      catch (Exception e) {}
    }
  }
  
  private synchronized void markReady()
  {
    this.threadState = 2;
    notifyAll();
  }
  
  @Override
  public final void run()
  {
    while (this.threadState != 1)
    {
      SoundManager.writeBuffer();
      if (this.threadState == 4) {
        handshakePause();
      }
    }
    markReady();
  }
  
  private synchronized void handshakePause()
  {
    this.threadState = 3;
    notifyAll();
    try
    {
      // A stop request also ends the pause; the state stays 1, so the run loop exits and markReady
      // sets 2.
      while ((this.threadState != 5) && (this.threadState != 1)) {
        wait();
      }
      if (this.threadState == 5)
      {
        this.threadState = 0;
        notifyAll();
      }
    }
    catch (Exception e) {}
  }
}
