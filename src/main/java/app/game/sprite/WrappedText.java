package app.game.sprite;

import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import d.a.a.a.storage.SaveStorage;
import app.timing2.Haptics;
import game.progress.Achievements;
import game.progress.FlagBits;
import game.progress.TileMap;

public final class WrappedText
{
    private int width;
    
    private int height;
    
    private int maxLineWidth;
    
    private int fontStyle;
    
    private int flags;
    
    private int scrollOffset;
    
    private int lineCount;
    
    private int contentHeight;

    private String[] lines;

    private int[] lineWidths;

    public WrappedText() {
    }

    public WrappedText(final String text, final int fontStyle, final int width, final int height, final int padding, final int flags) {
        this.width = width;
        this.height = height;
        // Padding applies to both sides, so width 100 with padding 8 leaves 84 for text. A segment
        // fits only when strictly narrower than this.
        this.maxLineWidth = width - (padding << 1);
        this.fontStyle = fontStyle;
        this.flags = flags;
        this.lineCount = this.wrapLines(text, null, null);
        this.lines = new String[this.lineCount];
        this.lineWidths = new int[this.lineCount];
        this.wrapLines(text, this.lines, this.lineWidths);
        // Spacing falls only between lines: 3 lines of height 10 with spacing 2 give 34.
        this.contentHeight = (BitmapFont.lineHeight[fontStyle] * this.lineCount + BitmapFont.spacing[fontStyle] * (this.lineCount - 1));
    }

    // Called once with null arrays to count the lines, then again to fill them.
    private int wrapLines(final String text, final String[] outLines, final int[] outWidths) {
        // Two passes must wrap identically: the first sizes the arrays from the returned count, so
        // any branch that writes in one pass must also advance lineIndex in the other.
        final int stringLength = text.length();
        int lineIndex = 0;
        String pendingLine = null;
        int pendingWidth = 0;
        int lineStart = 0;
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
                    if (textWidth < this.maxLineWidth) {
                        pendingWidth = textWidth;
                        pendingLine = segment;
                        lastBreak = i;
                        continue;
                    }
                    // No space has fitted since lineStart, so the single overlong word becomes its
                    // own line instead of being split.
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
                        if (outLines != null) {
                            outLines[lineIndex] = pendingLine;
                            outWidths[lineIndex] = pendingWidth;
                        }
                        lineStart = lastBreak + 1;
                        // Re-reads this same space after breaking at the last fitting space, so
                        // the word that overflowed starts the next line and is measured again
                        // there.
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
                    }
                    else {
                        if (outLines != null) {
                            outLines[lineIndex] = pendingLine;
                            outWidths[lineIndex] = pendingWidth;
                        }
                        lineStart = lastBreak + 1;
                        // As with a space, steps back so the newline is handled again after the
                        // pending line is emitted.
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
        // The tail gets the same rule: if it overflows and a fitting break exists, the pending
        // line is emitted first and the rest goes on one more line.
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
        // Returns a count, not an index; text with no spaces or newlines gives 1, and an empty
        // string also gives one empty line.
        return lineIndex + 1;
    }

