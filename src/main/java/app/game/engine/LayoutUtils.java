/*
 * Static helpers for 16.16 fixed-point geometry and for tiling frames, bars and fills out of
 * TextureStore sprites on an 854 by 480 screen. projectPointOntoLine writes its nearest point,
 * offset and distance into the public static fields, so callers read them right after the call,
 * and each call overwrites them. The drawing methods round lengths up to whole tiles and draw
 * tiles before caps or corners so the latter paint on top. Those that narrow the clip set it back
 * to the full screen before finishing.
 */
package app.game.engine;

import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.leaderboard.service.ScoreSubmitter;

public final class LayoutUtils {
    public static int offsetX;
    public static int offsetY;
    public static int nearestX;
    public static int nearestY;
    public static int distance;

    public static int alignUpToCell(int size) {
        int cell = TextureStore.getSpriteWidth(472);
        // Rounds up to a whole number of cells: with a 16-pixel cell, 33 becomes 48 and 0 stays 0.
        // The sprite width must be nonzero.
        return cell * ((size + cell - 1) / cell);
    }

    // Approximate direction of (x, y), where a full turn is 65536.
    public static int computeAngle(int x, int y) {
        int result;
        long absY = Math.abs(y);
        if (x >= 0) {
            if (x + absY != 0) {
                // The ratio (x-|y|)/(x+|y|) runs from 1 on the +x axis to -1 on the y axis and
                // maps linearly onto 0..16384: (5,0) gives 0 and (0,5) gives 16384; the origin
                // yields -1.
                result = 8192 - (int) (((long) (x - absY) << 13) / (absY + x));
            } else {
                result = -1;
            }
        } else if (absY - x != 0) {
            // Same ratio for the left half: (-5,0) gives 32768.
            result = 24576 - (int) (((long) (x + absY) << 13) / (absY - x));
        } else {
            result = -1;
        }
        // Negative y mirrors the result, so (0,-5) gives 49152.
        if (y < 0) {
            return 65536 - result;
        }
        return result;
    }

    public static int dotProduct(int ax, int ay, int bx, int by) {
        // Each product is shifted back to 16.16 before adding, so (1.0, 0) dotted with itself is
        // 65536.
        return ((int) ((((long) ax) * ((long) bx)) >> 16)) + ((int) ((((long) ay) * ((long) by)) >> 16));
    }

    // Projects (px, py) onto the line through a and b; stores the nearest point, offset and distance.
    public static int projectPointOntoLine(int px, int py, int ax, int ay, int bx, int by) {
        long dx = bx - ax;
        long dy = by - ay;
        long t = dotProductLong(px - ax, py - ay, (int) dx, (int) dy);
        // fixedT is the 16.16 parameter along a to b, dot(p-a, d)/|d|^2, with 0 at a and 65536 at
        // b and no clamping; a and b must be far enough apart that (dx*dx+dy*dy)>>16 is nonzero,
        // or the division throws.
        long fixedT = (t << 16) / ((dx * dx + dy * dy) >> 16);
        nearestX = (int) ((dx * fixedT >> 16) + ax);
        nearestY = (int) (ay + (dy * fixedT >> 16));
        offsetX = px - nearestX;
        offsetY = py - nearestY;
        // Example: a=(0,0), b=(2.0,0), p=(1.0,1.0) gives fixedT 32768, nearest (1.0,0) and offset
        // (0,1.0).
        distance = ScoreSubmitter.magnitudeFixed(offsetX, offsetY);
        return (int) fixedT;
    }

    public static void drawBorderGrid(int cell, int x, int y, int width, int height) {
        // Each cell value selects a block of nine sprite ids, 463 to 471 above the base: 463 is
        // the fill, the rest edges and corners.
        int spriteBase = cell * 9;
        int cellSize = TextureStore.getSpriteWidth(spriteBase + 463);
        int cols = (width + cellSize - 1) / cellSize;
        int rows = (height + cellSize - 1) / cellSize;
        
        // The fill is clipped to the rectangle, so the last row and column of tiles are cropped.
        GraphicsBridge.setClip(x, y, width, height);
        int rowY = y;
        for (int r = 0; r < rows; r++) {
            int colX = x;
            for (int c = 0; c < cols; c++) {
                TextureStore.drawSprite(spriteBase + 463, colX, rowY);
                colX += cellSize;
            }
            rowY += cellSize;
        }

        // Edges are clipped on one axis only, keeping them within the frame's width or height
        // while letting them reach past it on the other axis.
        GraphicsBridge.setClip(x, 0, width, 480);
        int px = x;
        for (int i = 0; i < cols; i++) {
            TextureStore.drawSprite(spriteBase + 471, px, y);
            TextureStore.drawSprite(spriteBase + 464, px, y + height);
            px += cellSize;
        }

        GraphicsBridge.setClip(0, y, 854, height);
        int py = y;
        for (int i = 0; i < rows; i++) {
            TextureStore.drawSprite(spriteBase + 465, x, py);
            TextureStore.drawSprite(spriteBase + 468, x + width, py);
            py += cellSize;
        }

        // Corners come last, under the full-screen clip, so they cover the ends of the edges.
        GraphicsBridge.setClip(0, 0, 854, 480);
        TextureStore.drawSprite(spriteBase + 467, x, y);
        TextureStore.drawSprite(spriteBase + 470, x + width, y);
        TextureStore.drawSprite(spriteBase + 466, x, y + height);
        TextureStore.drawSprite(spriteBase + 469, x + width, y + height);
    }

