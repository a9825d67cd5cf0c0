/*
 * Drives AdPlayer under Robolectric with a shadow media player. Setup writes a clip file, builds
 * the controller and player, and fires the video surface's creation callbacks by hand. It then
 * advances the main looper 100 ms so the clip is prepared and playing. One test checks that back
 * is consumed and the skip button stays unclickable at first, then waits for it to become
 * clickable and expects a click to finish the activity. The other lets the 3 s clip run to its end
 * and expects the activity to finish.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdPlayerTest {

    private Activity activity;
    private AdPlayer player;

    @Before
    public void showAd() throws Exception {
        // every clip lasts 3 s and is prepared 100 ms after it is opened
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        AdLog.skipAfterSeconds.set(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (FileOutputStream out = activity.openFileOutput("ad.mp4", 0)) {
            // The file holds only zeros; the shadow media player takes duration and prepare time
            // from the provider above, which ignores the source.
            out.write(new byte[256]);
        }
        AdData.AdContent ad = new AdData.AdContent();
        ad.fileName = "ad.mp4";
        // as the SDK's ad activity does: the controller holds the ad, the player shows it
        AdController controller = new AdController();
        controller.activity = activity;
        controller.ad = ad;
        player = new AdPlayer(activity, controller);
        activity.setContentView(player.getView());
        player.loadAd();
        // the platform's part: the video's surface comes into being
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player.videoView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Advancing past the 100 ms prepare time means each test starts with the clip already
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playsTheAdAllowsSkippingAfterTheDelayAndEndsOnSkip() throws Exception {
        assertTrue(player.videoView.isPlaying());
        Button skip = (Button) player.viewsByName.get("bSkip");
        assertFalse(skip.isClickable());
        // back is swallowed until skipping is allowed
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        waitFor(skip::isClickable);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endsWhenTheClipCompletes() throws Exception {
        // Idling 3000 ms of looper time reaches the end of the 3 s clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(player.videoView.isPlaying());
        assertEquals(5, player.videoView.playerState);
        waitFor(activity::isFinishing);
    }

    // the player's timers run in real time and hand their work to the UI thread
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 rounds of a 50 ms sleep plus a main-looper idle, about five seconds,
        // then asserts the condition once more so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