    // Layout: two little-endian ints, two flag bytes, the vibration byte, then four length-prefixed byte arrays.
    public static void saveState() {
        // 27 fixed bytes plus 2 per array, which covers the four 4-byte length prefixes (27 + 8 =
        // 35 total header bytes) with room to spare; a null array adds no payload bytes.
        final byte[] data = new byte[27 + 2 + ((TileMap.revealedFlags == null) ? 0 : TileMap.revealedFlags.length) + 2 + ((TileMap.layerFlags[0] == null) ? 0 : TileMap.layerFlags[0].length) + 2 + ((TileMap.layerFlags[1] == null) ? 0 : TileMap.layerFlags[1].length) + 2 + ((TileMap.layerFlags[2] == null) ? 0 : TileMap.layerFlags[2].length)];
        int pos = 0;
        final int emptyLength = 0;
        data[pos] = (byte)(Achievements.unlockedBits & 0xFF);
        data[++pos] = (byte)(Achievements.unlockedBits >> 8 & 0xFF);
        data[++pos] = (byte)(Achievements.unlockedBits >> 16 & 0xFF);
        data[++pos] = (byte)(Achievements.unlockedBits >> 24 & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits >> 8 & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits >> 16 & 0xFF);
        data[++pos] = (byte)(Achievements.savedBits >> 24 & 0xFF);
        data[++pos] = FlagBits.flags;
        data[++pos] = FlagBits.extraFlags;
        // Byte 10 holds the vibration flag, so the first length prefix starts at byte 11, which
        // matches the fixed offsets in loadState.
        int offset = pos + 1;
        data[offset] = (byte)(Haptics.vibrationEnabled ? 1 : 0);
        // A null array is saved as length 0, and loadState turns length 0 back into null, so empty
        // and null arrays do not survive a round trip as distinct values.
        final int revealedLength = (TileMap.revealedFlags == null) ? emptyLength : TileMap.revealedFlags.length;
        data[++offset] = (byte)(revealedLength & 0xFF);
        data[++offset] = (byte)(revealedLength >> 8 & 0xFF);
        data[++offset] = (byte)(revealedLength >> 16 & 0xFF);
        data[++offset] = (byte)(revealedLength >> 24 & 0xFF);
        ++offset;
        for (int i = 0; i < revealedLength; ++i, ++offset) {
            data[offset] = TileMap.revealedFlags[i];
        }
        final int layer0Length = (TileMap.layerFlags[0] == null) ? emptyLength : TileMap.layerFlags[0].length;
        data[offset] = (byte)(layer0Length & 0xFF);
        data[++offset] = (byte)(layer0Length >> 8 & 0xFF);
        data[++offset] = (byte)(layer0Length >> 16 & 0xFF);
        data[++offset] = (byte)(layer0Length >> 24 & 0xFF);
        ++offset;
        for (int j = 0; j < layer0Length; ++j, ++offset) {
            data[offset] = TileMap.layerFlags[0][j];
        }
        final int layer1Length = (TileMap.layerFlags[1] == null) ? emptyLength : TileMap.layerFlags[1].length;
        data[offset] = (byte)(layer1Length & 0xFF);
        data[++offset] = (byte)(layer1Length >> 8 & 0xFF);
        data[++offset] = (byte)(layer1Length >> 16 & 0xFF);
        data[++offset] = (byte)(layer1Length >> 24 & 0xFF);
        ++offset;
        for (int k = 0; k < layer1Length; ++k, ++offset) {
            data[offset] = TileMap.layerFlags[1][k];
        }
        final int layer2Length = (TileMap.layerFlags[2] == null) ? emptyLength : TileMap.layerFlags[2].length;
        data[offset] = (byte)(layer2Length & 0xFF);
        data[++offset] = (byte)(layer2Length >> 8 & 0xFF);
        data[++offset] = (byte)(layer2Length >> 16 & 0xFF);
        data[++offset] = (byte)(layer2Length >> 24 & 0xFF);
        ++offset;
        for (int l = 0; l < layer2Length; ++l, ++offset) {
            data[offset] = TileMap.layerFlags[2][l];
        }
        // The written array is larger than the bytes actually filled; the unused trailing bytes
        // stay zero.
        SaveStorage.save(data);
    }

