/*
 * Runs the audio loop on its own thread and lets other threads pause, resume or stop it through
 * one state field guarded by the thread object's monitor. Each loop pass writes one buffer, then
 * checks for a pause request. A caller sets a request state and waits until the loop thread
 * answers with the matching state and notifyAll. stopAndWait returns only after run has left its
 * loop.
 */
package app.audio;

/**
 * States: kStop is 2 before start and after exit, kNone 0 while running. A pause goes kPauseRequest,
 * then kPauseNotify, then kResume.
 */
public final class AudioThread extends Thread
{
    private static final int kNone = 0;
    private static final int kKillMe = 1;
    private static final int kStop = 2;
    private static final int kPauseNotify = 3;
    private static final int kPauseRequest = 4;
    private static final int kResume = 5;

    private int state;

    public AudioThread()
    {
        // Starting in kStop lets stopAndWait return at once if the thread has not been started.
        state = kStop;
    }

    @Override
    public synchronized void start()
    {
        super.start();
        // Set after super.start, under the same lock as the other state changes.
        state = kNone;
    }

    private synchronized void pauseAndAck()
    {
        state = kPauseNotify;
        notifyAll();

        try
        {
            // kKillMe also ends the wait, so a paused thread can be stopped; state stays kKillMe
            // and run then exits.
            while (state != kResume && state != kKillMe)
            {
                wait();
            }

            if (state == kResume)
            {
                state = kNone;
                notifyAll();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private synchronized void markStopped()
    {
        state = kStop;
        notifyAll();
    }

    public final synchronized void pauseAndWait()
    {
        // Only a running thread can be paused; in any other state this returns at once.
        if (state == kNone)
        {
            state = kPauseRequest;

            try
            {
                while (state != kPauseNotify)
                {
                    wait();
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public final synchronized void resumeAndWait()
    {
        if (state == kPauseNotify)
        {
            state = kResume;
            notifyAll();
            try
            {
                // kStop also ends the wait, in case the thread was stopped in the meantime.
                while (state != kNone && state != kStop)
                {
                    wait();
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public final synchronized void stopAndWait()
    {
        // An already stopped or never started thread returns at once.
        if (state != kStop)
        {
            state = kKillMe;
            notifyAll();
            try
            {
                while (state != kStop)
                {
                    wait();
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    public final void run()
    {
        while (state != kKillMe)
        {
            // The buffer is written before the pause check, so one more buffer is written after a
            // pause request.
            AudioManager.writeBuffer();

            if (state == kPauseRequest)
            {
                pauseAndAck();
            }
        }
        markStopped();
    }
}
