import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files from the plain inputs in data/*.txt (the format is described at the top of data/engine.txt):
 * src/main/assets/head_large.bfc with its N.bfc bundles, and the tones in src/main/res/raw.
 * Run from the project folder: java data/MakeData.java
 */
public class MakeData {
    /**
     * Bytes of one data entry, collected from value lines or generated. bundle picks the N.bfc
     * file it goes into, stream becomes a flag byte in the index, and where names the declaring
     * line or generator for duplicate-id messages and the summary output.
     */
    static final class Entry {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bundle;
        boolean stream;
        String where;
    }

    /**
     * Each field stays null until a sprite line sets it, so later lines for the same id override
     * only the fields they name, and buildSprites fills in defaults for the rest. image is set
     * only for font sheets, and it replaces the drawn picture.
     */
    static final class SpriteDef {
        Integer w, h, ox, oy, flags;
        String shape, word;
        Color color, textColor;
        BufferedImage image;
    }

    /**
     * number is limited to 0 or 1. sheet is the sprite id that receives the rendered sheet, and
     * widthsId and charsId are the entry ids generated for it.
     */
    static final class FontDef {
        int number, sheet, size;
        short widthsId, charsId;
        String face;
        Color color = Color.WHITE;
    }

    /**
     * Sorted by id, so write emits the index and lays out each bundle in ascending id order. Short
     * keys compare as signed, so ids above 32767, which are stored negative, sort before 0.
     */
    static final TreeMap<Short, Entry> entries = new TreeMap<>();
    static final TreeMap<Integer, SpriteDef> sprites = new TreeMap<>();
    /**
     * Keys pack block << 16 | index, so every string of block 1 sorts after every string of block
     * 0.
     */
    static final TreeMap<Integer, String> strings = new TreeMap<>();
    static final List<FontDef> fonts = new ArrayList<>();
    static final Map<String, int[]> tones = new TreeMap<>();
    /**
     * Stays -1 until a sprites statement sets it; build checks spriteTableId, which is set by the
     * same statement.
     */
    static int spriteCount = -1;
    static Short spriteTableId, sineId, stringsId;
    /**
     * Holds file:line while reading and a fixed file name during build.
     */
    static String where;