    public static void drawSegmentedBar(int index, int base, int centerX, int y, int length, boolean altSprites, boolean withEnd) {
        int spriteOffset;
        int step;
        int span = gridSpan(0, length);
        // Icon ids step by four per index, offset by base; sprite 521+slot is drawn at the left
        // end of the bar.
        int slot = index * 4 + base;
        if (altSprites) {
            spriteOffset = 0 + 4;
        } else {
            spriteOffset = 0;
        }
        int startX = centerX - (span >> 1);
        int currentX = startX;
        step = TextureStore.getSpriteWidth(503 + spriteOffset);
        for (int offset = 0; offset < span; offset += step) {
            TextureStore.drawSprite(503 + spriteOffset, currentX, y);
            currentX += step;
        }
        TextureStore.drawSprite(502 + spriteOffset, currentX, y);
        TextureStore.drawSprite(503 + spriteOffset, startX - TextureStore.getSpriteWidth(503 + spriteOffset), y);
        if (withEnd) {
            drawBottomRow(centerX, y, span, true);
        }
        // Centres the icon vertically on the bar: bar tile height minus icon height, halved.
        int textY = ((TextureStore.getSpriteHeight(503 + spriteOffset) - TextureStore.getSpriteHeight(521)) >> 1) + y;
        int textX = startX;
        TextureStore.drawSprite(521 + slot, textX, textY);
    }

    public static void drawDotRow(int centerX, int y, int length, boolean alt) {
        int spriteOffset;
        int step;
        // Same tiling as drawSegmentedBar; here sprite 501 caps the left end over the first tile
        // and 502 follows the last tile.
        int span = gridSpan(0, length);
        if (alt) {
            spriteOffset = 0 + 4;
        } else {
            spriteOffset = 0;
        }
        int startX = centerX - (span >> 1);
        int currentX = startX;
        step = TextureStore.getSpriteWidth(503 + spriteOffset);
        for (int offset = 0; offset < span; offset += step) {
            TextureStore.drawSprite(503 + spriteOffset, currentX, y);
            currentX += step;
        }
        TextureStore.drawSprite(501 + spriteOffset, startX, y);
        TextureStore.drawSprite(502 + spriteOffset, currentX, y);
    }

    public static void drawDotRowWithEnd(int centerX, int y, int length, boolean alt, boolean withEnd) {
        int spriteOffset;
        int step;
        int span = gridSpan(0, length);
        if (alt) {
            spriteOffset = 0 + 4;
        } else {
            spriteOffset = 0;
        }
        int startX = centerX - (span >> 1);
        int currentX = startX;
        step = TextureStore.getSpriteWidth(503 + spriteOffset);
        for (int offset = 0; offset < span; offset += step) {
            TextureStore.drawSprite(503 + spriteOffset, currentX, y);
            currentX += step;
        }
        TextureStore.drawSprite(501 + spriteOffset, startX, y);
        // Ends with sprite 504 instead of 502; the extra sprite 509 does not follow the alt
        // offset.
        TextureStore.drawSprite(504 + spriteOffset, currentX, y);
        if (withEnd) {
            TextureStore.drawSprite(509, currentX, y);
        }
    }

    private static int gridSpan(int start, int length) {
        int cell = TextureStore.getSpriteWidth(503);
        // Rounds length up by the width of sprite 503, whichever sprite set the caller tiles with:
        // width 20 and length 50 give 60.
        int cellCount = (length + cell - 1) / cell;
        return cell * cellCount;
    }

    public static long dotProductLong(int ax, int ay, int bx, int by) {
        // Same 16.16 dot product as dotProduct, but the sum stays in a long so two large terms
        // cannot wrap.
        return (((long) ax) * ((long) bx) >> 16) + ((((long) ay) * ((long) by)) >> 16);
    }

    public static int alignUpToGrid(int size) {
        int cell = TextureStore.getSpriteWidth(472);
        // Same rounding as alignUpToCell.
        return cell * ((size + cell - 1) / cell);
    }

