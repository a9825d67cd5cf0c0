package standin;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media decoder. Robolectric's MediaPlayer decodes nothing and must be
 * told each sound's length: register tells it every sound in src/main/res/raw under the
 * android.resource URI that MediaPlayerPool opens, with the length read from the WAV header of
 * the compiled resource. Call it before the game loads music (Robolectric forgets it per test).
 */
public final class StandInMedia {
    public static void register(Context context) {
        String pkg = context.getPackageName();
        for (File file : new File("src/main/res/raw").listFiles()) {
            String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
            int id = context.getResources().getIdentifier(name, "raw", pkg);
            byte[] header = new byte[44];
            try (InputStream in = context.getResources().openRawResource(id)) {
                new DataInputStream(in).readFully(header);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // little-endian byte rate at 28 and data size at 40 of a plain PCM WAV header
            long byteRate = (header[28] & 255) | (header[29] & 255) << 8 | (header[30] & 255) << 16 | (long) (header[31] & 255) << 24;
            long size = (header[40] & 255) | (header[41] & 255) << 8 | (header[42] & 255) << 16 | (long) (header[43] & 255) << 24;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/raw/" + name),
                    new ShadowMediaPlayer.MediaInfo((int) (size * 1000 / byteRate), 0));
        }
    }
}
