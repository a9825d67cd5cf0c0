/*
 * Static drawing helpers for a 480x320 screen that build frames, boxes and centered rows from
 * repeated sprite tiles, plus 16.16 fixed-point vector math. drawFrame and drawBox first fill with
 * whole tiles, rounded up to full cells. They then clip each edge strip so the last partial tile
 * is cut, and reset the clip to the full screen before placing corners. Row widths are rounded up
 * to sprite 503's width. paddedWidth and subtractEdges convert between a body width and the width
 * including both end caps. projectOntoSegment writes its results into the public static fields, so
 * those fields hold only the latest call's values.
 */
package app.leaderboard;

import app.social.LeaderboardFetchTask;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;

public final class PageLayout {

    /**
     * Results of the last projectOntoSegment call: the foot point, the offset from it to the input
     * point, and that offset's length.
     */
    public static int offsetX;
    public static int offsetY;
    public static int pointX;
    public static int pointY;
    public static int distance;

    public static int alignToCell(int width) {
        int cell = SpriteManager.getSpriteWidth(472);
        // Rounds up to a multiple of sprite 472's width. With a 16-pixel cell, 33 becomes 48 and
        // 32 stays 32.
        return cell * ((width + cell - 1) / cell);
    }

    // Approximates the angle of the vector (x, y), a full turn being 65536.
    public static int computeAngle(int x, int y) {
        long absP = Math.abs(y);
        int angle;

        // For x >= 0 the ratio maps the positive x-axis to 0 and the diagonal x == |y| to 8192, an
        // eighth turn. The x < 0 branch continues from 24576, so (-1, 0) gives 32768. Negative y
        // mirrors to 65536 - angle, and (0, 0) gives -1.
        if (x >= 0) {
            long ax1 = x - absP;
            long ax2 = x + absP;
            angle = ax2 != 0 ? 8192 - (int) ((ax1 << 13) / ax2) : -1;
        } else {
            long ax1 = x + absP;
            long ax2 = absP - x;
            angle = ax2 != 0 ? 24576 - (int) ((ax1 << 13) / ax2) : -1;
        }
        return y < 0 ? 65536 - angle : angle;
    }

    public static int weightedSum(int x1, int y1, int x2, int y2) {
        // Dot product of two 16.16 vectors. Each term is shifted back to 16.16 before the int sum,
        // which can wrap where weightedSumLong does not.
        return (int) ((long) x1 * x2 >> 16) + (int) ((long) y1 * y2 >> 16);
    }

    public static int projectOntoSegment(int px, int py, int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long topDot = weightedSumLong(px - x1, py - y1, (int) dx, (int) dy);
        long lenSq = (dx * dx + dy * dy) >> 16;
        // t is the 16.16 position of the foot along the segment, 0 at (x1, y1) and 65536 at (x2,
        // y2). It is not clamped, so points beyond either end give t outside that range. When
        // lenSq shifts down to zero, the long division throws ArithmeticException.
        long t = (topDot << 16) / lenSq;

        pointX = (int) ((dx * t >> 16) + x1);
        pointY = (int) (y1 + (dy * t >> 16));
        offsetX = px - pointX;
        offsetY = py - pointY;
        distance = LeaderboardFetchTask.lengthFixed(offsetX, offsetY);
        return (int) t;
    }

    public static void drawFrame(int colorIndex, int x, int y, int w, int h) {
        // Each color owns nine consecutive sprites from 463 + 9*colorIndex. 463 is the fill tile,
        // 471 and 464 the top and bottom edges, 465 and 468 the left and right edges, and 467,
        // 470, 466 and 469 the corners.
        int base = colorIndex * 9;
        int cell = SpriteManager.getSpriteWidth(base + 463);
        // Cell counts round up. With w 50 and a 16-pixel cell, four columns are drawn and the clip
        // trims the last one.
        int cols = (w + cell - 1) / cell;
        int rows = (h + cell - 1) / cell;

        Renderer.setClip(x, y, w, h);
        int cy = y;
        for (int r = 0; r < rows; r++) {
            int cx = x;
            for (int c = 0; c < cols; c++) {
                SpriteManager.drawSprite(base + 463, cx, cy);
                cx += cell;
            }
            cy += cell;
        }

        // Horizontal edges are clipped only to the frame's columns over the full 320-pixel height,
        // so they can reach past y and y + h vertically but not sideways.
        Renderer.setClip(x, 0, w, 320);
        int bx = x;
        for (int c = 0; c < cols; c++) {
            SpriteManager.drawSprite(base + 471, bx, y);
            SpriteManager.drawSprite(base + 464, bx, y + h);
            bx += cell;
        }

        Renderer.setClip(0, y, 480, h);
        int cy2 = y;
        for (int r = 0; r < rows; r++) {
            SpriteManager.drawSprite(base + 465, x, cy2);
            SpriteManager.drawSprite(base + 468, x + w, cy2);
            cy2 += cell;
        }

        // Corners go last, over the whole screen, so they cover the ends of the edges.
        Renderer.setClip(0, 0, 480, 320);
        SpriteManager.drawSprite(base + 467, x, y);
        SpriteManager.drawSprite(base + 470, x + w, y);
        SpriteManager.drawSprite(base + 466, x, y + h);
        SpriteManager.drawSprite(base + 469, x + w, y + h);
    }

