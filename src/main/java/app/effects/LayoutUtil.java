/*
 * Draws skinned UI pieces by tiling TextureCache frames picked by fixed frame numbers, and does
 * 16.16 fixed-point geometry. Sizes are rounded up to whole tiles using frame widths, and drawGrid
 * and drawFrame use GraphicsRenderer clip rectangles to cut the overhanging last tile, then
 * restore the clip to the 1280 by 752 area. projectOntoSegment returns its parameter and leaves
 * its other results in the public static fields, which hold only the values of the latest call by
 * any caller.
 */
package app.effects;

import app.leaderboard.service.FriendsCallback;
import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;

public final class LayoutUtil {
    /**
     * The point's offset from its projection, from the last projectOntoSegment call.
     */
    public static int dx;
    public static int dy;
    /**
     * The projected point on the segment's line from the last projectOntoSegment call.
     */
    public static int pointX;
    public static int pointY;
    /**
     * FriendsCallback.fixedMagnitude of (dx, dy) from the last projection.
     */
    public static int distance;

    public static int alignToCell(int px) {
        int cellW = TextureCache.getFrameWidth(472);
        // Rounds up to whole frame-472 widths: with width 32, 70 becomes 96 and 64 stays 64;
        // alignToCellUp computes the same.
        return cellW * ((px + cellW - 1) / cellW);
    }

    /**
     * Pseudo-angle on a 65536-per-turn scale, built from (dx-|dy|)/(dx+|dy|) in each half-plane
     * rather than an arctangent: (1,0) gives 0, (1,1) gives 8192, (0,1) gives 16384, (-1,0) gives
     * 32768 and (0,-1) gives 49152. Only (0,0) returns -1.
     */
    public static int angleOf(int dx, int dy) {
        int result;
        long absDy = Math.abs(dy);
        if (dx >= 0) {
            if (dx + absDy != 0L)
                result = 8192 - (int) ((dx - absDy << 13) / (absDy + dx));
            else
                result = -1;
        } else {
            if (absDy - dx != 0L)
                result = 24576 - (int) ((dx + absDy << 13) / (absDy - dx));
            else
                result = -1;
        }
        if (dy < 0)
            result = 65536 - result;
        return result;
    }

    /**
     * Each product is shifted down by 16 and truncated to int before adding; dotProductLong keeps
     * the sum in a long.
     */
    public static int dotScaled(int dx, int dy, int pitch, int yaw) {
        return (int) ((long) dx * pitch >> 16) + (int) ((long) dy * yaw >> 16);
    }

    public static int projectOntoSegment(int px, int py, int ax, int ay, int bx, int by) {
        long scaleX = bx - ax;
        long scaleY = by - ay;
        // t is 16.16, 0 at a and 0x10000 at b, and is not clamped. The squared length is shifted
        // down by 16 first, so it must reach 65536 or the division throws ArithmeticException.
        // Example: a (0,0), b (0x20000,0), p (0x10000,0x10000) gives dot 131072, divisor 262144
        // and t 32768, so pointX 0x10000, pointY 0, dy 0x10000.
        long t = ((dotProductLong(px - ax, py - ay, (int) scaleX, (int) scaleY) << 16) / ((scaleX * scaleX) + (scaleY * scaleY) >> 16));
        pointX = (int) ((scaleX * t >> 16) + (ax));
        pointY = (int) ((ay) + (scaleY * t >> 16));
        dx = px - pointX;
        dy = py - pointY;
        distance = FriendsCallback.fixedMagnitude(dx, dy);
        return (int) t;
    }

    public static void drawGrid(int mode, int x, int y, int w, int h) {
        // Each mode owns nine consecutive frames from 463 + mode*9, drawn as the fill, four edge
        // rows and four corners.
        int base = mode * 9;
        int tile = TextureCache.getFrameWidth(base + 463);
        // Counts round up and the box clip cuts the overhang; the fill frame's width is the step
        // both across and down.
        int cols = (w + tile - 1) / tile;
        int rows = (h + tile - 1) / tile;
        GraphicsRenderer.setClip(x, y, w, h);
        int pos = y;
        for (int row = 0; row < rows; row++) {
            int drawX = x;
            for (int col = 0; col < cols; col++) {
                TextureCache.draw(base + 463, drawX, pos);
                drawX += tile;
            }
            pos += tile;
        }
        // Edge rows are clipped only to the box's columns, so they may extend above and below it.
        GraphicsRenderer.setClip(x, 0, w, 752);
        pos = x;
        int k;
        for (int col = 0; col < cols; col++) {
            TextureCache.draw(base + 471, pos, y);
            TextureCache.draw(base + 464, pos, y + h);
            pos += tile;
        }
        GraphicsRenderer.setClip(0, y, 1280, h);
        pos = y;
        for (k = 0; k < rows; k++) {
            TextureCache.draw(base + 465, x, pos);
            TextureCache.draw(base + 468, x + w, pos);
            pos += tile;
        }
        // Restoring the full clip before the corners keeps them uncut and leaves later drawing
        // unclipped.
        GraphicsRenderer.setClip(0, 0, 1280, 752);
        TextureCache.draw(base + 467, x, y);
        TextureCache.draw(base + 470, x + w, y);
        TextureCache.draw(base + 466, x, y + h);
        k = base + 469;
        TextureCache.draw(k, x + w, y + h);
    }

