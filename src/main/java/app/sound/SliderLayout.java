/*
 * Draws tiled frames, slider tracks, captions and a full-screen backdrop from sprites, and
 * supplies 16.16 fixed-point geometry. Drawing routines tile a repeating sprite across a span,
 * then place end caps or corners; clip rectangles keep edge tiles in their band and are reset to
 * the full 960x540 screen before corners are drawn. Width helpers round sizes up to whole tiles.
 * projectPoint leaves its results in the public static fields, which each call overwrites.
 */
package app.sound;

import app.achievement.FixedMath;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;

public final class SliderLayout {

    /**
     * Outputs of projectPoint: foot of the perpendicular, offset from it to the point, and that
     * offset's angle; read them right after the call.
     */
    public static int offsetX;
    public static int offsetY;
    public static int angle;
    public static int pointX;
    public static int pointY;

    /**
     * Rounds up to a whole number of sprite-472 widths: with a width of 16, 33 becomes 48 and 32
     * stays 32.
     */
    public static int alignUp(int value) {
        int unit = TextureManager.getSpriteWidth(472);
        int n = value + unit - 1;
        return unit * (n / unit);
    }

    /**
     * Returns a direction on a 0..65536 turn scale, linear in the x/y ratio inside each quadrant
     * rather than a true arctangent: (1,0) gives 0, (1,1) gives 8192, (0,1) gives 16384, (-1,0)
     * gives 32768, and negative y mirrors to 65536 minus that. The origin gives -1.
     */
    public static int computeAngle(int x, int y) {
        int val;
        long absY = Math.abs(y);
        if (x >= 0) {
            if (x + absY != 0L) {
                val = 8192 - (int) (((x - absY) << 13) / (absY + x));
            } else {
                val = -1;
            }
        } else {
            if (absY - x != 0L) {
                val = 24576 - (int) (((x + absY) << 13) / (absY - x));
            } else {
                val = -1;
            }
        }
        if (y < 0) {
            val = 65536 - val;
        }
        return val;
    }

    public static int dotProduct(int ax, int ay, int bx, int by) {
        return (int) ((long) ax * (long) bx >> 16) + (int) ((long) ay * (long) by >> 16);
    }

    /**
     * Projects P onto the line through A and B and returns t in 16.16, 0 at A and 65536 at B, not
     * clamped. Example: A=(0,0), B=(2,0), P=(1,3) give denom 262144, dot 131072, t 32768, foot
     * (1,0), offset (0,3). The squared length must stay nonzero after the shift, or the long
     * division throws ArithmeticException.
     */
    public static int projectPoint(int px, int py, int ax, int ay, int bx, int by) {
        long dx = bx - ax;
        long dy = by - ay;
        long denom = dx * dx + dy * dy >> 16;
        long t = ((long) dotProductLong(px - ax, py - ay, (int) dx, (int) dy) << 16) / denom;
        pointX = (int) ((dx * t >> 16) + ax);
        pointY = (int) (ay + (dy * t >> 16));
        offsetX = px - pointX;
        offsetY = py - pointY;
        angle = FixedMath.angleOf(offsetX, offsetY);
        return (int) t;
    }

    /**
     * The variant picks a block of nine sprites. Interior tiles are clipped to the box so partial
     * tiles are trimmed; top and bottom edges are clipped only horizontally and side edges only
     * vertically so they can sit outside the box, and corners go last over the edge ends.
     */
    public static void drawGrid(int variant, int x, int y, int width, int height) {
        int base = variant * 9;
        int cell = TextureManager.getSpriteWidth(base + 463);
        int cols = (width + cell - 1) / cell;
        int rows = (height + cell - 1) / cell;
        Renderer.setClip(x, y, width, height);
        int rowY = y;
        for (int r = 0; r < rows; r++) {
            int colX = x;
            for (int c = 0; c < cols; c++) {
                TextureManager.drawSprite(base + 463, colX, rowY);
                colX += cell;
            }
            rowY += cell;
        }
        Renderer.setClip(x, 0, width, 540);
        int tileX = x;
        for (int c = 0; c < cols; c++) {
            TextureManager.drawSprite(base + 471, tileX, y);
            TextureManager.drawSprite(base + 464, tileX, y + height);
            tileX += cell;
        }
        Renderer.setClip(0, y, 960, height);
        int tileY = y;
        for (int r = 0; r < rows; r++) {
            TextureManager.drawSprite(base + 465, x, tileY);
            TextureManager.drawSprite(base + 468, x + width, tileY);
            tileY += cell;
        }
        Renderer.setClip(0, 0, 960, 540);
        TextureManager.drawSprite(base + 467, x, y);
        TextureManager.drawSprite(base + 470, x + width, y);
        TextureManager.drawSprite(base + 466, x, y + height);
        TextureManager.drawSprite(base + 469, x + width, y + height);
    }