    public static void drawScrollBar(int spriteFamily, int sprite,
                                     int cx, int y, int width,
                                     boolean leftCap,
                                     boolean rightCap) {
        // leftCap switches to the sprite set four entries later, 506 and 507 instead of 502 and
        // 503.
        int offset = leftCap ? 4 : 0;
        int aligned = alignToCell0(0, width);

        int base1 = spriteFamily * 4 + sprite;
        int cell = SpriteManager.getSpriteWidth(503 + offset);
        int total = aligned;
        int startX = cx - (total >> 1);
        int x = startX;

        int i;
        for (i = 0; i < total; i += cell) {
            SpriteManager.drawSprite(503 + offset, x, y);
            x += cell;
        }

        SpriteManager.drawSprite(502 + offset, x, y);

        // One extra body tile sits a cell left of startX where a left cap would go.
        int lx = startX - SpriteManager.getSpriteWidth(503 + offset);
        SpriteManager.drawSprite(503 + offset, lx, y);

        if (rightCap)
            drawLabelRow(cx, y, total, true);

        int iconX = startX;
        int barH = SpriteManager.getSpriteHeight(503 + offset);
        int iconH = SpriteManager.getSpriteHeight(521);
        // Centers the icon on the bar by half the difference in height.
        int iconY = y + ((barH - iconH) >> 1);

        base1 = base1 + 521;
        SpriteManager.drawSprite(base1, iconX, iconY);
    }

    public static void drawCenteredRow(int cx, int y, int width, boolean active) {
        int offset = active ? 4 : 0;
        int total = alignToCell0(0, width);
        int cell = SpriteManager.getSpriteWidth(503 + offset);
        int startX = cx - (total >> 1);
        int x = startX;

        int i;
        for (i = 0; i < total; i += cell) {
            SpriteManager.drawSprite(503 + offset, x, y);
            x += cell;
        }

        // The left cap is drawn after the tiles, over the first one, while the right cap follows
        // the last tile at x.
        SpriteManager.drawSprite(501 + offset, startX, y);
        SpriteManager.drawSprite(502 + offset, x, y);
    }

    public static void drawCenteredRowWithEnd(int cx, int y, int width, boolean active, boolean showEnd) {
        int offset = active ? 4 : 0;
        int total = alignToCell0(0, width);
        int cell = SpriteManager.getSpriteWidth(503 + offset);
        int startX = cx - (total >> 1);
        int x = startX;

        int i;
        for (i = 0; i < total; i += cell) {
            SpriteManager.drawSprite(503 + offset, x, y);
            x += cell;
        }

        SpriteManager.drawSprite(501 + offset, startX, y);
        SpriteManager.drawSprite(504 + offset, x, y);

        // Sprite 509 is layered on top of the right end piece at the same position.
        if (showEnd)
            SpriteManager.drawSprite(509, x, y);
    }

    public static int alignToCell2(int width) {
        int cell = SpriteManager.getSpriteWidth(472);
        return cell * ((width + cell - 1) / cell);
    }

    /**
     * Rounds up to sprite 503's width; the first argument is ignored.
     */
    private static int alignToCell0(int unused, int width) {
        int cell = SpriteManager.getSpriteWidth(503);
        return cell * ((width + cell - 1) / cell);
    }

    public static long weightedSumLong(int x1, int y1, int x2, int y2) {
        // Unlike weightedSum, this adds the shifted products as a long, so the sum cannot wrap.
        return ((long) x1 * x2 >> 16) + ((long) y1 * y2 >> 16);
    }