    public static void drawFrameBorders(int x, int y, int w, int h, int flags) {
        // Top and bottom edges step by the width of sprite 489, and the sides step by the width of
        // sprite 483.
        int stepX = TextureStore.getSpriteWidth(489);
        int stepY = TextureStore.getSpriteWidth(483);
        GraphicsBridge.setClip(x, y, w, h);
        // Bit 4 swaps the top-left base sprite; bits 1, 2, 16, 32, 64 and 128 add sprites at the
        // corners, drawn before the edges so that edges and corners paint over them.
        if ((flags & 4) == 0) {
            TextureStore.drawSprite(481, x, y);
        } else {
            TextureStore.drawSprite(490, x, y);
        }
        if ((flags & 1) != 0) {
            TextureStore.drawSprite(496, x, y + h);
            TextureStore.drawSprite(499, x + w, y);
        }
        if ((flags & 2) != 0) {
            TextureStore.drawSprite(497, x, y);
            TextureStore.drawSprite(498, x + w, y + h);
        }
        if ((flags & 16) != 0) TextureStore.drawSprite(500, x, y + h);
        if ((flags & 32) != 0) TextureStore.drawSprite(493, x + w, y);
        if ((flags & 64) != 0) TextureStore.drawSprite(494, x, y + h);
        if ((flags & 128) != 0) TextureStore.drawSprite(495, x + w, y + h);
        GraphicsBridge.setClip(x, 0, w, 480);
        for (int dx = 0; dx < w; dx += stepX) {
            TextureStore.drawSprite(489, x + dx, y);
            TextureStore.drawSprite(482, x + dx, y + h);
        }
        GraphicsBridge.setClip(0, y, 854, h);
        for (int dy = 0; dy < h; dy += stepY) {
            TextureStore.drawSprite(483, x, y + dy);
            TextureStore.drawSprite(486, x + w, y + dy);
        }
        GraphicsBridge.setClip(0, 0, 854, 480);
        TextureStore.drawSprite(485, x, y);
        TextureStore.drawSprite(488, x + w, y);
        TextureStore.drawSprite(484, x, y + h);
        TextureStore.drawSprite(487, x + w, y + h);
    }

    public static void drawBottomRow(int centerX, int y, int length, boolean withCaps) {
        int span = gridSpan(0, length);
        int step = TextureStore.getSpriteWidth(460);
        // Half the height difference between sprite 460 and bar tile 503, so this row is centred
        // on a bar drawn at the same y.
        int rowOffset = (TextureStore.getSpriteHeight(460) - TextureStore.getSpriteHeight(503)) >> 1;
        int startX = centerX - (span >> 1);
        int currentX = startX;
        for (int offset = 0; offset < span; offset += step) {
            TextureStore.drawSprite(460, currentX, y - rowOffset);
            currentX += step;
        }
        TextureStore.drawSprite(458, startX, y - rowOffset);
        TextureStore.drawSprite(459, currentX, y - rowOffset);
    }

    public static int remainingAfterMargins(int total) {
        return total - (TextureStore.getSpriteWidth(501) + TextureStore.getSpriteWidth(502));
    }

    public static void drawCenteredIcon(int centerX, int centerY, int index, int base) {
        int slot = index * 4 + base;
        TextureStore.drawSprite(521 + slot, (TextureStore.getSpriteWidth(521) >> 1) + centerX, centerY - (TextureStore.getSpriteHeight(521) >> 1));
    }

    public static int totalWidthOf(int width) {
        // Rounded body plus both end caps; totalHeightOf computes the same sum, also from sprite
        // widths.
        return gridSpan(0, width) + TextureStore.getSpriteWidth(501) + TextureStore.getSpriteWidth(502);
    }

    public static int totalHeightOf(int height) {
        return gridSpan(0, height) + TextureStore.getSpriteWidth(501) + TextureStore.getSpriteWidth(502);
    }

    public static void fillScreen(int alpha) {
        int stepX = TextureStore.getSpriteWidth(621);
        int stepY = TextureStore.getSpriteHeight(621);
        // Tiles sprite 621 from the top-left over the whole 854 by 480 screen, and edge tiles may
        // run past the border. SlideTransition passes alpha 0..255. Both steps must be nonzero.
        for (int y = 0; y < 480; y += stepY) {
            for (int x = 0; x < 854; x += stepX) {
                TextureStore.drawSpriteAlpha(621, x, y, 0, alpha);
            }
        }
    }

    public static String formatThousands(int n) {
        String s = "" + n;
        if (s.length() > 3) {
            // Digits are grouped in threes from the right with '.' between groups: 1234567 has
            // length 7, so groups is 2 and head is 1, giving "1.234.567"; 1000 gives "1.000", and
            // strings of up to three characters are returned unchanged.
            int groups = (s.length() - 1) / 3;
            int head = s.length() - (groups * 3);
            String result = s.substring(0, head);
            for (int i = 0; i < groups; i++) {
                result = result + "." + s.substring(head, head + 3);
                head += 3;
            }
            s = result;
        }
        return s;
    }
}