    public static boolean loadState() {
        boolean loaded = false;
        final byte[] data = SaveStorage.load();
        if (data != null) {
            loaded = false;
            // A short or truncated buffer throws out of the array reads and leaves loaded false,
            // but any fields already assigned by then keep their new values.
            try {
                // Each byte is masked after shifting, so sign extension of negative bytes cannot
                // spill into higher bits; this is the inverse of the little-endian writes in
                // saveState.
                Achievements.unlockedBits = (data[0] & 0xFF) + (data[1] << 8 & 0xFF00) + (data[2] << 16 & 0xFF0000) + (data[3] << 24 & 0xFF000000);
                Achievements.savedBits = (data[4] & 0xFF) + (data[5] << 8 & 0xFF00) + (data[6] << 16 & 0xFF0000) + (data[7] << 24 & 0xFF000000);
                FlagBits.flags = data[8];
                FlagBits.extraFlags = data[9];
                // 10 header bytes so far; pos only becomes relevant after the first array, which
                // is read through fixed offsets.
                int pos = 0 + 4 + 4 + 1 + 1;
                Haptics.vibrationEnabled = (data[10] == 1);
                ++pos;
                final int revealedLength = (data[11] & 0xFF) + (data[12] << 8 & 0xFF00) + (data[13] << 16 & 0xFF0000) + (data[14] << 24 & 0xFF000000);
                pos += 4;
                TileMap.revealedFlags = null;
                if (revealedLength > 0) {
                    TileMap.revealedFlags = new byte[revealedLength];
                    for (int i = 0; i < revealedLength; ++i) {
                        TileMap.revealedFlags[i] = data[i + 15];
                    }
                    // Without this, a zero-length first array leaves pos at 15, right after its
                    // prefix, which is also correct.
                    pos = revealedLength + 15;
                }
                final int layer0Length = (data[pos] & 0xFF) + (data[pos + 1] << 8 & 0xFF00) + (data[pos + 2] << 16 & 0xFF0000) + (data[pos + 3] << 24 & 0xFF000000);
                pos += 4;
                TileMap.layerFlags[0] = null;
                if (layer0Length > 0) {
                    TileMap.layerFlags[0] = new byte[layer0Length];
                    for (int j = 0; j < layer0Length; ++j) {
                        TileMap.layerFlags[0][j] = data[pos + j];
                    }
                    pos += layer0Length;
                }
                final int layer1Length = (data[pos] & 0xFF) + (data[pos + 1] << 8 & 0xFF00) + (data[pos + 2] << 16 & 0xFF0000) + (data[pos + 3] << 24 & 0xFF000000);
                pos += 4;
                TileMap.layerFlags[1] = null;
                if (layer1Length > 0) {
                    TileMap.layerFlags[1] = new byte[layer1Length];
                    for (int k = 0; k < layer1Length; ++k) {
                        TileMap.layerFlags[1][k] = data[pos + k];
                    }
                    pos += layer1Length;
                }
                final int layer2Length = (data[pos] & 0xFF) + (data[pos + 1] << 8 & 0xFF00) + (data[pos + 2] << 16 & 0xFF0000) + (data[pos + 3] << 24 & 0xFF000000);
                pos += 4;
                TileMap.layerFlags[2] = null;
                if (layer2Length > 0) {
                    TileMap.layerFlags[2] = new byte[layer2Length];
                    for (int l = 0; l < layer2Length; ++l) {
                        TileMap.layerFlags[2][l] = data[pos + l];
                    }
                }
                loaded = true;
            }
            catch (Exception ex) {}
        }
        return loaded;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Clamps to the range 0 to contentHeight minus height. When the content is shorter than the
     * box, the second check wins and can leave a negative offset.
     */
    public final void setScrollOffset(final int scrollOffset) {
        this.scrollOffset = scrollOffset;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > this.contentHeight - this.height) {
            this.scrollOffset = this.contentHeight - this.height;
        }
    }

    /**
     * Flag bit 0x1 clips drawing to the box, and bit 0x2 centres each line using its stored width.
     */
    public final void draw(final int x, final int y) {
        if ((this.flags & 0x1) != 0x0) {
            GlGraphics.setClip(x, y, this.width, this.height);
        }
        int lineY = -this.scrollOffset + y;
        for (int i = 0; i < this.lineCount; ++i) {
            // Skips lines that end at or above the top edge, but still advances lineY for them.
            if (BitmapFont.lineHeight[this.fontStyle] + lineY > y) {
                // Stops once a line starts below the bottom edge; a line that is partly visible is
                // still drawn.
                if (lineY > this.height + y) {
                    break;
                }
                int lineX = x;
                if ((this.flags & 0x2) != 0x0) {
                    lineX = ((this.width - this.lineWidths[i] >> 1) + x);
                }
                // A slot can stay null when the second wrapping pass fills fewer lines than the
                // first counted.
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