    public static void drawBox(int cx, int cy, int outerW, int outerH,
                                int style) {
        int innerCellW = SpriteManager.getSpriteWidth(489);
        int innerCellH = SpriteManager.getSpriteWidth(483);

        Renderer.setClip(cx, cy, outerW, outerH);

        // Bit 4 of style picks the background sprite. Bits 1, 2 and 0x10 to 0x80 each add sprites
        // at particular corners, and the edges and corners drawn afterwards cover them.
        if ((style & 4) == 0)
            SpriteManager.drawSprite(481, cx, cy);
        else
            SpriteManager.drawSprite(490, cx, cy);

        if ((style & 1) != 0) {
            SpriteManager.drawSprite(496, cx, cy + outerH);
            SpriteManager.drawSprite(499, cx + outerW, cy);
        }
        if ((style & 2) != 0) {
            SpriteManager.drawSprite(497, cx, cy);
            SpriteManager.drawSprite(498, cx + outerW, cy + outerH);
        }
        if ((style & 0x10) != 0)
            SpriteManager.drawSprite(500, cx, cy + outerH);
        if ((style & 0x20) != 0)
            SpriteManager.drawSprite(493, cx + outerW, cy);
        if ((style & 0x40) != 0)
            SpriteManager.drawSprite(494, cx, cy + outerH);
        if ((style & 0x80) != 0)
            SpriteManager.drawSprite(495, cx + outerW, cy + outerH);

        Renderer.setClip(cx, 0, outerW, 320);
        for (int ix = 0; ix < outerW; ix += innerCellW) {
            SpriteManager.drawSprite(489, cx + ix, cy);
            SpriteManager.drawSprite(482, cx + ix, cy + outerH);
        }

        Renderer.setClip(0, cy, 480, outerH);
        for (int iy = 0; iy < outerH; iy += innerCellH) {
            SpriteManager.drawSprite(483, cx, cy + iy);
            SpriteManager.drawSprite(486, cx + outerW, cy + iy);
        }

        Renderer.setClip(0, 0, 480, 320);
        SpriteManager.drawSprite(485, cx, cy);
        SpriteManager.drawSprite(488, cx + outerW, cy);
        SpriteManager.drawSprite(484, cx, cy + outerH);
        SpriteManager.drawSprite(487, cx + outerW, cy + outerH);
    }

    public static void drawLabelRow(int cx, int y, int width, boolean bold) {
        int total = alignToCell0(0, width);
        int cell = SpriteManager.getSpriteWidth(460);

        int spriteH = SpriteManager.getSpriteHeight(460);
        int crownH = SpriteManager.getSpriteHeight(503);
        // Shifts the 460 tiles up by half their extra height over a 503 bar, so a label row and a
        // bar at the same y share a center line.
        int halfOffset = (spriteH - crownH) >> 1;
        int startX = cx - (total >> 1);
        int x = startX;

        int i;
        for (i = 0; i < total; i += cell) {
            SpriteManager.drawSprite(460, x, y - halfOffset);
            x += cell;
        }

        SpriteManager.drawSprite(458, startX, y - halfOffset);
        SpriteManager.drawSprite(459, x, y - halfOffset);
    }

    public static int subtractEdges(int width) {
        // Body width left after removing the 501 and 502 caps. paddedWidth goes the other way
        // after rounding up: body 40, cell 16 and caps of 8 each give 48 + 16 = 64.
        return width - (SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502));
    }

    public static void placeIcon(int x, int y, int spriteFamily, int sprite) {
        int w = SpriteManager.getSpriteWidth(521);
        int h = SpriteManager.getSpriteHeight(521);
        // Draws half a width right of x and half a height above y; the index picks one of four
        // sprites per family, counted from 521.
        SpriteManager.drawSprite(spriteFamily * 4 + sprite + 521, (w >> 1) + x, y - (h >> 1));
    }

    public static int paddedWidth(int width) {
        return alignToCell0(0, width) + SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502);
    }

    public static int paddedHeight(int width) {
        // Same computation as paddedWidth.
        return alignToCell0(0, width) + SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502);
    }

    public static void fillBackground(int alpha) {
        int cellW = SpriteManager.getSpriteWidth(621);
        int cellH = SpriteManager.getSpriteHeight(621);
        // Tiles sprite 621 over the 480x320 screen at the given alpha; partial tiles at the right
        // and bottom are drawn whole.
        for (int y = 0; y < 320; y += cellH)
            for (int x = 0; x < 480; x += cellW)
                SpriteManager.drawSprite(621, x, y, 0, alpha);
    }

    public static String formatThousands(int value) {
        // Digits are grouped in threes from the right with dots. 1234567 gives "1.234.567", and
        // 123456 gives "123.456" because the empty leading part skips the first dot.
        String num = "" + value;
        if (num.length() > 3) {
            int chunks = num.length() / 3;
            int offset = num.length() - chunks * 3;
            String grouped = num.substring(0, offset);
            for (int i = 0; i < chunks; i++) {
                if (grouped.length() > 0)
                    grouped = grouped + ".";
                grouped = grouped + num.substring(offset, offset + 3);
                offset += 3;
            }
            num = grouped;
        }
        return num;
    }
}
