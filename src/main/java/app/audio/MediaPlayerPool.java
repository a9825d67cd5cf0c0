/*
 * Holds up to eight MediaPlayer slots, each addressed by the index loadMedia returns. init must
 * run before loadMedia and the per-channel calls. pauseAll and resumeAll return early if init has
 * not run. pauseAll records which players were playing, so resumeAll restarts only those.
 * releaseAll frees the players and empties their slots for reuse.
 */
package app.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

public final class MediaPlayerPool
{
    private static MediaPlayer[] players;
    private static boolean[] paused;
    private static final int MAX_LOOPERS = 8;

    public static int loadMedia(String url, int loopCount)
    {
        for (int i = 0; i < MAX_LOOPERS; i++)
        {
            // The first empty slot is used; when all eight are taken, -1 is returned.
            if (players[i] == null)
            {
                // Resource name is the file name without folder and extension, in lower case
                String name = url.substring(url.lastIndexOf('/') + 1, url.length() - 4).toLowerCase();
                // For example, "music/Theme.ogg" becomes "theme": cut after the last slash and
                // drop the last four characters.
                Uri uri = Uri.parse("android.resource://com.osao.themarbians/raw/" + name);

                players[i] = MediaPlayer.create(PMActivity.instance, uri);
                // A loopCount of -1 loops forever; any other count plays once.
                players[i].setLooping(loopCount == -1);

                return i;
            }
        }

        return -1;
    }

    public static void init()
    {
        players = new MediaPlayer[MAX_LOOPERS];
        paused = new boolean[MAX_LOOPERS];
    }

    public static void play(int channel)
    {
        players[channel].start();
    }

    public static void setVolume(int channel, int volume)
    {
        // volume is 16.16 fixed point: 65536 gives 1.0 and 32768 gives 0.5.
        float vol = (float) volume / (1 << 16);
        players[channel].setVolume(vol, vol);
    }

    public static void pauseAll()
    {
        if (players == null)
            return;

        for (int i = 0; i < MAX_LOOPERS; i++)
        {
            if (players[i] != null)
            {
                // Recorded for every loaded player, so one that was not playing is not restarted
                // by resumeAll.
                paused[i] = isPlaying(i);

                if (paused[i])
                    players[i].pause();
            }
        }
    }

    public static void pause(int channel)
    {
        players[channel].pause();
    }

    public static void resumeAll()
    {
        if (players == null)
            return;

        for (int i = 0; i < MAX_LOOPERS; i++)
        {
            if (players[i] != null && paused[i])
                players[i].start();
        }
    }

    public static boolean isPlaying(int channel)
    {
        return players[channel].isPlaying();
    }

    public static void releaseAll()
    {
        for (int i = 0; i < MAX_LOOPERS; i++)
        {
            if (players[i] != null)
            {
                players[i].release();
                players[i] = null;
            }
        }
    }

    public static void rewind(int channel)
    {
        players[channel].seekTo(0);
    }

    public static int getDuration(int id)
    {
        // Converts the milliseconds to 16.16 fixed point: 1500 ms gives 98304000.
        return (int) (players[id].getDuration() * (float) (1 << 16));
    }
}
