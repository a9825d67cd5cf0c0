package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.engine.GameController;
import app.game.effects.Actor;
import app.game.effects.Camera;
import app.game.loop.MapScene;
import app.game.sprite.Panel;
import app.game.sprite.Sprite;
import app.screen.DialogWindow;
import app.screen.SceneManager;
import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.LeaderboardServer;
import standin.ShadowPMGraphics;
import standin.StandInGL;
import standin.StandInMedia;

/**
 * The host part of the start: launches the game's activity from its launcher intent, then does
 * what Android's GL thread would (surface created, surface changed, one onDrawFrame per frame) and
 * hands touches and keys to the surface. It reports the game's state; it holds no game logic.
 */
public final class GameHost {
    public final PMActivity activity;
    public final PMGLSurface surface;
    private final GL10 gl;
    private final PrintStream out;
    private static GameHost last;
    /**
     * Unsafe is used only in freshProcess, through shouldBeInitialized, to tell classes the game
     * has used from those it has not.
     */
    private static final sun.misc.Unsafe UNSAFE = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
    /**
     * This is empty until the first report. After that it holds the last name that stateName gave.
     */
    private String state = "";
    private long downTime;
    /**
     * Frames run after the activity finishes are counted too.
     */
    public int frame;

    private GameHost(ActivityController<? extends PMActivity> controller, int width, int height, PrintStream out) {
        this.out = out;
        activity = controller.get();
        surface = (PMGLSurface) activity.findViewById(1337);
        gl = StandInGL.create();
        // The GL thread calls created before changed, and the width and height given here become
        // the game's drawing size.
        surface.onSurfaceCreated(gl, null);
        surface.onSurfaceChanged(gl, width, height);
        // The starting state is logged as frame 0.
        report();
    }

    /**
     * Starts the game at a display of width x height pixels (landscape, density 1), in a fresh
     * process as far as the game can tell: the game ends its process when its activity is
     * destroyed, so each launch finds its classes as a new process would (see freshProcess).
     */
    @SuppressWarnings("unchecked")
    public static GameHost launch(int width, int height, PrintStream out) throws Exception {
        // The previous game is told its activity is destroyed before the statics it uses are reset
        // below.
        if (last != null) last.surface.onActivityDestroy();
        freshProcess();
        // the online layer reads its service address once, when it is first used
        LeaderboardServer.shared();
        // Qualifiers are in dp, and at mdpi one dp is one pixel, so launch(800, 480) gives an
        // 800x480 landscape screen.
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
        Context context = RuntimeEnvironment.getApplication();
        StandInMedia.register(context);
        // The launcher intent names the main activity, so that class is not fixed here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends PMActivity> main = (Class<? extends PMActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume before the constructor's surface callbacks.
        last = new GameHost(Robolectric.buildActivity(main, intent).setup(), width, height, out);
        return last;
    }

