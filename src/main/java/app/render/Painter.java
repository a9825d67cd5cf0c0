/*
 * Fixed-point geometry helpers and sprite-tiling routines for UI frames on an 800 by 480 screen.
 * The dot product, segment projection and angle functions work on 16.16 values. projectOntoSegment
 * leaves its by-products in the public static fields, so callers read them right after the call.
 * Row routines tile a body sprite across a width rounded up to whole tiles, then add end caps. Box
 * routines clip each pass with GlGraphics and restore the full-screen clip before drawing corners.
 */
package app.render;

import app.game.FixedMath;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;

public final class Painter {
    /**
     * Results of the last projectOntoSegment call: the offset from the nearest point to the query
     * point, the nearest point itself, and FixedMath.hypotFixed of that offset.
     */
    public static int deltaX;
    public static int deltaY;
    public static int nearestX;
    public static int nearestY;
    public static int nearestAngle;

    /**
     * Rounds width up to whole sprite 472 tiles. With 16-pixel tiles, 20 becomes 32 and 32 stays
     * 32.
     */
    public static int alignWidth(int width) {
        int tile = SpriteManager.getSpriteWidth(472);
        return tile * ((width + tile - 1) / tile);
    }

    private static int alignToTick(int remainder, int width) {
        int tile = SpriteManager.getSpriteWidth(503);
        // return width rounded UP to nearest tile multiple
        return ((width + tile - 1) / tile) * tile;
    }

    /**
     * Each product is shifted back to 16.16 before adding, so each term is truncated on its own.
     * The long sum cannot overflow.
     */
    public static long dotProductWide(int a, int b, int c, int d) {
        return (((long) a * c) >> 16) + (((long) b * d) >> 16);
    }

    /**
     * Like dotProductWide, but each term is cut to int, so a sum beyond int range wraps.
     */
    public static int dotProduct(int a, int b, int c, int d) {
        return (int) (((long) a * c) >> 16) + (int) (((long) b * d) >> 16);
    }

    /**
     * Returns t in 16.16, where 65536 is x1. t is not clamped, so points beyond either end project
     * onto the extended line. For example, segment (0,0) to (10.0,0) with point (5.0,y) gives t =
     * 32768.
     */
    public static int projectOntoSegment(int px, int py, int x0, int y0, int x1, int y1) {
        long dx = x1 - x0;
        long dy = y1 - y0;
        long distSq = dx * dx + dy * dy;
        // Dividing the squared length by 65536 makes numerator over denom a 16.16 ratio. denom
        // must be nonzero, so distSq must be at least 65536, or the long division throws
        // ArithmeticException.
        long denom = distSq >> 16;
        long numerator = (long) dotProductWide(px - x0, py - y0, (int) dx, (int) dy) << 16;
        long t = numerator / denom;
        int ix = (int) (x0 + ((dx * t) >> 16));
        int iy = (int) (y0 + ((dy * t) >> 16));
        deltaX = px - ix;
        deltaY = py - iy;
        nearestX = ix;
        nearestY = iy;
        nearestAngle = FixedMath.hypotFixed(deltaX, deltaY);
        return (int) t;
    }

    /**
     * Approximates the direction of (cos, sin) on a 65536-per-turn scale with a linear ratio per
     * quadrant, not a true arctangent. Only the ratio matters, so any common scale works, and both
     * zero gives -1. Examples: (1,0) gives 0, (1,1) gives 8192, (0,1) gives 16384, (-1,0) gives
     * 32768 and (1,-1) gives 57344.
     */
    public static int computeAngle(int cos, int sin) {
        long abs = Math.abs(sin);
        int angle;
        long total;
        if (cos >= 0) {
            total = cos + abs;
            if (total == 0L) {
                angle = -1;
            } else {
                // abs is long, so the shift happens in long and cannot overflow. The quotient lies
                // in -8192..8192.
                int quotient = (int) (((cos - abs) << 13) / total);
                angle = 8192 - quotient;
            }
        } else {
            total = abs - cos;
            if (total == 0L) {
                angle = -1;
            } else {
                int quotient = (int) (((cos + abs) << 13) / total);
                angle = 24576 - quotient;
            }
        }
        return sin < 0 ? 65536 - angle : angle;
    }