    public static int alignUp2(int value) {
        int unit = TextureManager.getSpriteWidth(472);
        int n = value + unit - 1;
        return unit * (n / unit);
    }

    /**
     * Rounds a track width up to whole sprite-503 widths, the unit every track routine tiles by.
     */
    private static int alignUpToTrackStep(int style, int width) {
        int unit = TextureManager.getSpriteWidth(503);
        int n = width + unit - 1;
        return unit * (n / unit);
    }

    public static long dotProductLong(int ax, int ay, int bx, int by) {
        return ((long) ax * (long) bx >> 16) + ((long) ay * (long) by >> 16);
    }

    /**
     * Bit 4 picks one of two top-left sprites and bits 1, 2, 16, 32, 64 and 128 each add overlays;
     * the edge loops rely on the band clips to trim their last tile, and the corners are drawn
     * last over the edge ends.
     */
    public static void drawBorderBox(int x, int y, int w, int h, int flags) {
        int stepX = TextureManager.getSpriteWidth(489);
        int stepY = TextureManager.getSpriteWidth(483);
        Renderer.setClip(x, y, w, h);
        if ((flags & 4) == 0) {
            TextureManager.drawSprite(481, x, y);
        } else {
            TextureManager.drawSprite(490, x, y);
        }
        if ((flags & 1) != 0) {
            TextureManager.drawSprite(496, x, y + h);
            TextureManager.drawSprite(499, x + w, y);
        }
        if ((flags & 2) != 0) {
            TextureManager.drawSprite(497, x, y);
            TextureManager.drawSprite(498, x + w, y + h);
        }
        if ((flags & 16) != 0) {
            TextureManager.drawSprite(500, x, y + h);
        }
        if ((flags & 32) != 0) {
            TextureManager.drawSprite(493, x + w, y);
        }
        if ((flags & 64) != 0) {
            TextureManager.drawSprite(494, x, y + h);
        }
        if ((flags & 128) != 0) {
            TextureManager.drawSprite(495, x + w, y + h);
        }

        Renderer.setClip(x, 0, w, 540);
        for (int i = 0; i < w; i += stepX) {
            TextureManager.drawSprite(489, x + i, y);
            TextureManager.drawSprite(482, x + i, y + h);
        }

        Renderer.setClip(0, y, 960, h);
        for (int j = 0; j < h; j += stepY) {
            TextureManager.drawSprite(483, x, y + j);
            TextureManager.drawSprite(486, x + w, y + j);
        }

        Renderer.setClip(0, 0, 960, 540);
        TextureManager.drawSprite(485, x, y);
        TextureManager.drawSprite(488, x + w, y);
        TextureManager.drawSprite(484, x, y + h);
        TextureManager.drawSprite(487, x + w, y + h);
    }

    /**
     * pressed shifts the track sprites by 4 to a second set and style*4+variant picks the icon.
     * Body tiles run right from leftX with the cap after the last, one extra tile sits left of
     * leftX, and the icon, drawn after the optional caption, is centred on the body height.
     */
    public static void drawSliderBox(int style, int variant, int centerX, int centerY, int trackWidth, boolean pressed, boolean leftEnd) {
        int alignedWidth = alignUpToTrackStep(0, trackWidth);
        int slot = style * 4 + variant;
        int row = pressed ? 4 : 0;
        int stepW = TextureManager.getSpriteWidth(row + 503);
        int leftX = centerX - (alignedWidth >> 1);
        int x = leftX;
        for (int i = 0; i < alignedWidth; i += stepW) {
            TextureManager.drawSprite(row + 503, x, centerY);
            x += stepW;
        }
        TextureManager.drawSprite(row + 502, x, centerY);
        TextureManager.drawSprite(row + 503, leftX - TextureManager.getSpriteWidth(row + 503), centerY);
        if (leftEnd) {
            drawCaption(centerX, centerY, alignedWidth, true);
        }
        int iconY = centerY + (TextureManager.getSpriteHeight(row + 503) - TextureManager.getSpriteHeight(521) >> 1);
        TextureManager.drawSprite(slot + 521, leftX, iconY);
    }