    /**
     * Puts every game class that has been used and that Robolectric instruments (the test's
     * instrumentedPackages) back to the state of a new process: its static fields cleared and its
     * static initializer run again. Classes that are not instrumented keep their state.
     */
    private static void freshProcess() throws Exception {
        ClassLoader loader = GameHost.class.getClassLoader();
        // Going up three directories from app/view/GameSurface.class reaches the root of the
        // compiled classes. Every class file under that root is examined.
        Path root = Paths.get(loader.getResource("app/view/GameSurface.class").toURI()).getParent().getParent().getParent();
        List<Method> initializers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                // initialize=false keeps this lookup from running the initializer of a class the
                // game has not used.
                Class<?> type = Class.forName(name, false, loader);
                if (UNSAFE.shouldBeInitialized(type)) continue; // not used yet: as in a new process
                Method init;
                try {
                    // Robolectric moves an instrumented class's static initializer into this
                    // method, so a class without it is not instrumented.
                    init = type.getDeclaredMethod("__staticInitializer__");
                } catch (NoSuchMethodException notInstrumented) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    // Static finals cannot be set through Field.set, and Robolectric's own __robo
                    // fields must keep their values.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getName().startsWith("__robo")) {
                        field.setAccessible(true);
                        // A one-element array of the field's type holds that type's default: 0,
                        // false or null.
                        field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
                    }
                }
                init.setAccessible(true);
                // an enum's constants first: other initializers (a switch's map) read them
                initializers.add(type.isEnum() ? 0 : initializers.size(), init);
            }
        }
        // Every field is cleared before any initializer runs, so an initializer that reads another
        // class sees defaults or fresh values, never those of the last launch.
        for (Method init : initializers) init.invoke(null);
    }

    /** One frame of the GL thread, then the UI thread's queued work. */
    public void frame() {
        // Nothing is drawn after the activity finishes, but the counter and state still advance,
        // so runUntil loops end on their limits.
        if (!activity.isFinishing()) {
            surface.onDrawFrame(gl);
            // Work the frame posted to the UI thread runs before this returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
        frame++;
        report();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /** Runs frames until the state name starts with the given text; false after maxFrames. */
    public boolean runUntil(String prefix, int maxFrames) {
        // The state is checked before each frame, so this returns true without a frame when the
        // state already matches.
        for (int i = 0; i < maxFrames && !state.startsWith(prefix); i++) frame();
        return state.startsWith(prefix);
    }

    /** Taps through the title cutscenes and waits for the main menu; false if it never shows. */
    public boolean toMainMenu() {
        // The result is ignored: the loop below taps only while the state is exactly "title".
        runUntil("title", 10);
        for (int i = 0; i < 20 && state.equals("title"); i++) {
            // 400,240 is the centre of the 800x480 display the tests launch.
            tap(400, 240);
            frames(40);
        }
        return runUntil("menus: scene 0", 1500);
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Move and up events reuse the down time, as the events of one gesture do.
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        // obtain hands out pooled events, so each one is recycled once dispatched.
        event.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Two frames run while the finger is down, so the game sees the press before the release.
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    public void drag(int x0, int y0, int x1, int y1, int steps) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        frame();
        for (int i = 1; i <= steps; i++) {
            // Integer steps: going from 100 to 250 in 30 steps, step 1 is at 105 and the last
            // exactly at 250.
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        frames(2);
    }

    /** Pulls the level's first ball (dx, dy) pixels away and lets go: it flies the other way. */
    public void shootBall(int dx, int dy) {
        Actor ball = MapScene.getScreen().getSprite(0);
        Camera camera = MapScene.getScreen().getCamera();
        // The ball's position is in world space, and the camera turns it into the screen pixels a
        // touch needs.
        int x = camera.toScreenX(ball.getX());
        int y = camera.toScreenY(ball.getY());
        drag(x, y, x + dx, y + dy, 30);
    }

    public void key(int keyCode) {
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(2);
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(2);
    }

    /** Writes the renderer stand-in's last frame as a PNG. */
    public void writeFrame(File file) throws IOException {
        ShadowPMGraphics.writeFrame(file);
    }

    /**
     * The screen point of the widget with this id in the open dialog, scene or panel (searched in
     * that order, nested panels included), or null when none shows it.
     */
    public int[] find(int id) {
        Object popup = ReflectionHelpers.getStaticField(SceneManager.class, "popup");
        Object scene = ReflectionHelpers.getStaticField(SceneManager.class, "currentScene");
        DialogWindow dialog = ReflectionHelpers.getStaticField(MapScene.class, "dialog");
        // This is the search order, and the first match wins, so a widget in the popup hides one
        // with the same id further down the list.
        Object[] panels = {
            popup == null ? null : ReflectionHelpers.getField(popup, "content"),
            scene == null ? null : ReflectionHelpers.getField(scene, "root"),
            dialog == null ? null : ReflectionHelpers.getField(dialog, "content"),
            ReflectionHelpers.getStaticField(SceneManager.class, "uiLayer"),
            ReflectionHelpers.getStaticField(MapScene.class, "panel")};
        for (Object panel : panels) {
            int[] at = panel == null ? null : find((Panel) panel, id);
            if (at != null) return at;
        }
        return null;
    }

    private static int[] find(Panel panel, int id) {
        Sprite[] children = ReflectionHelpers.getField(panel, "children");
        int count = ReflectionHelpers.getField(panel, "childCount");
        // Slots past childCount are not searched.
        for (int i = 0; i < count; i++) {
            Sprite child = children[i];
            // A type 14 child holds a nested panel, which is searched before the child's own id is
            // compared.
            int[] at = child.getType() == 14 ? find(child.getBoard(), id) : null;
            if (at != null) return at;
            if (child.getSpriteId() == id) {
                int scrollX = ReflectionHelpers.getField(panel, "scrollX");
                int scrollY = ReflectionHelpers.getField(panel, "scrollY");
                // The panel's scroll is taken off, so a scrolled list gives the point where its
                // child is drawn now.
                return new int[] {panel.getX() - scrollX + child.getX(), panel.getY() - scrollY + child.getY()};
            }
        }
        return null;
    }

    /** Taps the widget with this id (see find); false when none shows. */
    public boolean tapWidget(int id) {
        int[] at = find(id);
        if (at != null) tap(at[0], at[1]);
        return at != null;
    }

    public String state() {
        return state;
    }

    /** The game's state as the controller and the open scene show it. */
    private String stateName() {
        // This is checked first, so a finishing activity reads as "exit" whatever the controller
        // holds.
        if (activity.isFinishing()) return "exit";
        switch (GameController.currentState) {
            case 0:
                DialogWindow dialog = ReflectionHelpers.getStaticField(MapScene.class, "dialog");
                // An open results dialog takes precedence over the level and pause states.
                if (dialog != null && dialog.getType() == 2) return "in-game: results";
                int play = ReflectionHelpers.getStaticField(MapScene.class, "state");
                return play == 1 ? "in-game: paused" : "in-game: level " + MapScene.getLevel();
            case 1: return "title";
            case 2:
                Object scene = ReflectionHelpers.getStaticField(SceneManager.class, "currentScene");
                return scene == null ? "menus" : "menus: scene " + ReflectionHelpers.getField(scene, "kind");
            case 3: return "level intro";
            case -1: return "exit";
            // Any other controller value, including any value before the game is set up, reads as
            // "starting".
            default: return "starting";
        }
    }

    private void report() {
        String now = stateName();
        if (!now.equals(state)) {
            state = now;
            // Only changes are logged, each with its frame count.
            if (out != null) out.println("frame " + frame + ": " + now);
        }
    }
}