    /**
     * Each setIndex owns nine consecutive sprites starting at 463 + 9 * setIndex: one fill, four
     * edges and four corners. Tile counts round up, and the fill sprite's width also serves as its
     * height.
     */
    public static void drawGrid(int setIndex, int x, int y, int width, int height) {
        int base = setIndex * 9;
        int spriteSize = SpriteManager.getSpriteWidth(base + 463);
        int cols = (width + spriteSize - 1) / spriteSize;
        int rows = (height + spriteSize - 1) / spriteSize;
        GlGraphics.setClip(x, y, width, height);
        for (int row = 0, py = y; row < rows; row++, py += spriteSize)
            for (int col = 0, px = x; col < cols; col++, px += spriteSize)
                SpriteManager.drawSprite(base + 463, px, py);
        // Top and bottom edges sit at y and y + height. The clip spans the full screen height but
        // only the box's columns, which trims horizontal overhang.
        GlGraphics.setClip(x, 0, width, 480);
        for (int col = 0, px = x; col < cols; col++, px += spriteSize) {
            SpriteManager.drawSprite(base + 471, px, y);
            SpriteManager.drawSprite(base + 464, px, y + height);
        }
        GlGraphics.setClip(0, y, 800, height);
        for (int row = 0, py = y; row < rows; row++, py += spriteSize) {
            SpriteManager.drawSprite(base + 465, x, py);
            SpriteManager.drawSprite(base + 468, x + width, py);
        }
        // Corners come last, with no clip, so they cover the edge ends.
        GlGraphics.setClip(0, 0, 800, 480);
        SpriteManager.drawSprite(base + 467, x, y);
        SpriteManager.drawSprite(base + 470, x + width, y);
        SpriteManager.drawSprite(base + 466, x, y + height);
        SpriteManager.drawSprite(base + 469, x + width, y + height);
    }

    /**
     * Draws a row centred on cx. It uses body tiles of sprite 503, or 507 when selected, and a
     * right cap of 502 or 506. It adds an extra body tile just left of the start and an optional
     * header row. Icon 521 + index * 4 + colorState goes at the left end, centred vertically on
     * the body.
     */
    public static void drawBar(int index, int colorState, int cx, int y, int width, boolean selected, boolean showFill) {
        int align = alignToTick(0, width);
        int offset = 0;
        if (selected) offset += 4;
        int tileW = SpriteManager.getSpriteWidth(503 + offset);
        int drawn = 0;
        int x = cx - (align >> 1);
        // The loop stops once the drawn width reaches align, so x ends at the right edge, where
        // the cap goes.
        while (drawn < align) {
            SpriteManager.drawSprite(503 + offset, x, y);
            x += tileW;
            drawn += tileW;
        }
        SpriteManager.drawSprite(502 + offset, x, y);
        SpriteManager.drawSprite(503 + offset, cx - (align >> 1) - SpriteManager.getSpriteWidth(503 + offset), y);
        if (showFill) drawHeaderRow(cx, y, align, true);
        int fillY = ((SpriteManager.getSpriteHeight(503 + offset) - SpriteManager.getSpriteHeight(521)) >> 1) + y;
        SpriteManager.drawSprite(521 + (index * 4 + colorState), cx - (align >> 1), fillY);
    }

    public static void drawCentered(int cx, int y, int index, int colorState) {
        // Raises the icon by half the height of sprite 521, so y marks its vertical centre.
        SpriteManager.drawSprite(521 + index * 4 + colorState, cx + (SpriteManager.getSpriteWidth(521) >> 1), y - (SpriteManager.getSpriteHeight(521) >> 1));
    }

    public static void drawHeaderRow(int cx, int y, int width, boolean small) {
        int align = alignToTick(0, width);
        // Half the height difference centres the 460 row vertically on a 503-high row. Caps 458
        // and 459 bound it at the same aligned width drawBar uses.
        int bevelOverlap = (SpriteManager.getSpriteHeight(460) - SpriteManager.getSpriteHeight(503)) >> 1;
        int tileW = SpriteManager.getSpriteWidth(460);
        int drawn = 0;
        int x = cx - (align >> 1);
        while (drawn < align) {
            SpriteManager.drawSprite(460, x, y - bevelOverlap);
            x += tileW;
            drawn += tileW;
        }
        SpriteManager.drawSprite(458, cx - (align >> 1), y - bevelOverlap);
        SpriteManager.drawSprite(459, x, y - bevelOverlap);
    }

    public static int alignWidthAlt(int width) {
        int tile = SpriteManager.getSpriteWidth(472);
        return tile * ((width + tile - 1) / tile);
    }

