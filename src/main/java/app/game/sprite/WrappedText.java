/*
 * Breaks a string into lines that fit a pixel width for a bitmap font, then draws them inside a
 * box with vertical scrolling. The constructor runs wrapLines twice, first only counting lines to
 * size the arrays and then filling them, and derives the total content height from the font's line
 * height and spacing. setScrollOffset clamps or centres the vertical offset, and draw walks the
 * stored lines from that offset, skipping those above the box and stopping below it. Bit 1 of
 * flags clips drawing to the box and bit 2 centres each line horizontally.
 */
package app.game.sprite;

import app.graphics.BitmapFont;
import app.graphics.GlGraphics;

public final class WrappedText
{
    private int width;
    
    private int height;
    
    private int maxLineWidth;
    
    private int fontStyle;
    
    private int flags;
    
    /**
     * Pixels scrolled down from the top of the content; negative when short content is centred.
     */
    private int scrollOffset;
    
    private int lineCount;
    
    private int contentHeight;

    /**
     * Entries may be null; draw skips them.
     */
    private String[] lines;

    private int[] lineWidths;

    public WrappedText() {
    }

    public WrappedText(final String text, final int fontStyle, final int width, final int height, final int padding, final int flags) {
        this.width = width;
        this.height = height;
        // Padding is taken from both sides: a width of 200 with padding 10 leaves 180 for text.
        this.maxLineWidth = width - (padding << 1);
        this.fontStyle = fontStyle;
        this.flags = flags;
        // Both passes take the same branches because only the writes depend on the arrays, so the
        // count from the first pass sizes the second exactly.
        this.lineCount = this.wrapLines(text, null, null);
        this.lines = new String[this.lineCount];
        this.lineWidths = new int[this.lineCount];
        this.wrapLines(text, this.lines, this.lineWidths);
        // Lines are separated by spacing, but none follows the last: three lines of height 12 with
        // spacing 2 give 40.
        this.contentHeight = (BitmapFont.lineHeight[fontStyle] * this.lineCount + BitmapFont.spacing[fontStyle] * (this.lineCount - 1));
    }