    public static void drawTrack(int centerX, int centerY, int trackWidth, boolean pressed) {
        int alignedWidth = alignUpToTrackStep(0, trackWidth);
        int row = pressed ? 4 : 0;
        int stepW = TextureManager.getSpriteWidth(row + 503);
        int leftX = centerX - (alignedWidth >> 1);
        int x = leftX;
        for (int i = 0; i < alignedWidth; i += stepW) {
            TextureManager.drawSprite(row + 503, x, centerY);
            x += stepW;
        }
        // Caps go after the body, so the left cap overlays the first tile and the right cap starts
        // where tiling stopped.
        TextureManager.drawSprite(row + 501, leftX, centerY);
        TextureManager.drawSprite(row + 502, x, centerY);
    }

    public static void drawTrackWithCap(int centerX, int centerY, int trackWidth, boolean pressed, boolean showMarker) {
        int alignedWidth = alignUpToTrackStep(0, trackWidth);
        int row = pressed ? 4 : 0;
        int stepW = TextureManager.getSpriteWidth(row + 503);
        int leftX = centerX - (alignedWidth >> 1);
        int x = leftX;
        for (int i = 0; i < alignedWidth; i += stepW) {
            TextureManager.drawSprite(row + 503, x, centerY);
            x += stepW;
        }
        TextureManager.drawSprite(row + 501, leftX, centerY);
        TextureManager.drawSprite(row + 504, x, centerY);
        if (showMarker) {
            TextureManager.drawSprite(509, x, centerY);
        }
    }

    public static void drawCaption(int centerX, int centerY, int trackWidth, boolean rightEnd) {
        int alignedWidth = alignUpToTrackStep(0, trackWidth);
        int stepW = TextureManager.getSpriteWidth(460);
        // Half the height difference between caption strip and track body, so the strip is centred
        // on the track vertically.
        int offsetY = (TextureManager.getSpriteHeight(460) - TextureManager.getSpriteHeight(503)) >> 1;
        int leftX = centerX - (alignedWidth >> 1);
        int x = leftX;
        for (int i = 0; i < alignedWidth; i += stepW) {
            TextureManager.drawSprite(460, x, centerY - offsetY);
            x += stepW;
        }
        TextureManager.drawSprite(458, leftX, centerY - offsetY);
        TextureManager.drawSprite(459, x, centerY - offsetY);
    }

    public static int insetWidth(int trackWidth) {
        return trackWidth - (TextureManager.getSpriteWidth(501) + TextureManager.getSpriteWidth(502));
    }

    public static void centerIcon(int centerX, int centerY, int style, int variant) {
        TextureManager.drawSprite(style * 4 + variant + 521, centerX + (TextureManager.getSpriteWidth(521) >> 1), centerY - (TextureManager.getSpriteHeight(521) >> 1));
    }

    /**
     * Aligned body width plus the widths of sprites 501 and 502; insetWidth subtracts the same two
     * widths.
     */
    public static int measureWidth(int trackWidth) {
        return alignUpToTrackStep(0, trackWidth) + TextureManager.getSpriteWidth(501) + TextureManager.getSpriteWidth(502);
    }

    public static int measureWidthWithEnds(int trackWidth) {
        return alignUpToTrackStep(0, trackWidth) + TextureManager.getSpriteWidth(501) + TextureManager.getSpriteWidth(502);
    }

    /**
     * Sprite 621 must have nonzero size, or the loops never advance.
     */
    public static void fillBackground(int alpha) {
        int cellW = TextureManager.getSpriteWidth(621);
        int cellH = TextureManager.getSpriteHeight(621);
        int y = 0;
        while (y < 540) {
            int x = 0;
            while (x < 960) {
                TextureManager.drawSprite(621, x, y, 0, alpha);
                x += cellW;
            }
            y += cellH;
        }
    }

    public static String formatWithSeparators(int value) {
        String numberString = "" + value;
        if (numberString.length() > 3) {
            // 123456 gives groups 1 and start 3, so "123.456"; 1234567 gives groups 2 and start 1,
            // so "1.234.567".
            int groups = (numberString.length() - 1) / 3;
            int start = numberString.length() - groups * 3;
            // Leading digits stay in front as the first group, which holds 1 to 3 digits.
            String result = numberString.substring(0, start);
            for (int i = 0; i < groups; i++) {
                result = result + "." + numberString.substring(start, start + 3);
                start += 3;
            }
            numberString = result;
        }
        return numberString;
    }
}