    /**
     * Width left once caps 501 and 502 are removed. It goes negative for widths narrower than both
     * caps.
     */
    public static int innerWidth(int width) {
        return width - (SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502));
    }

    /**
     * Total width of a centred row: the aligned body plus both caps. outerSize computes the same
     * thing.
     */
    public static int outerWidth(int width) {
        return alignToTick(0, width) + SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502);
    }

    public static int outerSize(int width) {
        return alignToTick(0, width) + SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502);
    }

    /**
     * Covers the 800 by 480 screen with sprite 621 at the given alpha. Edge tiles may overhang.
     */
    public static void fillBackground(int alpha) {
        int tileW = SpriteManager.getSpriteWidth(621);
        int tileH = SpriteManager.getSpriteHeight(621);
        for (int y = 0; y < 480; y += tileH)
            for (int x = 0; x < 800; x += tileW)
                SpriteManager.drawSprite(621, x, y, 0, alpha);
    }

    /**
     * Groups digits in threes with dots: 1234567 becomes "1.234.567" and 123456 "123.456".
     * Negatives count the minus sign as a digit.
     */
    public static String formatScore(int score) {
        String text = score + "";
        if (text.length() > 3) {
            // Using one fewer than the length keeps the leading group at 1 to 3 characters. For
            // example, 7 characters give 2 groups and a 1-character head.
            int groups = (text.length() - 1) / 3;
            String result;
            int start = text.length() - groups * 3;
            result = text.substring(0, start);
            for (int i = 0; i < groups; i++) {
                result = result + "." + text.substring(start, start + 3);
                start += 3;
            }
            text = result;
        }
        return text;
    }

    /**
     * Flag bit 4 picks the top-left sprite: 490 when set, otherwise 481. Bits 1, 2, 0x10, 0x20,
     * 0x40 and 0x80 each add corner pieces under the box clip. The edges and corners then follow,
     * as in drawGrid.
     */
    public static void drawBorderBox(int x, int y, int width, int height, int flags) {
        int tileW = SpriteManager.getSpriteWidth(489);
        int tileH = SpriteManager.getSpriteWidth(483);
        GlGraphics.setClip(x, y, width, height);
        if ((flags & 4) == 0) SpriteManager.drawSprite(481, x, y);
        else SpriteManager.drawSprite(490, x, y);
        if ((flags & 0x1) != 0) {
            SpriteManager.drawSprite(496, x, y + height);
            SpriteManager.drawSprite(499, x + width, y);
        }
        if ((flags & 0x2) != 0) {
            SpriteManager.drawSprite(497, x, y);
            SpriteManager.drawSprite(498, x + width, y + height);
        }
        if ((flags & 0x10) != 0) SpriteManager.drawSprite(500, x, y + height);
        if ((flags & 0x20) != 0) SpriteManager.drawSprite(493, x + width, y);
        if ((flags & 0x40) != 0) SpriteManager.drawSprite(494, x, y + height);
        if ((flags & 0x80) != 0) SpriteManager.drawSprite(495, x + width, y + height);
        GlGraphics.setClip(x, 0, width, 480);
        for (int dx = 0; dx < width; dx += tileW) {
            SpriteManager.drawSprite(489, x + dx, y);
            SpriteManager.drawSprite(482, x + dx, y + height);
        }
        GlGraphics.setClip(0, y, 800, height);
        for (int dy = 0; dy < height; dy += tileH) {
            SpriteManager.drawSprite(483, x, y + dy);
            SpriteManager.drawSprite(486, x + width, y + dy);
        }
        GlGraphics.setClip(0, 0, 800, 480);
        SpriteManager.drawSprite(485, x, y);
        SpriteManager.drawSprite(488, x + width, y);
        SpriteManager.drawSprite(484, x, y + height);
        SpriteManager.drawSprite(487, x + width, y + height);
    }

    /**
     * Uses body tiles from 503 and caps 501 and 502. small switches all three to the variants four
     * higher: 507, 505 and 506.
     */
    public static void drawCenteredRow(int cx, int y, int width, boolean small) {
        int align = alignToTick(0, width);
        int offset = 0;
        if (small) offset += 4;
        int tileW = SpriteManager.getSpriteWidth(503 + offset);
        int drawn = 0;
        int x = cx - (align >> 1);
        while (drawn < align) {
            SpriteManager.drawSprite(503 + offset, x, y);
            x += tileW;
            drawn += tileW;
        }
        SpriteManager.drawSprite(501 + offset, cx - (align >> 1), y);
        SpriteManager.drawSprite(502 + offset, x, y);
    }

    /**
     * Same as drawCenteredRow, except the right cap is 504 or 508, and 509 is drawn over it when
     * cap is set.
     */
    public static void drawCenteredRowWithCap(int cx, int y, int width, boolean small, boolean cap) {
        int align = alignToTick(0, width);
        int offset = 0;
        if (small) offset += 4;
        int tileW = SpriteManager.getSpriteWidth(503 + offset);
        int drawn = 0;
        int x = cx - (align >> 1);
        while (drawn < align) {
            SpriteManager.drawSprite(503 + offset, x, y);
            x += tileW;
            drawn += tileW;
        }
        SpriteManager.drawSprite(501 + offset, cx - (align >> 1), y);
        SpriteManager.drawSprite(504 + offset, x, y);
        if (cap) SpriteManager.drawSprite(509, x, y);
    }
}
