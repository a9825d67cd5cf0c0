/*
 * Exercises the adaptors that AbstractRentavikAdaptor.create builds for the rentavikScript and
 * rentavikVideo names, each fed one ResponseBean under the RESPONSE key. Every listener callback
 * is recorded as a line in reports. The script tests cover an interstitial that loads and launches
 * the fullscreen activity once, a banner response refused as an interstitial, and a banner
 * destroyed before its load runs. The video tests cover caching a file URL to a local copy before
 * precache succeeds, and a launch that no activity resolves.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.network.beans.ResponseBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RentavikAdaptorTest {

    /**
     * Each callback appends "<event> <networkName> <isInterstitial>"; the tests compare the whole
     * list, so an extra or missing callback fails them.
     */
    private final List<String> reports = new ArrayList<>();
    private final IRentavikAdaptor.AdaptorListener listener = new IRentavikAdaptor.AdaptorListener() {
        @Override
        public void didLoad(String networkName, boolean isInterstitial) {
            reports.add("didLoad " + networkName + " " + isInterstitial);
        }

        @Override
        public void failedToLoad(String networkName, boolean isInterstitial, String message) {
            reports.add("failedToLoad " + networkName + " " + isInterstitial);
        }

        @Override
        public void adWasClicked(String networkName, boolean isInterstitial) {
            reports.add("adWasClicked " + networkName + " " + isInterstitial);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The fullscreen classes keep static showing flags, and the script test expects a launch
        // to be refused while one shows, so each test starts with both cleared.
        ScriptFullscreen.sIsShowing = false;
        VideoFullscreen.sIsShowingVideoNow = false;
    }

    private IRentavikAdaptor adaptor(String networkName, ResponseBean.ResponseData data) {
        ResponseBean response = new ResponseBean();
        response.responseData = data;
        return AbstractRentavikAdaptor.create(networkName, app, "placement",
                Collections.singletonMap(AbstractRentavikAdaptor.RESPONSE, response), listener);
    }

    @Test
    public void scriptInterstitialReportsItsLoadThenLaunchesOnce() {
        ResponseBean.ResponseData data = new ResponseBean.ResponseData();
        // Setting isInterstitial to 1 makes the response an interstitial; the banner test leaves
        // this field at its default and gets BANNER_AD_TYPE.
        data.isInterstitial = 1;
        data.data = "<b>ad</b>";
        IRentavikAdaptor adaptor = adaptor("rentavikScript", data);
        adaptor.precacheInterstitialAd();
        // The load report arrives through the main looper, so reports shows it only after idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("didLoad rentavikScript true"), reports);

        adaptor.showPrecachedInterstitialAd();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(RentavikFullscreenActivity.class.getName(), launched.getComponent().getClassName());
        String content = launched.getStringExtra("content");
        // The content extra wraps the response's markup in an HTML page, with the markup as the
        // body.
        assertTrue(content, content.startsWith("<html>") && content.contains("<body><b>ad</b></body>"));
        // a second fullscreen ad is refused while the first shows
        adaptor.showPrecachedInterstitialAd();
        // With the first ad counted as showing, the second call starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scriptBannerFailsAnInterstitialPrecache() {
        ResponseBean.ResponseData data = new ResponseBean.ResponseData();
        data.data = "<html><body>ad</body></html>";
        IRentavikAdaptor adaptor = adaptor("rentavikScript", data);
        assertEquals(IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE, adaptor.getAdType());
        adaptor.precacheInterstitialAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("failedToLoad rentavikScript true"), reports);
    }

    @Test
    public void scriptBannerDestroyedBeforeItsLoadRunsNothing() {
        ResponseBean.ResponseData data = new ResponseBean.ResponseData();
        data.data = "<b>ad</b>";
        IRentavikAdaptor adaptor = adaptor("rentavikScript", data);
        adaptor.getNewAd();
        adaptor.destroy();
        // 200 ms of looper time covers the load that getNewAd scheduled; reports stays empty only
        // if destroy stopped that load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of(), reports);
    }

    @Test
    public void videoIsCachedBeforeItLaunchesFromTheCache() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3, 4, 5});
        String url = clip.toURI().toString();
        ResponseBean.ResponseData data = new ResponseBean.ResponseData();
        data.videoUrl = url;
        IRentavikAdaptor adaptor = adaptor("rentavikVideo", data);
        String precache = IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode();

        // Right after creation the video is not yet cached, so precache is unsupported. The loop
        // polls up to 100 times at 50 ms, about five seconds, while the copy from the temp file
        // completes off the test thread.
        assertFalse(adaptor.supports(precache));
        boolean cached = false;
        for (int i = 0; i < 100 && !cached; i++) {
            Thread.sleep(50);
            cached = adaptor.supports(precache);
        }
        assertTrue(cached);
        adaptor.precacheInterstitialAd();
        assertEquals(List.of("didLoad rentavikVideo true"), reports);

        // the ad plays from the local copy of the video, not from its URL
        adaptor.showPrecachedInterstitialAd();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(RentavikFullscreenActivity.class.getName(), launched.getComponent().getClassName());
        String played = launched.getStringExtra("videoUrl");
        // The played path differs from the URL yet holds the same five bytes, so the launch uses
        // the local copy.
        assertNotEquals(url, played);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(played).toPath()));
    }

    @Test
    public void videoLaunchWithNoActivityToTakeItLetsTheNextLaunch() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the first getNewAd starts nothing. The second call, with the check off, must still
        // launch, so the failed launch cannot leave the adaptor blocked.
        shadowOf(app).checkActivities(true);
        ResponseBean.ResponseData data = new ResponseBean.ResponseData();
        data.videoUrl = "http://localhost/clip.mp4";
        IRentavikAdaptor adaptor = adaptor("rentavikVideo", data);
        adaptor.getNewAd();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).checkActivities(false);
        adaptor.getNewAd();
        assertEquals("http://localhost/clip.mp4", shadowOf(app).getNextStartedActivity().getStringExtra("videoUrl"));
    }
}
