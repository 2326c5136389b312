/*
 * ResGen: writes every resource GameLoader reads (/res/...) from the readable text in src/main/data.
 *
 *   java tools/ResGen.java src/main/data target/generated-resources
 *
 * Single-file JDK 17 program, no dependencies. It deletes and rewrites <out>/res. Output:
 *   DrawData, PersonData, OtherData, StringData, SpData, data/newbig<L>.bin, music.mid, and the
 *   placeholder PNGs (indexed: PLTE + tRNS, transparent except flat-coloured rects).
 * Byte formats: those GameLoader's readers parse (readShortCube3 & co., seekRecord, loadMapData):
 * big-endian, every count one unsigned byte, so no list can hold more than 255 entries.
 *
 * Text syntax shared by all input files: one command per line, words separated by blanks; a line
 * starting with '#' is a comment, and "//" starts a comment anywhere (except in a level's "row" text).
 * <ids> is a comma list of numbers and ranges: "3", "0..21", "2,7,16". In a value list "v*n"
 * repeats v n times. Colours are #rrggbb.
 *
 * tiles.txt   the tile set of every level and tile sheet
 *   cols <n>                                    tiles per sheet row
 *   tile <id> <char> <code> <#colour|-> <full|none|up|down> [name]
 *     Map cells hold tile ids (0..K-1, K <= 127). Each map file gets, for t = 0..K-1:
 *     mapLookup[t] = code (collision code), cellData[t] = {t % cols, t / cols, 0}, mapIds[t] = t.
 *     Sheets /res/0.png .. /res/3.png are 16*cols x 16*rows; tile t at (16*(t%cols), 16*(t/cols)).
 *
 * draw.txt    DrawData; the command list is at the top of that file.
 *   sprite <k> (k = 0..14): region, frame, anim, box.  mapsprite <k> (k = 0..10): rect, frame, row, box,
 *   and the hit rects of MapSprite.getLinkedRect / getRectForFrame: hitrect, hitseq, hit.
 *
 * person.txt  PersonData: script, bossscript, quad, stateanim, person (listed in that file).
 * other.txt   OtherData: link <byte>...   (targetLinks rows; row i must start with i+1)
 * strings.txt StringData: lines under [help] (table A at byte 0, <= 936 bytes) and [author] (at 936).
 * images.txt  image <path> <w> <h> [<x> <y> <w> <h> #colour]...   (path may end in a range: t0..21)
 *
 * levels/level<L>.txt  (L = 0..27): map /res/data/newbig<L>.bin and level L's slots of /res/SpData
 *   map <w> <h>                      size in tiles (1..127); every cell starts as tile 0
 *   fill <x0> <y0> <x1> <y1> <char>  fill a rectangle of cells, tile units, corners inclusive
 *   row <y> <x0> <text>              put the characters of <text> at (x0, y), (x0+1, y), ...
 *   spawn <x> <y> [<event>]          a hero spawn point: appends {x, y, event} to spawnPoints (y = feet);
 *                                    GameCanvas sets GameLoader.lastStatus = event (0..10, default 0)
 *   slope <x> <y> <w> <dir>          appends to slopes the int x<<21 | y<<10 | w<<1 | dir that
 *                                    Creature.snapToSlope and Enemy.snapToTrack unpack: the ramp's box
 *                                    is [x, x+w] x [y, y+h]; dir 0 rises to the right, 1 falls.
 *                                    h = 32 on levels 0, 1 (w <= 48), 34 on 17, 19 (w <= 64), else h = w.
 *                                    The hero's box leads its feet by half its width, so the ground
 *                                    tile at the top edge of a ramp should be a slab (2), not -2.
 *   <table> <v>...                   appends a row to that table (spawnPoints, bossBuilds, switchRows,
 *                                    doorRows, markerRows, shooterRows, pickupRows, exitRows, plateRows,
 *                                    pathRows, strapRows, strapBlocks, walkerRows, summonBuilds;
 *                                    objMatrixI is never loaded)
 *   slopes <v>... / objIndices <v>...   appends ints
 *   bossSteps <build> <v>...      appends one step {v...} to bossSteps[build]
 *   A table that a level never mentions is absent (flag 0, GameLoader reads null). The map must be
 *   closed by a border of code -2; the tiles inside a slope box must be air.
 */

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Reads the text inputs in a fixed order and writes each output under res. Images are gathered in
 * the shared images map while the tables are read, and the PNGs are written only at the end, after
 * Draw.paint and the tile sheets have added their rects.
 */
public class ResGen {
    static final int LEVEL_SLOTS = 28;      // GameLoader.tileSheetIds has 28 entries
    static final int SPRITE_KINDS = 15;     // Sprite side kinds 0..14
    static final int MAP_KINDS = 11;        // MapSprite kinds 0..10 (GameLoader.mapSpriteRegions rows)
    static final int HIT_SLOTS = 19;        // hitSeqIds entries per MapSprite kind (animIds 0..18)

