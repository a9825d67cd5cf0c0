package standin;

import dk.torlatro.android.PMAudioAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native mixer libAudioLib that dk.torlatro.android.PMAudioAPI loads (not in the
 * repository). It reads no sound pack and makes no sound: it keeps which sample ids are loaded,
 * and for each play handle its sample, volume and whether it is playing. With no pack to take
 * lengths from, every sound lasts LENGTH mixer updates (Update, once a game frame) unless stopped.
 * UpdateAsync fills the buffer with silence and takes as long as the buffer would to play.
 */
@Implements(value = PMAudioAPI.class, isInAndroidSdk = false)
public class ShadowPMAudioAPI {
    public static final int LENGTH = 30;
    /** GetState of a handle that is playing (Sprite treats 4 as playing). */
    public static final int PLAYING = 4;

    private static final Set<Integer> loaded = new HashSet<>();
    /** handle -> {sample, volume, updates left} */
    private static final Map<Integer, int[]> sounds = new HashMap<>();
    private static int nextHandle = 1;
    private static String pack;

    @Resetter
    public static synchronized void reset() {
        loaded.clear();
        sounds.clear();
        nextHandle = 1;
        pack = null;
    }

    public static synchronized boolean isLoaded(int sample) {
        return loaded.contains(sample);
    }

    public static synchronized boolean isPlaying(int handle) {
        return sounds.containsKey(handle) && sounds.get(handle)[2] > 0;
    }

    /** The sample a play handle plays, or -1. */
    public static synchronized int sampleOf(int handle) {
        return sounds.containsKey(handle) ? sounds.get(handle)[0] : -1;
    }

    /** The volume a play handle was last given, or -1. */
    public static synchronized int volumeOf(int handle) {
        return sounds.containsKey(handle) ? sounds.get(handle)[1] : -1;
    }

    /** The sound pack name the game initialised the mixer with. */
    public static synchronized String pack() {
        return pack;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized boolean Initialize(String path, int budget) {
        pack = path;
        return true;
    }

    @Implementation
    protected static synchronized void Destroy() {
        loaded.clear();
        sounds.clear();
    }

    @Implementation
    protected static boolean Begin() {
        return true;
    }

    @Implementation
    protected static void End() {
    }

    @Implementation
    protected static synchronized void Update() {
        for (int[] s : sounds.values()) {
            if (s[2] > 0) {
                s[2]--;
            }
        }
    }

    @Implementation
    protected static void UpdateAsync(short[] buffer) {
        java.util.Arrays.fill(buffer, (short) 0);
        try {
            // stereo 16-bit at 22050 Hz, as AudioManager sets up the track
            Thread.sleep(Math.max(1, buffer.length / 2 * 1000L / 22050));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static synchronized boolean Load(int sample) {
        loaded.add(sample);
        return true;
    }

    @Implementation
    protected static synchronized boolean Unload(int sample) {
        StopAllOf(sample);
        return loaded.remove(sample);
    }

    /** AudioManager passes the volume (256 = full) as the second value. A sample not loaded gives 0. */
    @Implementation
    protected static synchronized int Play(int sample, int volume) {
        if (!loaded.contains(sample)) {
            return 0;
        }
        sounds.put(nextHandle, new int[] {sample, volume, LENGTH});
        return nextHandle++;
    }

    @Implementation
    protected static synchronized boolean SetVolume(int handle, int volume) {
        if (!isPlaying(handle)) {
            return false;
        }
        sounds.get(handle)[1] = volume;
        return true;
    }

    @Implementation
    protected static synchronized int GetState(int handle) {
        return isPlaying(handle) ? PLAYING : 0;
    }

    @Implementation
    protected static synchronized boolean Stop(int handle) {
        boolean was = isPlaying(handle);
        if (sounds.containsKey(handle)) {
            sounds.get(handle)[2] = 0;
        }
        return was;
    }

    @Implementation
    protected static synchronized void StopAll() {
        for (int[] s : sounds.values()) {
            s[2] = 0;
        }
    }

    @Implementation
    protected static synchronized boolean StopAllOf(int sample) {
        boolean any = false;
        for (int[] s : sounds.values()) {
            if (s[0] == sample && s[2] > 0) {
                s[2] = 0;
                any = true;
            }
        }
        return any;
    }
}