    // Called once with null arrays to count the lines, then again to fill them.
    private int wrapLines(final String text, final String[] outLines, final int[] outWidths) {
        final int stringLength = text.length();
        int lineIndex = 0;
        String pendingLine = null;
        int pendingWidth = 0;
        int lineStart = 0;
        // lastBreak equals lineStart while no space on the current line has been seen to fit; that
        // equality decides whether an over-wide segment is emitted whole or cut at the last
        // fitting space.
        int lastBreak = 0;
        for (int i = 0; i < stringLength; ++i) {
            final int ch = text.charAt(i);
            switch (ch) {
                default: {
                    continue;
                }
                case 32: {
                    final String segment = text.substring(lineStart, i);
                    final int textWidth = BitmapFont.textWidth(segment, this.fontStyle);
                    // The test is strict, so a segment exactly maxLineWidth wide counts as too
                    // wide.
                    if (textWidth < this.maxLineWidth) {
                        pendingWidth = textWidth;
                        pendingLine = segment;
                        lastBreak = i;
                        continue;
                    }
                    // No fitting space since the line began, so the single over-wide word becomes
                    // its own line rather than being cut.
                    if (lineStart == lastBreak) {
                        if (outLines != null) {
                            outLines[lineIndex] = segment;
                            outWidths[lineIndex] = textWidth;
                        }
                        lastBreak = i + 1;
                        pendingLine = null;
                        lineStart = lastBreak;
                        pendingWidth = 0;
                    }
                    else {
                        // Emit the text up to the last fitting space and step back so this space
                        // is checked again against the new line. With "aa bb" 90 wide and "aa bb
                        // cc" 140 against 100, the space after "cc" emits "aa bb", restarts at
                        // "cc", and on the revisit "cc" fits.
                        if (outLines != null) {
                            outLines[lineIndex] = pendingLine;
                            outWidths[lineIndex] = pendingWidth;
                        }
                        lineStart = lastBreak + 1;
                        --i;
                        ++lastBreak;
                        pendingWidth = 0;
                        pendingLine = null;
                    }
                    ++lineIndex;
                    continue;
                }
                case 10: {
                    final String segment = text.substring(lineStart, i);
                    final int textWidth = BitmapFont.textWidth(segment, this.fontStyle);
                    // A newline ends the line at once when it fits; otherwise the same two cases
                    // as a space apply and the newline is seen again on the next line.
                    if (textWidth < this.maxLineWidth) {
                        if (outLines != null) {
                            outLines[lineIndex] = segment;
                            outWidths[lineIndex] = textWidth;
                        }
                        pendingLine = null;
                        lastBreak = i;
                        lineStart = i + 1;
                        pendingWidth = 0;
                    }
                    else if (lineStart == lastBreak) {
                        if (outLines != null) {
                            outLines[lineIndex] = segment;
                            outWidths[lineIndex] = textWidth;
                        }
                        lastBreak = i + 1;
                        pendingLine = null;
                        lineStart = lastBreak;
                        pendingWidth = 0;
                    }
                    else {
                        if (outLines != null) {
                            outLines[lineIndex] = pendingLine;
                            outWidths[lineIndex] = pendingWidth;
                        }
                        lineStart = lastBreak + 1;
                        --i;
                        ++lastBreak;
                        pendingWidth = 0;
                        pendingLine = null;
                    }
                    ++lineIndex;
                    continue;
                }
            }
        }
        final String tail = text.substring(lineStart, stringLength);
        final int tailWidth = BitmapFont.textWidth(tail, this.fontStyle);
        // The remainder is handled like a space: an over-wide tail with an earlier fitting space
        // gives up its pending part first, and whatever is left becomes the last line without
        // further splitting.
        if (tailWidth >= this.maxLineWidth) {
            if (lineStart == lastBreak) {
                if (outLines != null) {
                    outLines[lineIndex] = tail;
                    outWidths[lineIndex] = tailWidth;
                }
            }
            else {
                if (outLines != null) {
                    outLines[lineIndex] = pendingLine;
                    outWidths[lineIndex] = pendingWidth;
                }
                ++lineIndex;
                lineStart = lastBreak + 1;
            }
        }
        if (outLines != null) {
            outLines[lineIndex] = text.substring(lineStart, stringLength);
            outWidths[lineIndex] = BitmapFont.textWidth(outLines[lineIndex], this.fontStyle);
        }
        // Always at least one, so empty text yields one empty line.
        return lineIndex + 1;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Clamps to the range 0 to contentHeight minus height. Content shorter than the box cannot
     * scroll; it is centred in the box, as its callers ask.
     */
    public final void setScrollOffset(final int scrollOffset) {
        this.scrollOffset = scrollOffset;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > this.contentHeight - this.height) {
            this.scrollOffset = this.contentHeight - this.height;
        }
        if (this.contentHeight < this.height) {
            // Negative half the slack pushes lines down: content 40 high in a box 100 high gives
            // -30, so the first line starts 30 pixels below y.
            this.scrollOffset = (this.contentHeight - this.height) >> 1;
        }
    }

    public final void draw(final int x, final int y) {
        if ((this.flags & 0x1) != 0x0) {
            GlGraphics.setClip(x, y, this.width, this.height);
        }
        int lineY = -this.scrollOffset + y;
        for (int i = 0; i < this.lineCount; ++i) {
            // Lines whose bottom is at or above the box top are skipped, but lineY still advances
            // below so later lines keep their positions.
            if (BitmapFont.lineHeight[this.fontStyle] + lineY > y) {
                if (lineY > this.height + y) {
                    break;
                }
                int lineX = x;
                if ((this.flags & 0x2) != 0x0) {
                    // Centring uses the full box width, not the padded width: width 200 and a
                    // 60-wide line start at x plus 70.
                    lineX = ((this.width - this.lineWidths[i] >> 1) + x);
                }
                if (this.lines[i] != null) {
                    GlGraphics.drawText(lineX, lineY, this.lines[i], this.fontStyle);
                }
            }
            lineY += BitmapFont.lineHeight[this.fontStyle] + BitmapFont.spacing[this.fontStyle];
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getContentHeight() {
        return this.contentHeight;
    }
}