    /**
     * Output root (<out>/res), set once by main before anything is written; write resolves every
     * output name against it.
     */
    static Path res;
    /**
     * Picture path (relative to res, without .png) mapped to its canvas. readImages fills it,
     * Tiles.paint and Draw.paint add to it, and main writes the PNGs in insertion order.
     */
    static final Map<String, Img> images = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools/ResGen.java <data dir> <output dir>");
            System.exit(2);
        }
        Path data = Paths.get(args[0]);
        res = Paths.get(args[1], "res");
        try {
            // The whole res tree is removed first, so files from levels or images that are no
            // longer defined do not remain.
            deleteTree(res);
            Tiles tiles = Tiles.read(data.resolve("tiles.txt"));
            // Images must be read before draw.txt, because Draw.check rejects any frame whose
            // picture has no act/<pic> entry.
            readImages(data.resolve("images.txt"));
            Draw draw = Draw.read(data.resolve("draw.txt"));
            write("DrawData", draw.bytes());
            write("PersonData", person(data.resolve("person.txt")));
            write("OtherData", other(data.resolve("other.txt")));
            write("StringData", strings(data.resolve("strings.txt")));
            Level[] levels = new Level[LEVEL_SLOTS];
            try (Stream<Path> s = Files.list(data.resolve("levels"))) {
                // Files are visited in sorted name order, and any name that does not match
                // level<N>.txt is skipped.
                for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                    Matcher m = Pattern.compile("level(\\d+)\\.txt").matcher(p.getFileName().toString());
                    if (!m.matches()) continue;
                    int n = Integer.parseInt(m.group(1));
                    if (n >= LEVEL_SLOTS) throw new Bad(p + ": level index must be below " + LEVEL_SLOTS);
                    levels[n] = Level.read(p, n, tiles);
                    // Each level's map file is written as soon as that level has parsed and passed
                    // its checks.
                    write("data/newbig" + n + ".bin", levels[n].mapBytes(tiles));
                }
            }
            if (levels[0] == null) throw new Bad("levels/level0.txt is missing (a new game starts there)");
            // SpData is built only after every level file is read, because each of its blocks
            // interleaves all 28 level slots.
            write("SpData", spData(levels));
            // Painting only adds fills to the images map; no PNG exists until the loop below
            // writes them.
            draw.paint();
            // The same tile set is drawn into four sheets named 0 to 3.
            for (int s = 0; s < 4; s++) tiles.paint(s + "");
            for (Map.Entry<String, Img> e : images.entrySet()) write(e.getKey() + ".png", e.getValue().png(e.getKey()));
            write("music.mid", music());
        } catch (Bad e) {
            System.err.println("ResGen: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("ResGen: wrote " + res);
    }

    // ---------------------------------------------------------------- text input

    static final class Bad extends RuntimeException {
        /**
         * The message is the complete text that main prints after "ResGen: ".
         */
        Bad(String m) { super(m); }
    }

    /** One command line: words, the raw text after the command, and where it came from. */
    static final class Line {
        /**
         * where is "file:line" with 1-based line numbers; raw is the whole line after comment
         * removal, command word included; w holds its blank-separated words.
         */
        final String where, raw;
        final String[] w;
        Line(String where, String raw, String[] w) { this.where = where; this.raw = raw; this.w = w; }
        Bad bad(String m) { return new Bad(where + ": " + m); }
        /**
         * Parses word k as an int, turning both a missing word and a non-number into a Bad that
         * names the source line.
         */
        int i(int k) {
            if (k >= w.length) throw bad("missing value " + k);
            try { return Integer.parseInt(w[k]); } catch (NumberFormatException e) { throw bad("not a number: " + w[k]); }
        }
        /**
         * n counts the command word as well, hence the n - 1 in the message.
         */
        void need(int n) { if (w.length < n) throw bad("expected " + (n - 1) + " values after " + w[0]); }
        /** Values from word k on, with v*n repeats. */
        int[] seq(int k) {
            // A word "v*n" adds v n times, for example "5*3" gives 5, 5, 5, and an n of zero or
            // less adds nothing. Because star must be above 0, a word that starts with '*' is
            // parsed as a plain number and fails.
            List<Integer> out = new ArrayList<>();
            for (int j = k; j < w.length; j++) {
                int star = w[j].lastIndexOf('*');
                try {
                    if (star > 0) {
                        int v = Integer.parseInt(w[j].substring(0, star)), n = Integer.parseInt(w[j].substring(star + 1));
                        for (int r = 0; r < n; r++) out.add(v);
                    } else out.add(Integer.parseInt(w[j]));
                } catch (NumberFormatException e) { throw bad("not a number: " + w[j]); }
            }
            return out.stream().mapToInt(Integer::intValue).toArray();
        }
        /** The id list in word k: "3", "0..21", "2,7,16". */
        int[] ids(int k) {
            if (k >= w.length) throw bad("missing ids");
            List<Integer> out = new ArrayList<>();
            for (String part : w[k].split(",")) {
                try {
                    // A part with ".." is an inclusive range; "2,5..7" gives 2, 5, 6, 7, "-1..1"
                    // gives -1, 0, 1, and a range whose end is below its start adds nothing.
                    int dots = part.indexOf("..");
                    if (dots < 0) out.add(Integer.parseInt(part));
                    else for (int v = Integer.parseInt(part.substring(0, dots)), e = Integer.parseInt(part.substring(dots + 2)); v <= e; v++) out.add(v);
                } catch (NumberFormatException e) { throw bad("bad id list: " + w[k]); }
            }
            return out.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    static List<Line> lines(Path p) throws IOException { return lines(p, false); }

    /** rowText: a level's "row" line keeps its text whole (it may hold "//"). */
    static List<Line> lines(Path p, boolean rowText) throws IOException {
        if (!Files.exists(p)) throw new Bad(p + " is missing");
        List<Line> out = new ArrayList<>();
        List<String> all = Files.readAllLines(p, StandardCharsets.UTF_8);
        for (int n = 0; n < all.size(); n++) {
            // Lines are stripped first, so a '#' comment may be indented; blank lines are skipped.
            String raw = all.get(n).strip();
            if (raw.isEmpty() || raw.startsWith("#")) continue;
            String text = raw;
            // With rowText set, a line starting with "row " keeps any "//" it contains; every
            // other line is cut at its first "//", and a line left empty by the cut is dropped.
            if (!(rowText && raw.startsWith("row "))) {
                int c = raw.indexOf("//");
                if (c >= 0) text = raw.substring(0, c).strip();
                if (text.isEmpty()) continue;
            }
            out.add(new Line(p.getFileName() + ":" + (n + 1), text, text.split("\\s+")));
        }
        return out;
    }

    static int colour(Line l, String s) {
        // Accepts exactly six hex digits after '#' and returns the 24-bit value 0xrrggbb.
        if (!s.matches("#[0-9a-fA-F]{6}")) throw l.bad("not a colour #rrggbb: " + s);
        return Integer.parseInt(s.substring(1), 16);
    }

    // ---------------------------------------------------------------- binary output

    /** Big-endian writer for GameLoader's typed structures (u8 counts). */
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        /**
         * Counts are one unsigned byte, so every vector, matrix, cube and quad holds 0 to 255
         * entries.
         */
        void u8(int n, String what) {
            if (n < 0 || n > 255) throw new Bad(what + ": " + n + " entries, the format allows at most 255");
            b.write(n);
        }
        /**
         * write keeps only the low 8 bits, so -1 becomes 0xFF after the range check.
         */
        void s8(int v, String what) { check(v, -128, 127, what); b.write(v); }
        /**
         * Writes the high byte first; for example -2 becomes FF FE.
         */
        void s16(int v, String what) { check(v, -32768, 32767, what); b.write(v >> 8); b.write(v); }
        /**
         * Writes all 32 bits high byte first, with no range check.
         */
        void s32(int v) { b.write(v >> 24); b.write(v >> 16); b.write(v >> 8); b.write(v); }
        /**
         * A width of 1 or 2 selects s8 or s16; any other width writes 4 bytes.
         */
        void val(int v, int width, String what) {
            if (width == 1) s8(v, what); else if (width == 2) s16(v, what); else s32(v);
        }
        void vec(int[] v, int width, String what) { u8(v.length, what); for (int x : v) val(x, width, what); }
        /**
         * what grows with each nesting level, for example "script[3][0]", so a range error names
         * the exact row.
         */
        void mat(List<int[]> m, int width, String what) {
            u8(m.size(), what);
            for (int i = 0; i < m.size(); i++) vec(m.get(i), width, what + "[" + i + "]");
        }
        void cube(List<List<int[]>> c, int width, String what) {
            u8(c.size(), what);
            for (int i = 0; i < c.size(); i++) mat(c.get(i), width, what + "[" + i + "]");
        }
        void quad(List<List<List<int[]>>> q, int width, String what) {
            u8(q.size(), what);
            for (int i = 0; i < q.size(); i++) cube(q.get(i), width, what + "[" + i + "]");
        }
        void raw(byte[] x) { b.write(x, 0, x.length); }
        byte[] bytes() { return b.toByteArray(); }
        static void check(int v, int lo, int hi, String what) {
            if (v < lo || v > hi) throw new Bad(what + ": value " + v + " does not fit in " + lo + ".." + hi);
        }
    }

    /** A file of global tables: n header ints (absolute offsets), then the blocks. Missing entries
     *  point at one shared empty table (a count of 0), which every reader accepts. */
    static byte[] tableFile(int n, Map<Integer, byte[]> blocks) {
        // Layout: n big-endian offsets (4 * n bytes), then the present blocks in key order, then
        // one shared zero byte. For example n = 3 with a 5-byte block 0 and a 7-byte block 2 gives
        // offsets 12, 24 and 17; the zero byte sits at 24, and the file is 25 bytes long.
        Out o = new Out();
        int pos = 4 * n;
        int[] offs = new int[n];
        for (int k = 0; k < n; k++) if (blocks.containsKey(k)) { offs[k] = pos; pos += blocks.get(k).length; }
        // Every missing entry points at the same position, just past the last block, where the
        // zero count is written.
        for (int k = 0; k < n; k++) if (!blocks.containsKey(k)) offs[k] = pos;
        for (int off : offs) o.s32(off);
        for (int k = 0; k < n; k++) if (blocks.containsKey(k)) o.raw(blocks.get(k));
        o.b.write(0);
        return o.bytes();
    }

    static void write(String name, byte[] bytes) throws IOException {
        Path p = res.resolve(name);
        // Parent directories such as data/ are created on demand.
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Paths are deleted in reverse sorted order, so each file is removed before the
            // directory that holds it.
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }

    /** Index-ordered list from a sparse map; every index 0..max must be present. */
    static <T> List<T> dense(TreeMap<Integer, T> m, String what) { return dense(m, 0, what); }

    /** The same, for indices counted from first (regions are 1-based). */
    static <T> List<T> dense(TreeMap<Integer, T> m, int first, String what) {
        // The keys must run first, first + 1, ... with no gap; keys {0, 1, 3} fail with "2 is not
        // defined". An empty map gives an empty list.
        List<T> out = new ArrayList<>();
        for (Map.Entry<Integer, T> e : m.entrySet()) {
            if (e.getKey() != out.size() + first) throw new Bad(what + " " + (out.size() + first) + " is not defined");
            out.add(e.getValue());
        }
        return out;
    }

    // ---------------------------------------------------------------- tiles

    static final class Tiles {
        /**
         * Eight tiles per sheet row unless a cols command sets another count; the last cols line
         * wins.
         */
        int cols = 8;
        final List<Integer> codes = new ArrayList<>(), colours = new ArrayList<>();
        final List<String> shapes = new ArrayList<>();
        final Map<Character, Integer> byChar = new HashMap<>();

        static Tiles read(Path p) throws IOException {
            Tiles t = new Tiles();
            TreeMap<Integer, Line> rows = new TreeMap<>();
            for (Line l : lines(p)) {
                switch (l.w[0]) {
                    case "cols" -> t.cols = l.i(1);
                    // Tile lines are collected by id first, so they may appear in any order; a
                    // repeated id fails.
                    case "tile" -> { l.need(6); if (rows.put(l.i(1), l) != null) throw l.bad("tile " + l.i(1) + " twice"); }
                    default -> throw l.bad("unknown command " + l.w[0]);
                }
            }
            // Because dense rejects gaps, a tile's id always equals its index in codes, colours
            // and shapes.
            for (Line l : dense(rows, "tile")) {
                if (l.w[2].length() != 1) throw l.bad("a tile character is one character: " + l.w[2]);
                if (t.byChar.put(l.w[2].charAt(0), t.codes.size()) != null) throw l.bad("character used twice: " + l.w[2]);
                // The code has to fit a signed byte, since mapBytes writes it as one byte of
                // mapLookup.
                Out.check(l.i(3), -128, 127, l.where + ": code");
                t.codes.add(l.i(3));
                // -1 marks a tile with no colour; the check below allows that only for shape none.
                t.colours.add(l.w[4].equals("-") ? -1 : colour(l, l.w[4]));
                if (!List.of("full", "none", "up", "down").contains(l.w[5])) throw l.bad("shape is full, none, up or down");
                if (!l.w[5].equals("none") && l.w[4].equals("-")) throw l.bad("a drawn tile needs a colour");
                t.shapes.add(l.w[5]);
            }
            // At most 127 tiles, so every tile id fits in a map cell's signed byte.
            if (t.codes.isEmpty() || t.codes.size() > 127) throw new Bad(p + ": 1..127 tiles needed");
            if (t.cols < 1) throw new Bad(p + ": cols must be positive");
            return t;
        }

        /**
         * Every code outside this list counts as air; slope boxes must contain only air.
         */
        static boolean air(int code) { return !List.of(-2, -1, 0, 2, 4, 5, -5).contains(code); }

        void paint(String name) {
            // The row count rounds up; for example 10 tiles at 8 columns need 2 rows, a 128x32
            // sheet.
            int rows = (codes.size() + cols - 1) / cols;
            Img img = new Img(16 * cols, 16 * rows);
            for (int t = 0; t < codes.size(); t++)
                if (!shapes.get(t).equals("none"))
                    img.fills.add(new Fill(16 * (t % cols), 16 * (t / cols), 16, 16, colours.get(t), shapes.get(t)));
            // The sheet is only registered here; its PNG is written later by main.
            images.put(name, img);
        }
    }

    // ---------------------------------------------------------------- images

    record Fill(int x, int y, int w, int h, int rgb, String shape) {
        /**
         * u and v are relative to the rect's corner. With w = 16, "up" covers (15, 0), since 15 +
         * 0 >= 15, but not (14, 0).
         */
        boolean covers(int px, int py) {
            int u = px - x, v = py - y;
            return switch (shape) {
                case "up" -> u + v >= w - 1;   // lower-right half: a ramp rising to the right
                // The diagonal belongs to "down": (0, 0) is covered and (1, 0) is not.
                case "down" -> v >= u;         // lower-left half
                default -> true;
            };
        }
    }

    /**
     * A canvas described only by fills, painted in list order, so a later fill overwrites any
     * pixel an earlier one covered.
     */
    static final class Img {
        final int w, h;
        final List<Fill> fills = new ArrayList<>();
        Img(int w, int h) { this.w = w; this.h = h; }

        byte[] png(String name) throws IOException {
            // Maps each colour to its palette index in order of first use, starting at 1; px
            // starts as all zeros, so unpainted pixels stay on index 0.
            Map<Integer, Integer> pal = new LinkedHashMap<>();
            byte[] px = new byte[w * h];
            for (Fill f : fills) {
                // A fill must lie wholly inside the canvas and have a positive size.
                if (f.x < 0 || f.y < 0 || f.x + f.w > w || f.y + f.h > h || f.w <= 0 || f.h <= 0)
                    throw new Bad(name + ".png: rect " + f.x + "," + f.y + "," + f.w + "," + f.h + " is outside " + w + "x" + h);
                // The index is the map size plus one at insertion time, so the first colour gets 1
                // and the second gets 2.
                int idx = pal.computeIfAbsent(f.rgb, k -> pal.size() + 1);
                // The 8-bit palette has 256 entries and entry 0 is reserved, which leaves 255
                // colours.
                if (idx > 255) throw new Bad(name + ".png: more than 255 colours");
                for (int y = f.y; y < f.y + f.h; y++)
                    for (int x = f.x; x < f.x + f.w; x++)
                        if (f.covers(x, y)) px[y * w + x] = (byte) idx;
            }
            int n = Math.max(2, pal.size() + 1);            // entry 0 is transparent
            byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
            for (Map.Entry<Integer, Integer> e : pal.entrySet()) {
                int i = e.getValue(), c = e.getKey();
                // Each used entry is opaque, while entry 0 keeps alpha 0, which makes the written
                // PNG carry tRNS.
                r[i] = (byte) (c >> 16); g[i] = (byte) (c >> 8); b[i] = (byte) c; a[i] = (byte) 255;
            }
            // With no fills the palette still has two entries; entry 1 is made opaque black, and
            // every pixel stays on the transparent entry 0.
            if (pal.isEmpty()) a[1] = (byte) 255;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, g, b, a));
            // px is row-major with one palette index per pixel, matching the w x h raster.
            img.getRaster().setDataElements(0, 0, w, h, px);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, "png", out)) throw new Bad("no PNG writer");
            byte[] bytes = out.toByteArray();
            // ISO_8859_1 maps each byte to one char, so the PNG chunk names can be searched as
            // text.
            String s = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!s.contains("PLTE") || !s.contains("tRNS")) throw new Bad(name + ".png: written without PLTE/tRNS");
            // GameLoader.loadColoredImage reads with a single read(), which returned ~8 KB from a jar.
            if (bytes.length > 8000) throw new Bad(name + ".png: " + bytes.length + " bytes, keep it under 8000");
            return bytes;
        }
    }

    /**
     * Each image line is a path, a width, a height, then any number of five-word rects; "image
     * act/3 64 32 0 0 16 16 #ff0000" gives one red 16x16 fill.
     */
    static void readImages(Path p) throws IOException {
        for (Line l : lines(p)) {
            if (!l.w[0].equals("image")) throw l.bad("unknown command " + l.w[0]);
            l.need(4);
            if ((l.w.length - 4) % 5 != 0) throw l.bad("rects are <x> <y> <w> <h> #colour");
            for (String path : paths(l, l.w[1])) {
                // Several lines may name the same path: their fills add up, but every line must
                // give the same size.
                Img img = images.computeIfAbsent(path, k -> new Img(l.i(2), l.i(3)));
                if (img.w != l.i(2) || img.h != l.i(3)) throw l.bad(path + " was given another size before");
                for (int k = 4; k < l.w.length; k += 5)
                    img.fills.add(new Fill(l.i(k), l.i(k + 1), l.i(k + 2), l.i(k + 3), colour(l, l.w[k + 4]), "full"));
            }
        }
    }

    static List<String> paths(Line l, String s) {
        // The prefix is matched lazily, then digits, "..", digits: "t0..21" gives t0 to t21 and
        // "act/3" gives itself. The range is inclusive and is empty when its end is below its
        // start.
        Matcher m = Pattern.compile("(.*?)(\\d+)\\.\\.(\\d+)").matcher(s);
        if (!m.matches()) return List.of(s);
        List<String> out = new ArrayList<>();
        for (int i = Integer.parseInt(m.group(2)); i <= Integer.parseInt(m.group(3)); i++) out.add(m.group(1) + i);
        return out;
    }

    // ---------------------------------------------------------------- draw tables

    static final class Kind {
        /**
         * All draw tables of one sprite or mapsprite kind, keyed by index. Draw.read fills them,
         * Draw.check validates them and Draw.bytes flattens them into DrawData.
         */
        final int id;
        final boolean map;
        final String where;
        /**
         * regions holds {x, y, w, h} keyed by region or rect number, frames holds part lists,
         * anims holds anim or row steps, and boxes holds 4 values per sprite box or 3 per
         * mapsprite box.
         */
        final TreeMap<Integer, int[]> regions = new TreeMap<>(), frames = new TreeMap<>(), anims = new TreeMap<>(), boxes = new TreeMap<>();
        final TreeMap<Integer, int[]> hitRects = new TreeMap<>(), hitSeqs = new TreeMap<>();   // hitRectTable, hitSeqSteps
        final TreeMap<Integer, Integer> hits = new TreeMap<>();                                // hitSeqIds
        /**
         * Fill colour for each region or rect number; 0x808080 when the line gives none.
         */
        final Map<Integer, Integer> colours = new HashMap<>();
        Kind(int id, boolean map, String where) { this.id = id; this.map = map; this.where = where; }
        String name() { return (map ? "mapsprite " : "sprite ") + id; }
    }

    static final class Draw {
        final Kind[] sprites = new Kind[SPRITE_KINDS], maps = new Kind[MAP_KINDS];

        static Draw read(Path p) throws IOException {
            Draw d = new Draw();
            // The current section; every command until the next sprite or mapsprite line adds to
            // it.
            Kind k = null;
            for (Line l : lines(p)) {
                switch (l.w[0]) {
                    case "sprite", "mapsprite" -> {
                        boolean map = l.w[0].equals("mapsprite");
                        Kind[] arr = map ? d.maps : d.sprites;
                        int id = l.i(1);
                        if (id < 0 || id >= arr.length) throw l.bad(l.w[0] + " kinds are 0.." + (arr.length - 1));
                        if (arr[id] != null) throw l.bad(l.w[0] + " " + id + " twice");
                        k = arr[id] = new Kind(id, map, l.where);
                    }
                    case "region", "rect" -> {
                        // region is only valid in a sprite section and rect only in a mapsprite
                        // section: k.map must equal whether the command is rect.
                        if (k == null || k.map != l.w[0].equals("rect")) throw l.bad(l.w[0] + " belongs in a " + (l.w[0].equals("rect") ? "mapsprite" : "sprite") + " section");
                        l.need(6);
                        k.regions.put(l.i(1), new int[]{l.i(2), l.i(3), l.i(4), l.i(5)});
                        k.colours.put(l.i(1), l.w.length > 6 ? colour(l, l.w[6]) : 0x808080);
                    }
                    case "frame" -> {
                        if (k == null) throw l.bad("frame outside a section");
                        int[] parts = l.seq(2);
                        if (parts.length == 0 || parts.length % 4 != 0) throw l.bad("a frame is parts of 4 values: pic region dx dy");
                        // All ids in the list share the same parts array, and a later line for the
                        // same id replaces the earlier one.
                        for (int id : l.ids(1)) k.frames.put(id, parts);
                    }
                    case "anim", "row" -> {
                        if (k == null || k.map != l.w[0].equals("row")) throw l.bad(l.w[0] + " belongs in a " + (l.w[0].equals("row") ? "mapsprite" : "sprite") + " section");
                        int[] steps = l.seq(2);
                        if (steps.length == 0) throw l.bad("an animation needs at least one step");
                        if (steps.length > 127) throw l.bad("at most 127 steps (frameStep is a byte)");
                        for (int id : l.ids(1)) k.anims.put(id, steps);
                    }
                    case "box" -> {
                        if (k == null) throw l.bad("box outside a section");
                        int[] v = l.seq(2);
                        // Sprite boxes are {dx, dy, w, h}; mapsprite boxes have no dy and are {dx,
                        // w, h}.
                        if (v.length != (k.map ? 3 : 4)) throw l.bad(k.map ? "box <ids> <dx> <w> <h>" : "box <ids> <dx> <dy> <w> <h>");
                        for (int id : l.ids(1)) k.boxes.put(id, v);
                    }
                    case "hitrect", "hitseq", "hit" -> {
                        if (k == null || !k.map) throw l.bad(l.w[0] + " belongs in a mapsprite section");
                        if (l.w[0].equals("hitrect")) {
                            l.need(6);
                            k.hitRects.put(l.i(1), new int[]{l.i(2), l.i(3), l.i(4), l.i(5)});
                        } else if (l.w[0].equals("hitseq")) {
                            int[] steps = l.seq(2);
                            if (steps.length == 0) throw l.bad("a hit sequence needs at least one step");
                            k.hitSeqs.put(l.i(1), steps);
                        } else {
                            l.need(3);
                            // "hit <ids> <seq>" maps each listed animId to one hitseq index.
                            for (int id : l.ids(1)) k.hits.put(id, l.i(2));
                        }
                    }
                    default -> throw l.bad("unknown command " + l.w[0]);
                }
            }
            // All 15 sprite kinds and all 11 mapsprite kinds must be present.
            for (int i = 0; i < SPRITE_KINDS; i++) if (d.sprites[i] == null) throw new Bad(p + ": sprite " + i + " is missing");
            for (int i = 0; i < MAP_KINDS; i++) if (d.maps[i] == null) throw new Bad(p + ": mapsprite " + i + " is missing");
            // The checks run only after the whole file is read, so a frame may name a region
            // defined further down.
            for (Kind x : d.sprites) d.check(x);
            for (Kind x : d.maps) d.check(x);
            return d;
        }

        void check(Kind k) {
            String n = k.name();
            // Frames must be dense from 0 and sprite regions dense from 1. Mapsprite rects are
            // only looked up here; bytes never writes them, and they serve only to paint the act
            // pictures.
            List<int[]> frames = dense(k.frames, n + ": frame");
            if (!k.map) dense(k.regions, 1, n + ": region");
            for (int f = 0; f < frames.size(); f++) {
                int[] parts = frames.get(f);
                for (int j = 0; j < parts.length; j += 4) {
                    // Signs are ignored when looking up the picture and the region.
                    int pic = Math.abs(parts[j]), reg = Math.abs(parts[j + 1]);
                    if (!images.containsKey("act/" + pic)) throw new Bad(n + " frame " + f + ": picture " + pic + " has no act/" + pic + " in images.txt");
                    if (!k.regions.containsKey(reg)) throw new Bad(n + " frame " + f + ": " + (k.map ? "rect " : "region ") + reg + " is not defined");
                }
            }
            List<int[]> anims = dense(k.anims, n + ": " + (k.map ? "row" : "anim"));
            boolean blank = !k.map && (k.id == 5 || k.id == 7 || k.id == 14);   // RectUtil skips frame -1
            for (int a = 0; a < anims.size(); a++)
                for (int f : anims.get(a))
                    if (f >= frames.size() || f < (blank ? -1 : 0) || (!k.map && f > 127))
                        throw new Bad(n + " " + (k.map ? "row " : "anim ") + a + ": frame " + f + " is not defined");
            List<int[]> boxes = dense(k.boxes, n + ": box");
            // getBounds reads one box per anim, so a sprite kind needs at least as many boxes as
            // anims.
            if (!k.map && boxes.size() < anims.size()) throw new Bad(n + ": every anim needs a box (getBounds)");
            // Hit rects and hit sequences must each be dense from 0.
            List<int[]> rects = dense(k.hitRects, n + ": hitrect"), seqs = dense(k.hitSeqs, n + ": hitseq");
            // Every hitseq step is a hitrect index, or -1 for none.
            for (int s = 0; s < seqs.size(); s++)
                for (int r : seqs.get(s))
                    if (r < -1 || r >= rects.size()) throw new Bad(n + " hitseq " + s + ": hitrect " + r + " is not defined");
            for (Map.Entry<Integer, Integer> e : k.hits.entrySet()) {
                int a = e.getKey(), s = e.getValue();
                // A hit id must fit the hit array that bytes writes, whose length is max(19, box
                // count).
                if (a < 0 || a >= Math.max(HIT_SLOTS, boxes.size())) throw new Bad(n + " hit " + a + ": ids are 0.." + (Math.max(HIT_SLOTS, boxes.size()) - 1));
                if (s < -1 || s >= seqs.size()) throw new Bad(n + " hit " + a + ": hitseq " + s + " is not defined");
                // MapSprite.getLinkedRect reads hitseq[frameStep]; Enemy's frameStep runs over row a.
                if (s >= 0 && a < anims.size() && seqs.get(s).length < anims.get(a).length)
                    throw new Bad(n + " hit " + a + ": hitseq " + s + " is shorter than row " + a);
            }
        }

        /**
         * Flattens every kind into the 13 DrawData blocks. check has already proved each map
         * dense, so the empty labels passed to dense are never shown.
         */
        byte[] bytes() {
            List<List<int[]>> parts = new ArrayList<>(), regions = new ArrayList<>(), partsA = new ArrayList<>(), rowsC = new ArrayList<>();
            List<List<int[]>> animCube = new ArrayList<>(), hitSeqs = new ArrayList<>(), hitRects = new ArrayList<>();
            List<int[]> boxXY = new ArrayList<>(), boxWH = new ArrayList<>(), hitB = new ArrayList<>(), boxC = new ArrayList<>(), boxD = new ArrayList<>();
            for (Kind k : sprites) {
                parts.add(dense(k.frames, ""));
                regions.add(dense(k.regions, 1, ""));
                animCube.add(dense(k.anims, ""));
                List<int[]> b = dense(k.boxes, "");
                // Sprite box i {dx, dy, w, h} is split into xy[2i], xy[2i+1] = dx, dy and wh[2i],
                // wh[2i+1] = w, h; "box 0 -16 -33 32 33" gives xy {-16, -33} and wh {32, 33}.
                int[] xy = new int[2 * b.size()], wh = new int[2 * b.size()];
                for (int i = 0; i < b.size(); i++) {
                    xy[2 * i] = b.get(i)[0]; xy[2 * i + 1] = b.get(i)[1];
                    wh[2 * i] = b.get(i)[2]; wh[2 * i + 1] = b.get(i)[3];
                }
                boxXY.add(xy); boxWH.add(wh);
            }
            for (Kind k : maps) {
                partsA.add(dense(k.frames, ""));
                rowsC.add(dense(k.anims, ""));
                List<int[]> b = dense(k.boxes, "");
                // A mapsprite box {dx, w, h} puts dx at c[2i], leaving c[2i+1] as 0, and w, h in
                // dd[2i] and dd[2i+1].
                int[] c = new int[2 * b.size()], dd = new int[2 * b.size()];
                for (int i = 0; i < b.size(); i++) {
                    c[2 * i] = b.get(i)[0];
                    dd[2 * i] = b.get(i)[1]; dd[2 * i + 1] = b.get(i)[2];
                }
                boxC.add(c); boxD.add(dd);
                // Every slot starts at -1, meaning no hit sequence, and only the ids named by hit
                // lines are overwritten.
                int[] hit = new int[Math.max(HIT_SLOTS, b.size())];
                Arrays.fill(hit, -1);
                for (Map.Entry<Integer, Integer> e : k.hits.entrySet()) hit[e.getKey()] = e.getValue();
                hitB.add(hit);
                hitSeqs.add(dense(k.hitSeqs, ""));
                hitRects.add(dense(k.hitRects, ""));
            }
            // The keys 0 to 12 become the 13 header offsets that ResourcesTest.drawData reads
            // back.
            Map<Integer, byte[]> blocks = new TreeMap<>();
            blocks.put(0, block(o -> o.cube(partsA, 2, "framePieces")));
            // Block 1 is written as an empty matrix, a single zero count.
            blocks.put(1, block(o -> o.u8(0, "drawMatrixA")));
            blocks.put(2, block(o -> o.cube(parts, 2, "spriteFrames")));
            blocks.put(3, block(o -> o.cube(regions, 2, "spriteRegions")));
            blocks.put(4, block(o -> o.cube(animCube, 1, "spriteAnims")));
            blocks.put(5, block(o -> o.mat(boxWH, 2, "spriteBoxSizes")));
            blocks.put(6, block(o -> o.mat(boxXY, 1, "spriteBoxOffsets")));
            blocks.put(7, block(o -> o.mat(hitB, 1, "hitSeqIds")));
            blocks.put(8, block(o -> o.cube(hitSeqs, 1, "hitSeqSteps")));
            blocks.put(9, block(o -> o.cube(hitRects, 1, "hitRectTable")));
            blocks.put(10, block(o -> o.mat(boxC, 1, "mapSpriteBoxOffsets")));
            blocks.put(11, block(o -> o.mat(boxD, 1, "mapSpriteBoxSizes")));
            blocks.put(12, block(o -> o.cube(rowsC, 2, "animations")));
            return tableFile(13, blocks);
        }

        /** Adds each used region (Sprite side) and rect (MapSprite side) to its act picture. */
        void paint() {
            // Each distinct rect used by a frame is added once per picture; Fill is a record, so
            // contains compares position, size, colour and shape.
            for (Kind[] arr : List.of(sprites, maps))
                for (Kind k : arr)
                    for (int[] parts : k.frames.values())
                        for (int j = 0; j < parts.length; j += 4) {
                            int reg = Math.abs(parts[j + 1]);
                            int[] r = k.regions.get(reg);
                            Img img = images.get("act/" + Math.abs(parts[j]));
                            // The fill takes the colour given on the region or rect line.
                            Fill f = new Fill(r[0], r[1], r[2], r[3], k.colours.get(reg), "full");
                            if (!img.fills.contains(f)) img.fills.add(f);
                        }
        }
    }

    interface Body { void put(Out o); }

    /**
     * Runs one table writer on a fresh Out and returns its bytes, so tableFile can place each
     * block and compute its offset.
     */
    static byte[] block(Body b) { Out o = new Out(); b.put(o); return o.bytes(); }

    // ---------------------------------------------------------------- person, other, strings

    static List<int[]> steps(Line l, int from) {
        // The words after the ids are rejoined and split on ';'; "1 2; 4*2" gives the steps {1, 2}
        // and {4, 4}. An empty step, including one left by a trailing ';', fails.
        String text = String.join(" ", Arrays.copyOfRange(l.w, from, l.w.length));
        List<int[]> out = new ArrayList<>();
        for (String s : text.split(";")) {
            String t = s.strip();
            if (t.isEmpty()) throw l.bad("empty step");
            // A temporary Line with the same where lets seq parse v*n repeats and report errors
            // against the original line.
            out.add(new Line(l.where, t, t.split("\\s+")).seq(0));
        }
        return out;
    }

    static byte[] person(Path p) throws IOException {
        TreeMap<Integer, List<int[]>> scripts = new TreeMap<>(), boss = new TreeMap<>();
        TreeMap<Integer, TreeMap<Integer, List<int[]>>> quad = new TreeMap<>();
        TreeMap<Integer, int[]> anims = new TreeMap<>();
        List<int[]> persons = new ArrayList<>();
        for (Line l : lines(p)) {
            switch (l.w[0]) {
                case "script" -> { for (int id : l.ids(1)) scripts.put(id, steps(l, 2)); }
                case "bossscript" -> { for (int id : l.ids(1)) boss.put(id, steps(l, 2)); }
                // "quad <config> <ids> steps": word 1 picks the config and word 2 lists the script
                // ids within it.
                case "quad" -> { for (int id : l.ids(2)) quad.computeIfAbsent(l.i(1), c -> new TreeMap<>()).put(id, steps(l, 3)); }
                case "stateanim" -> {
                    int[] row = l.seq(2);
                    if (row.length < 18) throw l.bad("stateAnimMap rows need 18 states (0..17)");
                    anims.put(l.i(1), row);
                }
                case "person" -> {
                    int[] row = l.seq(1);
                    if (row.length < 9) throw l.bad("person rows need 9 values: x y scriptId health layer - levelId - kind");
                    // Value 8 of a person row must be a MapSprite kind.
                    if (row[8] < 0 || row[8] >= MAP_KINDS) throw l.bad("kind must be a MapSprite kind 0.." + (MAP_KINDS - 1));
                    persons.add(row);
                }
                default -> throw l.bad("unknown command " + l.w[0]);
            }
        }
        List<List<int[]>> hero = dense(scripts, "script");
        // Hero scripts must be dense from 0 and reach at least id 26.
        if (hero.size() < 27) throw new Bad(p + ": the hero needs scripts 0..26 (EVENT_SCRIPT_IDS, 26 and 9 are started by the code)");
        List<List<List<int[]>>> q = new ArrayList<>();
        // Quad configs must be dense from 0, and so must the scripts inside each config.
        for (TreeMap<Integer, List<int[]>> c : dense(quad, "quad config")) q.add(dense(c, "quad script"));
        // Only entries 0, 2, 3, 6 and 7 of the 11 get blocks; tableFile points every other entry
        // at the shared empty table.
        Map<Integer, byte[]> blocks = new TreeMap<>();
        blocks.put(0, block(o -> o.cube(hero, 2, "script")));
        blocks.put(2, block(o -> o.cube(dense(boss, "bossscript"), 2, "personBossScripts")));
        blocks.put(3, block(o -> o.quad(q, 2, "bossScripts")));
        blocks.put(6, block(o -> o.mat(persons, 2, "personBossRows")));
        blocks.put(7, block(o -> o.mat(dense(anims, "stateanim"), 1, "stateAnimMap")));
        return tableFile(11, blocks);
    }

    static byte[] other(Path p) throws IOException {
        List<int[]> links = new ArrayList<>();
        for (Line l : lines(p)) {
            if (!l.w[0].equals("link")) throw l.bad("unknown command " + l.w[0]);
            int[] row = l.seq(1);
            // Rows are numbered by file order, so the third link line must start with 3.
            if (row.length == 0 || row[0] != links.size() + 1) throw l.bad("row " + links.size() + " must start with " + (links.size() + 1));
            links.add(row);
        }
        return tableFile(4, Map.of(0, block(o -> o.mat(links, 1, "targetLinks"))));
    }

    static byte[] strings(Path p) throws IOException {
        if (!Files.exists(p)) throw new Bad(p + " is missing");
        Map<String, List<String>> sec = new LinkedHashMap<>();
        List<String> cur = null;
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            String t = s.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // A line like "[help]" opens or reopens a section; lines under a reopened section are
            // appended to it.
            if (t.matches("\\[\\w+]")) { cur = sec.computeIfAbsent(t.substring(1, t.length() - 1), k -> new ArrayList<>()); continue; }
            // Any text line before the first section header is rejected.
            if (cur == null) throw new Bad(p + ": text before [help]");
            cur.add(t);
        }
        // A section that is absent gives a table with only a zero count.
        byte[] a = utfTable(sec.getOrDefault("help", List.of())), b = utfTable(sec.getOrDefault("author", List.of()));
        if (a.length > 936) throw new Bad(p + ": [help] takes " + a.length + " bytes, at most 936 (GameLoader.dataOffsets[4])");
        Out o = new Out();
        o.raw(a);
        // Zero bytes pad the help table out to byte 936; a 900-byte help table, for example, is
        // followed by 36 zeros before the author table.
        o.raw(new byte[936 - a.length]);
        o.raw(b);
        return o.bytes();
    }

    static byte[] utfTable(List<String> lines) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            java.io.DataOutputStream d = new java.io.DataOutputStream(b);
            // A short count, then one writeUTF per line (a 2-byte length and modified UTF-8),
            // which is what DataInputStream.readUTF reads back.
            d.writeShort(lines.size());
            for (String s : lines) d.writeUTF(s);
            return b.toByteArray();
        } catch (IOException e) { throw new Bad(e.toString()); }
    }

    // ---------------------------------------------------------------- levels

    /** SpData block k -> table name; 8 and 11 are never read by loadObjectData (8 would be objMatrixI). */
    static final String[] SP_TABLES = {"spawnPoints", "slopes", "bossBuilds", "bossSteps", "switchRows", "doorRows",
        "markerRows", "shooterRows", "objMatrixI", "pickupRows", "exitRows", "unused11", "plateRows", "pathRows",
        "strapRows", "strapBlocks", "walkerRows", "objIndices", "summonBuilds"};
    /** Fewest columns a row needs, per table (the constructors' reads). */
    static final Map<String, Integer> MIN_COLS = Map.ofEntries(Map.entry("spawnPoints", 3), Map.entry("bossBuilds", 9),
        Map.entry("switchRows", 5), Map.entry("doorRows", 5), Map.entry("markerRows", 5), Map.entry("shooterRows", 3),
        Map.entry("pickupRows", 3), Map.entry("exitRows", 7), Map.entry("plateRows", 5), Map.entry("pathRows", 8),
        Map.entry("strapRows", 6), Map.entry("strapBlocks", 0), Map.entry("walkerRows", 3), Map.entry("summonBuilds", 8));

    static final class Level {
        /**
         * index is the SpData slot; w and h are the map size in tiles.
         */
        int index, w, h;
        /**
         * Stays null until the map command, which every other command requires to come first.
         */
        byte[] cells;
        /**
         * matrices holds rows per table name, ints holds slopes and objIndices, and cube holds
         * bossSteps steps keyed by build.
         */
        final Map<String, List<int[]>> matrices = new HashMap<>();
        final Map<String, List<Integer>> ints = new HashMap<>();
        final TreeMap<Integer, List<int[]>> cube = new TreeMap<>();

        static Level read(Path p, int index, Tiles tiles) throws IOException {
            Level lv = new Level();
            lv.index = index;
            // Slope and position lines are kept so they can be checked after the whole file is
            // read, when the map is complete.
            List<Line> slopes = new ArrayList<>(), posRows = new ArrayList<>();
            for (Line l : lines(p, true)) {
                String c = l.w[0];
                if (!c.equals("map") && lv.cells == null) throw l.bad("the first command must be map <w> <h>");
                switch (c) {
                    case "map" -> {
                        if (lv.cells != null) throw l.bad("map twice");
                        lv.w = l.i(1); lv.h = l.i(2);
                        if (lv.w < 1 || lv.w > 127 || lv.h < 1 || lv.h > 127) throw l.bad("map sizes are 1..127 tiles (signed bytes)");
                        lv.cells = new byte[lv.w * lv.h];
                    }
                    case "fill" -> {
                        l.need(6);
                        int x0 = l.i(1), y0 = l.i(2), x1 = l.i(3), y1 = l.i(4);
                        byte t = tile(l, tiles, l.w[5]);
                        // Corners are inclusive and must lie inside the map, with x0 <= x1 and y0
                        // <= y1.
                        if (x0 > x1 || y0 > y1 || x0 < 0 || y0 < 0 || x1 >= lv.w || y1 >= lv.h) throw l.bad("rectangle outside the map");
                        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) lv.cells[y * lv.w + x] = t;
                    }
                    case "row" -> {
                        l.need(4);
                        int y = l.i(1), x0 = l.i(2);
                        // Splitting into at most four pieces keeps the text after "row y x0"
                        // whole, blanks included; each character must be a tile character, so a
                        // blank inside the text fails.
                        String text = l.raw.split("\\s+", 4)[3];
                        if (y < 0 || y >= lv.h || x0 < 0 || x0 + text.length() > lv.w) throw l.bad("row outside the map");
                        for (int i = 0; i < text.length(); i++) lv.cells[y * lv.w + x0 + i] = tile(l, tiles, text.substring(i, i + 1));
                    }
                    case "spawn" -> {
                        l.need(3);
                        // seq allows v*n forms here; the event defaults to 0 when only x and y are
                        // given.
                        int[] v = l.seq(1);
                        if (v.length > 3) throw l.bad("spawn <x> <y> [<event>]");
                        int ev = v.length > 2 ? v[2] : 0;
                        lv.row("spawnPoints", new int[]{v[0], v[1], ev});
                        posRows.add(l);
                    }
                    case "slope" -> {
                        l.need(5);
                        slopes.add(l);
                        int x = l.i(1), y = l.i(2), sw = l.i(3), dir = l.i(4);
                        // The ranges match the bit fields: 11 bits each for x and y, 9 for w, 1
                        // for dir. "slope 32 64 48 0" packs to 67108864 + 65536 + 96 = 67174496;
                        // an x of 1024 or more sets bit 31, so the int turns negative.
                        if (x < 0 || x > 2047 || y < 0 || y > 2047 || sw < 1 || sw > 511 || (dir & ~1) != 0)
                            throw l.bad("slope: x, y 0..2047, width 1..511, dir 0/1");
                        lv.ints.computeIfAbsent("slopes", k -> new ArrayList<>()).add(x << 21 | y << 10 | sw << 1 | dir);
                    }
                    // These values are appended as given, with no packing or range check.
                    case "slopes", "objIndices" -> { for (int v : l.seq(1)) lv.ints.computeIfAbsent(c, k -> new ArrayList<>()).add(v); }
                    // Word 1 is the build index; the values from word 2 on form one step.
                    case "bossSteps" -> { l.need(3); lv.cube.computeIfAbsent(l.i(1), k -> new ArrayList<>()).add(l.seq(2)); }
                    case "objMatrixI" -> throw l.bad("objMatrixI is never loaded by GameLoader (SpData entry 8 is skipped)");
                    default -> {
                        // Any other command must be a row table name from MIN_COLS.
                        if (!MIN_COLS.containsKey(c)) throw l.bad("unknown command " + c);
                        int[] row = l.seq(1);
                        if (row.length < MIN_COLS.get(c)) throw l.bad(c + " rows need at least " + MIN_COLS.get(c) + " values");
                        // Value 1 of a path row is its type: type 2 needs 10 values and type 3
                        // needs 12.
                        if (c.equals("pathRows") && row[1] == 2 && row.length < 10) throw l.bad("an ellipse path needs 10 values");
                        if (c.equals("pathRows") && row[1] == 3 && row.length < 12) throw l.bad("a polyline path needs 2 points");
                        lv.row(c, row);
                        posRows.add(l);
                    }
                }
            }
            if (lv.cells == null) throw new Bad(p + ": no map");
            if (!lv.matrices.containsKey("spawnPoints")) throw new Bad(p + ": no spawn (spawnPoints row 0 is where the hero starts)");
            // Every spawn's event is checked, not only row 0's.
            for (int[] sp : lv.matrices.get("spawnPoints"))
                if (sp[2] < 0 || sp[2] > 10) throw new Bad(p + ": a spawn's event (lastStatus) must be 0..10, or the hero cannot move");
            if (lv.matrices.containsKey("walkerRows") && lv.matrices.get("walkerRows").size() > 127) throw new Bad(p + ": at most 127 walkers (Walker(byte))");
            // Every cell on the four edges must have the collision code -2.
            for (int y = 0; y < lv.h; y++)
                for (int x = 0; x < lv.w; x++)
                    if ((x == 0 || y == 0 || x == lv.w - 1 || y == lv.h - 1) && tiles.codes.get(lv.cells[y * lv.w + x]) != -2)
                        throw new Bad(p + ": the border must be code -2; cell " + x + "," + y + " is not");
            // Positions are values 0 and 1 of the row, or values 3 and 4 for pathRows; a row with
            // a single value counts as (0, 0). The bound 16 * w is inclusive, and strapBlocks rows
            // are exempt.
            for (Line l : posRows) {
                int[] v = l.seq(1);
                int px = l.w[0].equals("pathRows") ? v[3] : v.length > 1 ? v[0] : 0, py = l.w[0].equals("pathRows") ? v[4] : v.length > 1 ? v[1] : 0;
                if (!l.w[0].equals("strapBlocks") && (px < 0 || py < 0 || px > 16 * lv.w || py > 16 * lv.h)) throw l.bad("position " + px + "," + py + " is outside the map");
            }
            for (Line l : slopes) {
                int x = l.i(1), y = l.i(2), sw = l.i(3);
                // On levels 0 and 1, a 64-wide slope fails, since 64 differs from 32 and exceeds
                // 48; a 40-wide one passes.
                int sh = index <= 1 ? 32 : index == 17 || index == 19 ? 34 : sw;
                int limit = index <= 1 ? 48 : index == 17 || index == 19 ? 64 : 511;
                if (sw != sh && sw > limit) throw l.bad("on this level a slope is at most " + limit + " wide (Creature.SLOPE_TABLE)");
                // Each tile the box touches is checked; x = 32, y = 64 and w = h = 48 covers
                // columns 2 to 4 and rows 4 to 6, with rows and columns past the map edge skipped.
                for (int ty = y / 16; ty <= (y + sh - 1) / 16 && ty < lv.h; ty++)
                    for (int tx = x / 16; tx <= (x + sw - 1) / 16 && tx < lv.w; tx++)
                        if (!Tiles.air(tiles.codes.get(lv.cells[ty * lv.w + tx])))
                            throw l.bad("tile " + tx + "," + ty + " inside the slope box is not air");
            }
            return lv;
        }

        void row(String table, int[] row) { matrices.computeIfAbsent(table, k -> new ArrayList<>()).add(row); }

        static byte tile(Line l, Tiles tiles, String s) {
            // Only a single character can name a tile.
            Integer t = s.length() == 1 ? tiles.byChar.get(s.charAt(0)) : null;
            if (t == null) throw l.bad("unknown tile character '" + s + "' (see tiles.txt)");
            return (byte) (int) t;
        }

        /** newbig<L>.bin: w, h (s8), then four int-sized sections: cells, cellData, mapIds, mapLookup. */
        byte[] mapBytes(Tiles tiles) {
            // k is the tile count; all three tile tables have one entry per tile id.
            int k = tiles.codes.size();
            Out o = new Out();
            // Width and height are one byte each; map limits them to 1..127.
            o.b.write(w); o.b.write(h);
            o.s32(cells.length); o.raw(cells);
            o.s32(3 * k);
            // Tile t's record is (t % cols, t / cols, 0); with 8 columns, tile 10 gives (2, 1, 0).
            for (int t = 0; t < k; t++) { o.b.write(t % tiles.cols); o.b.write(t / tiles.cols); o.b.write(0); }
            o.s32(k);
            // The id table is the identity, so map cell value t selects tile t.
            for (int t = 0; t < k; t++) o.b.write(t);
            o.s32(k);
            // write keeps the low byte, so code -2 is stored as 0xFE.
            for (int t = 0; t < k; t++) o.b.write(tiles.codes.get(t));
            return o.bytes();
        }

        /** Payload of SpData block k for this level, or null when the level has no such table. */
        byte[] payload(int k) {
            String name = SP_TABLES[k];
            String what = "level " + index + " " + name;
            // The steps of each boss build become one matrix of the cube; builds must be dense
            // from 0.
            if (name.equals("bossSteps")) {
                if (cube.isEmpty()) return null;
                return block(o -> o.cube(dense(cube, what + " build"), 2, what));
            }
            // slopes and objIndices are written as vectors of 4-byte ints.
            if (ints.containsKey(name)) return block(o -> o.vec(ints.get(name).stream().mapToInt(Integer::intValue).toArray(), 4, what));
            // Every row table is written as a matrix of 2-byte values.
            if (matrices.containsKey(name)) return block(o -> o.mat(matrices.get(name), 2, what));
            return null;
        }
    }

    /** Header of 20 absolute offsets; blocks 0..18 per level (count, flags, offsets, payloads), 19 global. */
    static byte[] spData(Level[] levels) {
        // Each SpData block k holds a slot count, one flag byte per slot, one offset per slot,
        // then the payloads of the present slots in slot order.
        Map<Integer, byte[]> blocks = new TreeMap<>();
        for (int k = 0; k < SP_TABLES.length; k++) {
            Out o = new Out();
            byte[][] pay = new byte[LEVEL_SLOTS][];
            // A slot with no level file gives a null payload for every table.
            for (int l = 0; l < LEVEL_SLOTS; l++) pay[l] = levels[l] == null ? null : levels[l].payload(k);
            o.u8(LEVEL_SLOTS, "level slots");
            for (byte[] b : pay) o.b.write(b == null ? 0 : 1);
            int rel = 0;
            // Offsets count from the first payload; with payload sizes 10, none and 6, the offsets
            // are 0, 0 and 10, and an absent slot gets 0.
            for (byte[] b : pay) { o.s32(b == null ? 0 : rel); if (b != null) rel += b.length; }
            for (byte[] b : pay) if (b != null) o.raw(b);
            blocks.put(k, o.bytes());
        }
        blocks.put(19, block(o -> o.u8(0, "objVolume")));      // objVolume: global, read with index -1
        // Block 19 is filled, so all 20 header entries point at real blocks and the shared empty
        // table is never referenced.
        return tableFile(20, blocks);
    }

    // ---------------------------------------------------------------- music

    /** A valid type-0 MIDI file: four quiet notes, then the end of the track. */
    static byte[] music() {
        // Each event is a one-byte delta time, then the status and data bytes; 0x60 is 96 ticks.
        Out t = new Out();
        int[] notes = {60, 64, 67, 72};
        for (int n : notes) {
            t.raw(new byte[]{0x00, (byte) 0x90, (byte) n, 0x30});         // note on at once
            t.raw(new byte[]{0x60, (byte) 0x80, (byte) n, 0x00});         // note off after 96 ticks
        }
        t.raw(new byte[]{0x60, (byte) 0xFF, 0x2F, 0x00});                 // end of track after a rest
        byte[] track = t.bytes();
        Out o = new Out();
        o.raw("MThd".getBytes(StandardCharsets.US_ASCII));
        // The header chunk length is always 6.
        o.s32(6);
        o.raw(new byte[]{0, 0, 0, 1, 0, 96});                              // format 0, 1 track, 96 ticks/beat
        o.raw("MTrk".getBytes(StandardCharsets.US_ASCII));
        // The track chunk's length counts only the event bytes that follow it.
        o.s32(track.length);
        o.raw(track);
        return o.bytes();
    }
}
