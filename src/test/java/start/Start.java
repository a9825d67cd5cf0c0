package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.KeyEvent;

import com.market.billing.service.MarketBillingService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game as Android would, under Robolectric, from an input script.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.script=src/test/resources/start/example.txt
 *       [-Dstart.size=800x480] [-Dstart.png=target/last-frame.png]
 * Script lines: "wait <frames>", "tap <x> <y>", "drag <x0> <y0> <x1> <y1> [<frames>]",
 * "key <name>" (a KeyEvent name without KEYCODE_, e.g. back, enter, dpad_left). '#' starts a comment.
 * Its name does not match surefire's test patterns, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // the Market's billing service stand-in (never paid); GameHost starts the leaderboard server's
        Application app = RuntimeEnvironment.getApplication();
        // A bindService call for this component name is answered with the given service, without
        // starting any real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
        // "800x480" gives width 800 and height 480; a value without 'x' fails when size[1] is
        // read.
        String[] size = System.getProperty("start.size", "800x480").split("x");
        GameHost host = GameHost.launch(Integer.parseInt(size[0]), Integer.parseInt(size[1]), System.out);
        String script = System.getProperty("start.script");
        // With no script property, no input is played and only the last frame is written.
        for (String line : script == null ? new String[0] : Files.readAllLines(Paths.get(script)).toArray(new String[0])) {
            // The comment is stripped before the split, so a blank or comment-only line gives
            // [""], which the empty case skips.
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (w[0]) {
                case "": break;
                case "wait": host.frames(Integer.parseInt(w[1])); break;
                case "tap": host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                // With no fifth number the drag takes 10 frames.
                case "drag": host.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                        w.length > 5 ? Integer.parseInt(w[5]) : 10); break;
                // For example, "key dpad_left" looks up KEYCODE_DPAD_LEFT.
                case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase())); break;
                // An unknown command stops the run instead of being skipped.
                default: throw new IllegalArgumentException("script line: " + line);
            }
        }
        host.writeFrame(new File(System.getProperty("start.png", "target/last-frame.png")));
    }
}
