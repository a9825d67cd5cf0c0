package standin;

import dk.torlatro.android.PMGraphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native renderer librflib that dk.torlatro.android.PMGraphics loads (not in the
 * repository). It keeps the screen size, colour and clip that the game sets and paints each fill
 * and image call into an image of the logical screen; an image call is painted as its
 * destination box in a colour taken from its texture id (colorOf). frame() and writeFrame give the
 * picture. Arguments are read as the game's callers pass them (GlGraphics.drawImage, setScreen).
 */
@Implements(value = PMGraphics.class, isInAndroidSdk = false)
public class ShadowPMGraphics {
    private static BufferedImage frame;
    private static Graphics2D g;
    private static int width;
    private static int height;
    private static int color;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    @Resetter
    public static void reset() {
        frame = null;
        g = null;
        color = 0;
    }

    /** The colour an image call with this texture id is painted in (opaque RGB). */
    public static int colorOf(int textureId) {
        return Color.HSBtoRGB((textureId * 0.618034f) % 1f, 0.7f, 0.9f) & 0xFFFFFF;
    }

    /** The picture of the logical screen as drawn so far. */
    public static BufferedImage frame() {
        screen();
        return frame;
    }

    /** The RGB of one pixel of the logical screen. */
    public static int pixel(int x, int y) {
        return frame().getRGB(x, y) & 0xFFFFFF;
    }

    public static void writeFrame(File file) throws IOException {
        ImageIO.write(frame(), "png", file);
    }

    private static Graphics2D screen() {
        if (frame == null) {
            resize(800, 480);
        }
        return g;
    }

    private static void resize(int w, int h) {
        width = w;
        height = h;
        frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = frame.createGraphics();
        setClip(0, 0, w, h);
    }

    private static Graphics2D paint() {
        Graphics2D p = screen();
        p.setColor(new Color(color));
        return p;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init() {
        screen();
    }

    @Implementation
    protected static void deinit() {
    }

    /** The game passes the logical size first (800, 480), then its offsets on the real screen. */
    @Implementation
    protected static void setScreen(int width, int height, int colorDepth, int maxColorEntriesCount, boolean hasDoubleBuffering) {
        resize(width, height);
    }

    @Implementation
    protected static void beginFrame() {
        screen();
    }

    @Implementation
    protected static void flush() {
    }

    @Implementation
    protected static void setDirty(boolean b) {
    }

    @Implementation
    protected static int getTargetWidth() {
        screen();
        return width;
    }

    @Implementation
    protected static void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    @Implementation
    protected static void setColor(int red, int green, int blue) {
        color = (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    @Implementation
    protected static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        screen().setClip(x, y, w, h);
    }

    @Implementation
    protected static int getClipX() {
        screen();
        return clipX;
    }

    @Implementation
    protected static int getClipY() {
        screen();
        return clipY;
    }

    @Implementation
    protected static int getClipWidth() {
        screen();
        return clipWidth;
    }

    @Implementation
    protected static int getClipHeight() {
        screen();
        return clipHeight;
    }

    /** Fills the whole screen, clip aside, with the current colour. */
    @Implementation
    protected static void clear() {
        Graphics2D p = paint();
        p.setClip(null);
        p.fillRect(0, 0, width, height);
        p.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    @Implementation
    protected static void fillRect(int x, int y, int w, int h) {
        paint().fillRect(x, y, w, h);
    }

    /**
     * As GlGraphics.drawImage calls it: texture, draw mode, sprite size, origin, 16.16 texture
     * corners, screen position, mirroring, angle in degrees, alpha 0-255 and 16.16 scales. The
     * sprite's origin lands on (x, y); the box is turned and scaled about that point.
     */
    @Implementation
    protected static void drawImage(int texture, int mode, short w, short h, short originX, short originY,
            int u0, int v0, int u1, int v1, int x, int y, boolean flip, int angle, int alpha, int scaleX, int scaleY) {
        Graphics2D p = screen();
        AffineTransform saved = p.getTransform();
        p.translate(x, y);
        p.rotate(Math.toRadians(angle));
        p.scale((flip ? -scaleX : scaleX) / 65536.0, scaleY / 65536.0);
        p.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(255, alpha)) / 255f));
        p.setColor(new Color(colorOf(texture)));
        p.fillRect(-originX, -originY, w, h);
        p.setComposite(AlphaComposite.SrcOver);
        p.setTransform(saved);
    }
}