    public static void drawSlider(int style, int variant, int x, int y, int width, boolean left, boolean right) {
        int _width = 0;
        int _size = cellRound(0, width);
        int _offset = style * 4 + variant;
        int _skin;
        // left adds 4 to each skin frame number, so 503 becomes 507.
        if (left)
            _skin = 0 + 4;
        else
            _skin = 0;
        int _step = TextureCache.getFrameWidth(_skin + 503);
        // The row is centered on x, starting half the rounded width to the left and repeating the
        // middle frame until that width is covered.
        int _startX = x - (_size >> 1);
        int _drawX = _startX;
        for (; _width < _size; _width += _step) {
            TextureCache.draw(_skin + 503, _drawX, y);
            _drawX += _step;
        }
        TextureCache.draw(_skin + 502, _drawX, y);
        TextureCache.draw(_skin + 503, _startX - TextureCache.getFrameWidth(_skin + 503), y);
        // The optional 460 row is drawn before the icon, so the icon stays on top.
        if (right)
            drawBottomLabels(x, y, _size, true);

        // Frame 521's height is used for every style and variant; with heights 40 and 24 the icon
        // sits 8 below y.
        int _textY = ((TextureCache.getFrameHeight(_skin + 503) - TextureCache.getFrameHeight(521)) >> 1) + y;
        // Icon frames follow 521 in groups of four per style.
        _offset += 521;
        TextureCache.draw(_offset, _startX, _textY);
    }

    public static void drawLabels(int x, int y, int width, boolean left) {
        int _width = 0;
        int size = cellRound(0, width);
        int _skin;
        if (left)
            _skin = 0 + 4;
        else
            _skin = 0;
        int _step = TextureCache.getFrameWidth(_skin + 503);
        int centerX = x - (size >> 1);
        int x_pos = centerX;
        for (; _width < size; _width += _step) {
            TextureCache.draw(_skin + 503, x_pos, y);
            x_pos += _step;
        }
        // drawLabels and drawScale draw the same row, then put 501 over its first tile and an end
        // frame at its right end: 502 here, 504 in drawScale.
        TextureCache.draw(_skin + 501, centerX, y);
        TextureCache.draw(_skin + 502, x_pos, y);
    }

    public static void drawScale(int x, int y, int width, boolean left, boolean right) {
        int _width = 0;
        int size = cellRound(0, width);
        int _skin;
        if (left)
            _skin = 0 + 4;
        else
            _skin = 0;
        int _step = TextureCache.getFrameWidth(_skin + 503);
        int centerX = x - (size >> 1);
        int x_pos = centerX;
        for (; _width < size; _width += _step) {
            TextureCache.draw(_skin + 503, x_pos, y);
            x_pos += _step;
        }
        TextureCache.draw(_skin + 501, centerX, y);
        TextureCache.draw(_skin + 504, x_pos, y);
        // right adds frame 509 at that same right end.
        if (right)
            TextureCache.draw(509, x_pos, y);
    }

    public static int alignToCellUp(int px) {
        int cellW = TextureCache.getFrameWidth(472);
        return cellW * ((px + cellW - 1) / cellW);
    }

    private static int cellRound(int pad, int sz) {
        int cell = TextureCache.getFrameWidth(503);
        // Rounds sz up to whole frame-503 widths: with width 16, 40 becomes 48 and 0 stays 0, in
        // which case the callers' loops draw nothing but their end frames still appear.
        return cell * ((sz + cell - 1) / cell);
    }

    public static void drawBottomLabels(int x, int y, int width, boolean right) {
        int size = cellRound(0, width);
        int step = TextureCache.getFrameWidth(460);
        // Half the height difference between frames 460 and 503, subtracted from y so a 460 row is
        // vertically centered on a 503 row at the same y.
        int off0 = (TextureCache.getFrameHeight(460) - TextureCache.getFrameHeight(503)) >> 1;
        int cellX = x - (size >> 1);
        int left = cellX;
        for (int i = 0; i < size; i += step) {
            TextureCache.draw(460, cellX, y - off0);
            cellX += step;
        }
        TextureCache.draw(458, left, y - off0);
        TextureCache.draw(459, cellX, y - off0);
    }