    public static void main(String[] args) throws Exception {
        // Lets the AWT image and font code run without a display.
        System.setProperty("java.awt.headless", "true");
        // listFiles returns null when data is not a readable folder.
        File[] files = new File("data").listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null) {
            throw new IOException("run from the project folder: data/ not found");
        }
        List<File> ordered = new ArrayList<>();
        // Two passes: names starting with engine come first, then the rest, each pass sorted by
        // name. Sprite fields, strings and tones are overwritten on repeat, so later files
        // override what engine files set.
        for (boolean engine : new boolean[] {true, false}) {
            TreeSet<String> names = new TreeSet<>();
            for (File f : files) {
                if (f.getName().startsWith("engine") == engine) {
                    names.add(f.getName());
                }
            }
            for (String n : names) {
                ordered.add(new File("data", n));
            }
        }
        // Input errors come from fail as IllegalArgumentException; they print their position and
        // exit with status 1 before any output is written.
        try {
            for (File f : ordered) {
                read(f);
            }
            build();
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        write();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw fail(...) and the
     * compiler sees that the branch ends.
     */
    static IllegalArgumentException fail(String message) {
        return new IllegalArgumentException(where + ": " + message);
    }

    // ---- reading the inputs ----

    static void read(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The entry that receives value lines; each statement keyword closes it by setting it to
        // null.
        Entry current = null;
        for (int n = 0; n < lines.size(); n++) {
            where = "data/" + file.getName() + ":" + (n + 1);
            String raw = lines.get(n);
            // string lines are handled before split because their unquoted text must keep its
            // spacing and may contain #, which split would treat as a comment.
            String keyword = raw.trim().split("\\s+", 2)[0];
            if (keyword.equals("string")) {
                current = null;
                readString(raw.stripLeading());
                continue;
            }
            List<String> words = split(raw);
            // Blank and comment-only lines give no words and are skipped without closing the open
            // entry.
            if (words.isEmpty()) {
                continue;
            }
            // A missing second word becomes null, which number and id reject with "a number is
            // missing".
            String rest0 = words.size() > 1 ? words.get(1) : null;
            switch (keyword) {
                case "entry":
                    current = newEntry(words);
                    break;
                case "end":
                    current = null;
                    break;
                case "sprite":
                    current = null;
                    readSprite(words);
                    break;
                case "sprites":
                    current = null;
                    spriteCount = (int) number(rest0, 1, 32767);
                    spriteTableId = id(words.get(2));
                    break;
                case "font":
                    current = null;
                    readFont(words);
                    break;
                case "sine":
                    current = null;
                    sineId = id(rest0);
                    break;
                case "strings":
                    current = null;
                    stringsId = id(rest0);
                    break;
                case "tone":
                    current = null;
                    Map<String, String> o = options(words, 2);
                    // Stored as {hz, ms}, keyed by tone name; a repeated name replaces the earlier
                    // tone, and a missing hz or ms option fails.
                    tones.put(rest0, new int[] {(int) number(o.get("hz"), 20, 20000), (int) number(o.get("ms"), 10, 60000)});
                    break;
                default:
                    // Any other keyword is taken as a value type for the open entry.
                    if (current == null) {
                        throw fail("'" + keyword + "' is not a statement, and no entry is open for values");
                    }
                    values(current, words);
            }
        }
    }

    /** Splits a line into words; a quoted text stays one word (with its quotes); # starts a comment. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                break;
            } else {
                int start = i;
                boolean quoted = false;
                // A quote may start mid-word, so word="a b" stays one word. Inside quotes a
                // backslash skips the next character, so an escaped quote does not end the text.
                while (i < line.length() && (quoted || !Character.isWhitespace(line.charAt(i)))) {
                    if (line.charAt(i) == '\\' && quoted) {
                        i++;
                    } else if (line.charAt(i) == '"') {
                        quoted = !quoted;
                    }
                    i++;
                }
                // Reached when the line ends inside a quote.
                if (quoted) {
                    throw fail("unclosed quote");
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }

    /**
     * \n gives a newline and \xHH gives the character with those two hex digits, e.g. \x0A gives
     * character 10. Any other escaped character is kept literally, so \\ and \" work. A \x without
     * two following characters keeps the x.
     */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e == 'n') {
                    b.append('\n');
                } else if (e == 'x' && i + 2 < s.length()) {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    b.append(e);
                }
            } else {
                b.append(c);
            }
        }
        // Each character must fit in one byte, because text is later written one byte per
        // character.
        for (int i = 0; i < b.length(); i++) {
            if (b.charAt(i) > 255) {
                throw fail("character '" + b.charAt(i) + "' does not fit in 8 bits");
            }
        }
        return b.toString();
    }

    /**
     * Takes the text from the first quote to the closing quote, which must end the word, so a key
     * prefix such as word="Go" is allowed. A lone quote is rejected.
     */
    static String quoted(String word) {
        int q = word.indexOf('"');
        if (q < 0 || !word.endsWith("\"") || word.length() - q < 2) {
            throw fail("expected a quoted text, got " + word);
        }
        return unescape(word.substring(q + 1, word.length() - 1));
    }

    /**
     * Accepts decimal or 0x hex with an optional leading minus, which is applied after parsing, so
     * -0x10 gives -16. Both bounds are inclusive.
     */
    static long number(String s, long min, long max) {
        if (s == null) {
            throw fail("a number is missing");
        }
        long v;
        try {
            String t = s.startsWith("-") ? s.substring(1) : s;
            v = t.startsWith("0x") || t.startsWith("0X") ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
            v = s.startsWith("-") ? -v : v;
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
        if (v < min || v > max) {
            throw fail(s + " is outside " + min + ".." + max);
        }
        return v;
    }

    /**
     * Accepts the signed and the unsigned 16-bit range and casts to short, so 40000 is stored as
     * -25536 and 65535 is the same id as -1.
     */
    static short id(String s) {
        return (short) number(s, -32768, 65535);
    }

    /**
     * Each word from index from on becomes key=value; a word without = maps to an empty string. A
     * repeated key keeps its last value.
     */
    static Map<String, String> options(List<String> words, int from) {
        Map<String, String> o = new TreeMap<>();
        for (String w : words.subList(Math.min(from, words.size()), words.size())) {
            int eq = w.indexOf('=');
            o.put(eq < 0 ? w : w.substring(0, eq), eq < 0 ? "" : w.substring(eq + 1));
        }
        return o;
    }

    /**
     * Absent options pass null through. The result is opaque, because Color(int) sets alpha to
     * 255.
     */
    static Color color(String s) {
        if (s == null) {
            return null;
        }
        if (!s.matches("#[0-9A-Fa-f]{6}")) {
            throw fail("colour must be #RRGGBB: " + s);
        }
        return new Color(Integer.parseInt(s.substring(1), 16));
    }

    /**
     * The id is the second word. stream only needs to be present, and bundle defaults to 0. A
     * repeated id fails and names the first declaration.
     */
    static Entry newEntry(List<String> words) {
        short id = id(words.size() > 1 ? words.get(1) : null);
        Map<String, String> o = options(words, 2);
        Entry e = entries.get(id);
        if (e != null) {
            throw fail("entry " + id + " is already declared at " + e.where);
        }
        e = new Entry();
        e.where = where;
        e.stream = o.containsKey("stream");
        e.bundle = o.containsKey("bundle") ? (int) number(o.get("bundle"), 0, 127) : 0;
        entries.put(id, e);
        return e;
    }

    static void values(Entry e, List<String> words) {
        String type = words.get(0);
        List<String> vals = words.subList(1, words.size());
        switch (type) {
            // Each character's low byte is written, which unescape has already limited to 0..255.
            case "text":
                for (String v : vals) {
                    for (char c : quoted(v).toCharArray()) {
                        e.data.write(c);
                    }
                }
                return;
            case "bytes":
                // bytes values are bare hex without a prefix, e.g. ff gives 255, because 0x is
                // prepended here.
                for (String v : vals) {
                    e.data.write((int) number("0x" + v, 0, 255));
                }
                return;
            case "pad":
                // Writes that many zero bytes, up to 16 MiB.
                e.data.writeBytes(new byte[(int) number(vals.isEmpty() ? null : vals.get(0), 0, 1 << 24)]);
                return;
            default:
        }
        int size;
        boolean signed = type.startsWith("s");
        switch (type) {
            case "s8": case "u8": size = 1; break;
            case "s16": case "u16": size = 2; break;
            case "s24": case "u24": size = 3; break;
            case "s32": case "u32": size = 4; break;
            default: throw fail("unknown value type '" + type + "'");
        }
        // range is 2^(8*size); for example, s16 allows -32768..32767 and u16 allows 0..65535.
        // Values are written big-endian, and negatives in two's complement, so s16 -2 gives FF FE.
        long range = 1L << (size * 8);
        for (String v : vals) {
            long x = number(v, signed ? -range / 2 : 0, signed ? range / 2 - 1 : range - 1);
            for (int b = size - 1; b >= 0; b--) {
                e.data.write((int) (x >> (b * 8)) & 255);
            }
        }
    }

    /**
     * The id is a single number or first..last inclusive; last must not be below first, because
     * first is its minimum. Unknown keys fail before any sprite changes. Every sprite in the range
     * gets the same fields, and computeIfAbsent keeps fields set by earlier lines.
     */
    static void readSprite(List<String> words) {
        String ids = words.size() > 1 ? words.get(1) : null;
        int first, last;
        if (ids != null && ids.contains("..")) {
            first = (int) number(ids.substring(0, ids.indexOf("..")), 0, 32767);
            last = (int) number(ids.substring(ids.indexOf("..") + 2), first, 32767);
        } else {
            first = last = (int) number(ids, 0, 32767);
        }
        Map<String, String> o = options(words, 2);
        for (String k : o.keySet()) {
            if (!List.of("size", "origin", "shape", "color", "word", "textcolor", "flags").contains(k)) {
                throw fail("unknown sprite field '" + k + "'");
            }
        }
        for (int i = first; i <= last; i++) {
            SpriteDef s = sprites.computeIfAbsent(i, k -> new SpriteDef());
            if (o.containsKey("size")) {
                // For example, size=48x16 gives width 48 and height 16, each limited to 1..2048.
                String[] wh = o.get("size").split("x");
                if (wh.length != 2) {
                    throw fail("size must be <w>x<h>");
                }
                s.w = (int) number(wh[0], 1, 2048);
                s.h = (int) number(wh[1], 1, 2048);
            }
            if (o.containsKey("origin")) {
                String[] xy = o.get("origin").split(",");
                if (xy.length != 2) {
                    throw fail("origin must be <x>,<y>");
                }
                s.ox = (int) number(xy[0], -2048, 2048);
                s.oy = (int) number(xy[1], -2048, 2048);
            }
            if (o.containsKey("shape")) {
                s.shape = o.get("shape");
                if (!List.of("rect", "oval", "round", "frame").contains(s.shape)) {
                    throw fail("shape must be rect, oval, round or frame");
                }
            }
            if (o.containsKey("color")) {
                s.color = color(o.get("color"));
            }
            if (o.containsKey("textcolor")) {
                s.textColor = color(o.get("textcolor"));
            }
            if (o.containsKey("word")) {
                s.word = quoted(o.get("word"));
            }
            if (o.containsKey("flags")) {
                // Uses the same range as ids; writeShort later keeps the low 16 bits.
                s.flags = (int) number(o.get("flags"), -32768, 65535);
            }
        }
    }

    static void readString(String line) {
        // Splits into the keyword, the index and the raw rest of the line, so the text keeps its
        // inner spacing.
        String[] parts = line.split("\\s", 3);
        if (parts.length < 2) {
            throw fail("string needs an index");
        }
        int block = 0;
        String n = parts[1];
        // block:index packs as block << 16 | index; for example, 2:15 becomes key 131087. A plain
        // index goes into block 0.
        if (n.contains(":")) {
            block = (int) number(n.substring(0, n.indexOf(':')), 0, 255);
            n = n.substring(n.indexOf(':') + 1);
        }
        // A string line without text stores an empty string.
        String text = parts.length > 2 ? parts[2] : "";
        // "..." keeps spaces at either end; otherwise the text runs to the end of the line
        text = text.strip().startsWith("\"") ? quoted(text.strip()) : unescape(text);
        strings.put(block << 16 | (int) number(n, 0, 65535), text);
    }

    static void readFont(List<String> words) {
        FontDef f = new FontDef();
        f.number = (int) number(words.size() > 1 ? words.get(1) : null, 0, 1);
        Map<String, String> o = options(words, 2);
        // sheet, widths, chars and size are required, because number fails on null; face is
        // optional and color defaults to white.
        f.sheet = (int) number(o.get("sheet"), 0, 32767);
        f.widthsId = id(o.get("widths"));
        f.charsId = id(o.get("chars"));
        f.size = (int) number(o.get("size"), 6, 100);
        f.face = o.get("face");
        if (o.containsKey("color")) {
            f.color = color(o.get("color"));
        }
        fonts.add(f);
    }

    // ---- building the generated entries ----

    static Entry generated(short id, String what) {
        Entry e = entries.get(id);
        if (e != null) {
            throw fail(what + " id " + id + " is already declared at " + e.where);
        }
        e = new Entry();
        e.where = what;
        entries.put(id, e);
        return e;
    }

    static void build() throws IOException {
        where = "data/engine.txt";
        if (spriteTableId == null || sineId == null || stringsId == null) {
            throw fail("the 'sprites', 'sine' and 'strings' statements are needed");
        }
        // sine table: 360 values * 16384 (TrigTable shifts them left by 2 into 16.16). TrigTable.getSin
        // returns value a and getCos value a - 90; the slides and easings that call them (DialogWindow,
        // SceneManager, GameScreen, Notice, timeline) need getSin(0) = getCos(90) = 1, so the
        // values are cosines
        DataOutputStream sine = new DataOutputStream(generated(sineId, "sine table").data);
        // One short per whole degree; cos(0) gives 16384 and cos(180) gives -16384, both within a
        // short.
        for (int a = 0; a < 360; a++) {
            sine.writeShort((int) Math.round(Math.cos(Math.toRadians(a)) * 16384));
        }
        buildStrings(new DataOutputStream(generated(stringsId, "string table").data));
        for (FontDef f : fonts) {
            buildFont(f);
        }
        buildSprites();
    }

    /** u8 entry size (1), u8 block count, u16 offset per block (from the end of this table), blocks. */
    static void buildStrings(DataOutputStream out) throws IOException {
        int blocks = strings.isEmpty() ? 1 : (strings.lastKey() >> 16) + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        int[] offsets = new int[blocks];
        for (int block = 0; block < blocks; block++) {
            // Offsets are measured within the body, which is written right after this table.
            offsets[block] = body.size();
            java.util.SortedMap<Integer, String> in = strings.subMap(block << 16, (block + 1) << 16);
            int count = in.isEmpty() ? 0 : (in.lastKey() & 0xFFFF) + 1;
            b.writeShort(count);
            for (int i = 0; i < count; i++) {
                b.writeShort(strings.getOrDefault(block << 16 | i, "").length());
                b.writeShort(0);
            }
            for (int i = 0; i < count; i++) {
                for (char c : strings.getOrDefault(block << 16 | i, "").toCharArray()) {
                    b.write(c);
                }
            }
        }
        out.writeByte(1);
        out.writeByte(blocks);
        for (int o : offsets) {
            out.writeShort(o);
        }
        out.write(body.toByteArray());
    }

    /**
     * Searches /usr/share/fonts for a file with exactly that name and uses the first match. Any
     * error, or no match, falls back to the logical font. bold applies only to the fallback, and a
     * named face that was not loaded is reported on standard output.
     */
    static Font loadFont(String face, float size, boolean bold) {
        if (face != null) {
            try (var paths = Files.walk(Path.of("/usr/share/fonts"))) {
                Path p = paths.filter(q -> q.getFileName().toString().equals(face)).findFirst().orElse(null);
                if (p != null) {
                    return Font.createFont(Font.TRUETYPE_FONT, p.toFile()).deriveFont(size);
                }
            } catch (Exception e) {
                // falls back to the logical font below
            }
            System.out.println("font " + face + " not found; using the logical SansSerif font");
        }
        return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, (int) size);
    }

    /** Characters 32..126 drawn with a dark outline, packed the way BitmapFont.loadFont unpacks them. */
    static void buildFont(FontDef f) throws IOException {
        Font font = loadFont(f.face, f.size, true);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = probe.getFontMetrics(font);
        // The extra 2 pixels leave room for the outline above and below.
        int lineHeight = m.getAscent() + m.getDescent() + 2;
        int sheetWidth = 256;
        int n = 126 - 32 + 1;
        int[] widths = new int[n];
        int[] xs = new int[n];
        int[] rows = new int[n];
        int x = 0, row = 0;
        for (int i = 0; i < n; i++) {
            widths[i] = m.charWidth((char) (32 + i)) + 2;
            // Wraps to a new row before placing a character that would pass the right edge; x then
            // advances by the width plus the 1-pixel gap.
            if (widths[i] + x > sheetWidth) {
                x = 0;
                row++;
            }
            xs[i] = x;
            rows[i] = row;
            x += widths[i] + 1;
        }
        BufferedImage sheet = new BufferedImage(sheetWidth, (row + 1) * (lineHeight + 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        for (int i = 0; i < n; i++) {
            String c = String.valueOf((char) (32 + i));
            // The baseline sits 1 pixel below the row top plus the ascent.
            int y = rows[i] * (lineHeight + 1) + 1 + m.getAscent();
            g.setColor(Color.BLACK);
            // Draws the character in black one pixel left, right, up and down, then draws the
            // coloured character on top, which leaves the outline.
            for (int d = 0; d < 4; d++) {
                g.drawString(c, xs[i] + 1 + (d == 0 ? -1 : d == 1 ? 1 : 0), y + (d == 2 ? -1 : d == 3 ? 1 : 0));
            }
            g.setColor(f.color);
            g.drawString(c, xs[i] + 1, y);
        }
        g.dispose();
        Entry w = generated(f.widthsId, "font " + f.number + " widths");
        DataOutputStream chars = new DataOutputStream(generated(f.charsId, "font " + f.number + " character map").data);
        for (int i = 0; i < n; i++) {
            w.data.write(widths[i]);
            chars.writeShort(32 + i);
        }
        SpriteDef s = sprites.computeIfAbsent(f.sheet, k -> new SpriteDef());
        s.image = sheet;
        s.w = sheet.getWidth();
        s.h = sheet.getHeight();
        s.ox = 0;
        s.oy = 0;
    }

    /** Table 4278: s16 sprite count, s16 texture count, 8 s16 per sprite, then u8 format, s16 data id, s16 flags per texture. */
    static void buildSprites() throws IOException {
        // Font sheets count too, so a sheet id at or past the sprite count fails here.
        if (!sprites.isEmpty() && sprites.lastKey() >= spriteCount) {
            throw fail("sprite " + sprites.lastKey() + " is past the sprite count " + spriteCount);
        }
        DataOutputStream table = new DataOutputStream(generated(spriteTableId, "sprite table").data);
        table.writeShort(spriteCount);
        table.writeShort(spriteCount);
        short[] dataIds = new short[spriteCount];
        short next = 0x5000;
        for (int i = 0; i < spriteCount; i++) {
            SpriteDef s = sprites.getOrDefault(i, new SpriteDef());
            int w = s.w != null ? s.w : 32;
            int h = s.h != null ? s.h : 32;
            table.writeShort(i);
            table.writeShort(w);
            table.writeShort(h);
            table.writeShort(s.flags != null ? s.flags : 0xFF00);
            table.writeShort(0);
            table.writeShort(0);
            table.writeShort(s.ox != null ? s.ox : 0);
            table.writeShort(s.oy != null ? s.oy : 0);
            // Skips ids already taken. generated then adds the chosen id to entries, so the next
            // sprite's loop skips it too; if 0x5000 and 0x5001 are declared, sprite 0 gets 0x5002
            // and sprite 1 gets 0x5003.
            while (entries.containsKey(next)) {
                next++;
            }
            dataIds[i] = next;
            ByteArrayOutputStream png = generated(next, "texture of sprite " + i).data;
            ImageIO.write(s.image != null ? s.image : picture(i, s, w, h), "png", png);
        }
        // Per texture: a zero byte, the entry id of its PNG, and a zero short.
        for (int i = 0; i < spriteCount; i++) {
            table.writeByte(0);
            table.writeShort(dataIds[i]);
            table.writeShort(0);
        }
        // spriteCount is at least 1 once the sprites statement is read, so dataIds[0] exists.
        System.out.println("sprite textures: ids " + dataIds[0] + ".." + dataIds[spriteCount - 1]);
    }

    static BufferedImage picture(int id, SpriteDef s, int w, int h) {
        // Without a colour, the hue steps by 0.618 per id so neighbouring sprites differ; for
        // example, id 1 gets hue 0.618 and id 2 gets 0.236.
        Color c = s.color != null ? s.color : Color.getHSBColor((id * 0.618034f) % 1f, 0.55f, 0.85f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(c);
        switch (s.shape != null ? s.shape : "rect") {
            case "oval": g.fillOval(0, 0, w, h); break;
            // The corner arcs are half the shorter side.
            case "round": g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2); break;
            case "frame":
                g.setStroke(new BasicStroke(3));
                // The 3-pixel stroke is inset so it stays inside the image.
                g.drawRect(1, 1, w - 3, h - 3);
                break;
            default: g.fillRect(0, 0, w, h);
        }
        if (s.word != null && !s.word.isEmpty()) {
            // Weighted brightness with weights 299, 587 and 114 per channel; white gives 255000,
            // above 140000, so it gets black text.
            boolean light = c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114 > 140000;
            g.setColor(s.textColor != null ? s.textColor : light ? Color.BLACK : Color.WHITE);
            // Starts at 60% of the height, clamped to 8..28 (h=32 gives 19), then shrinks by one
            // point until the word fits within w-4 or the size reaches 8.
            int size = Math.max(8, Math.min(28, h * 6 / 10));
            Font font = loadFont("DejaVuSans-Bold.ttf", size, true);
            while (size > 8 && g.getFontMetrics(font).stringWidth(s.word) > w - 4) {
                font = font.deriveFont((float) --size);
            }
            g.setFont(font);
            FontMetrics m = g.getFontMetrics();
            // Centres the text box vertically, then adds the ascent to reach the baseline.
            g.drawString(s.word, (w - m.stringWidth(s.word)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
        }
        g.dispose();
        return img;
    }

    // ---- writing ----

    static void write() throws IOException {
        Path assets = Path.of("src/main/assets");
        Path rawDir = Path.of("src/main/res/raw");
        Files.createDirectories(assets);
        Files.createDirectories(rawDir);
        TreeMap<Integer, ByteArrayOutputStream> bundles = new TreeMap<>();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(head);
        index.writeShort(entries.size());
        for (Map.Entry<Short, Entry> me : entries.entrySet()) {
            Entry e = me.getValue();
            ByteArrayOutputStream bundle = bundles.computeIfAbsent(e.bundle, k -> new ByteArrayOutputStream());
            // An empty entry is stored as one zero byte, so every length is at least 1.
            byte[] bytes = e.data.size() == 0 ? new byte[1] : e.data.toByteArray();
            // Offsets and lengths are 24 bits, so a bundle must stay below 16 MiB.
            if (bundle.size() + bytes.length >= 1 << 24) {
                throw new IOException("bundle " + e.bundle + " passes 16 MB: put entries into another bundle");
            }
            index.writeShort(me.getKey());
            index.writeByte(e.stream ? -1 : 0);
            index.writeByte(bundle.size() >> 16);
            index.writeShort(bundle.size());
            index.writeByte(e.bundle);
            index.writeByte(bytes.length >> 16);
            index.writeShort(bytes.length);
            bundle.write(bytes);
            // Texture entries are left out of the per-entry listing; buildSprites prints their id
            // range instead.
            if (!e.where.startsWith("texture")) {
                System.out.println("entry " + me.getKey() + " (" + e.where + "): " + bytes.length + " bytes in " + e.bundle + ".bfc");
            }
        }
        Files.write(assets.resolve("head_large.bfc"), head.toByteArray());
        for (Map.Entry<Integer, ByteArrayOutputStream> b : bundles.entrySet()) {
            Files.write(assets.resolve(b.getKey() + ".bfc"), b.getValue().toByteArray());
        }
        for (Map.Entry<String, int[]> t : tones.entrySet()) {
            Files.write(rawDir.resolve(t.getKey() + ".wav"), wav(t.getValue()[0], t.getValue()[1]));
        }
        System.out.println(entries.size() + " entries in " + bundles.size() + " bundle(s), " + tones.size() + " tone(s)");
    }

    /** A 16-bit mono 22050 Hz sine tone that fades in and out. */
    static byte[] wav(int hz, int ms) throws IOException {
        int rate = 22050;
        // For example, 100 ms gives 2205 samples, or 4410 data bytes.
        int samples = rate * ms / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        // fade is 441 samples (20 ms); the envelope ramps linearly over that many samples at each
        // end and stays at 1 between. The peak amplitude is 8000.
        int fade = rate / 50;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            short v = (short) Math.round(Math.sin(2 * Math.PI * hz * i / rate) * 8000 * envelope);
            out.writeShort(Short.reverseBytes(v));
        }
        return bytes.toByteArray();
    }
}