    public static long dotProductLong(int dx, int dy, int pitch, int yaw) {
        return ((long) dx * pitch >> 16) + ((long) dy * yaw >> 16);
    }

    public static void drawFrame(int x, int y, int w, int h, int flags) {
        // Edge loops step by frame 489's width across and 483's down, running while the offset is
        // under w or h, so the last tile can overhang and be clipped.
        int step1 = TextureCache.getFrameWidth(489);
        int step2 = TextureCache.getFrameWidth(483);
        GraphicsRenderer.setClip(x, y, w, h);
        // Bit 4 swaps the top-left frame from 481 to 490; bits 1, 2, 16, 32, 64 and 128 add frames
        // at the corners, all under the box clip.
        if ((flags & 4) == 0) {
            TextureCache.draw(481, x, y);
        } else {
            TextureCache.draw(490, x, y);
        }
        if ((flags & 1) != 0) {
            TextureCache.draw(496, x, y + h);
            TextureCache.draw(499, x + w, y);
        }
        if ((flags & 2) != 0) {
            TextureCache.draw(497, x, y);
            TextureCache.draw(498, x + w, y + h);
        }
        if ((flags & 16) != 0)
            TextureCache.draw(500, x, y + h);
        if ((flags & 32) != 0)
            TextureCache.draw(493, x + w, y);
        if ((flags & 64) != 0)
            TextureCache.draw(494, x, y + h);
        if ((flags & 128) != 0)
            TextureCache.draw(495, x + w, y + h);
        // Top and bottom rows are clipped to the box's columns, sides to its rows, and the clip is
        // restored before corner frames 484, 485, 487 and 488.
        GraphicsRenderer.setClip(x, 0, w, 752);
        int off1 = 0;
        for (; off1 < w; off1 += step1) {
            TextureCache.draw(489, x + off1, y);
            TextureCache.draw(482, x + off1, y + h);
        }
        GraphicsRenderer.setClip(0, y, 1280, h);
        off1 = 0;
        for (; off1 < h; off1 += step2) {
            TextureCache.draw(483, x, y + off1);
            TextureCache.draw(486, x + w, y + off1);
        }
        GraphicsRenderer.setClip(0, 0, 1280, 752);
        TextureCache.draw(485, x, y);
        TextureCache.draw(488, x + w, y);
        TextureCache.draw(484, x, y + h);
        TextureCache.draw(487, x + w, y + h);
    }

    public static int remainingSpace(int px) {
        // Width left in px between end frames 501 and 502.
        return px - (TextureCache.getFrameWidth(501) + TextureCache.getFrameWidth(502));
    }

    public static void centerItem(int x, int y, int style, int variant) {
        // The offsets use frame 521's half width and half height for every variant.
        int frame = style * 4 + variant + 521;
        int centerX = TextureCache.getFrameWidth(521) >> 1;
        int centerY = TextureCache.getFrameHeight(521) >> 1;
        TextureCache.draw(frame, centerX + x, y - centerY);
    }

    public static int totalExtent(int px) {
        // Rounded row width plus both end frames; paddedExtent returns the same value.
        return cellRound(0, px) + TextureCache.getFrameWidth(501) + TextureCache.getFrameWidth(502);
    }

    public static int paddedExtent(int px) {
        return cellRound(0, px) + TextureCache.getFrameWidth(501) + TextureCache.getFrameWidth(502);
    }

    public static void fillBackground(int alpha) {
        int w = TextureCache.getFrameWidth(621);
        int h = TextureCache.getFrameHeight(621);
        // Covers the 1280 by 752 area from the origin, passing 0 and alpha to each draw; the last
        // row and column may overhang.
        for (int y = 0; y < 752; y += h) {
            for (int x = 0; x < 1280; x += w) {
                TextureCache.draw(621, x, y, 0, alpha);
            }
        }
    }

    public static String formatThousands(int value) {
        String s = value + "";
        if (s.length() > 3) {
            // leading digits before the first separator are never empty
            int groups = (s.length() - 1) / 3;
            // Example: 1234567 has 7 digits, so groups is 2 and start 1, giving 1.234.567; 123456
            // gives start 3 and 123.456.
            int start = s.length() - groups * 3;
            String result = s.substring(0, start);
            for (int g = 0; g < groups; g++) {
                result += "." + s.substring(start, start + 3);
                start += 3;
            }
            s = result;
        }
        return s;
    }
}
