/*
 * Checks the generated resources by parsing them with GameLoader's own table readers and asserting
 * the rules the game code relies on. The helpers load a whole file into a loader's rawData, rewind
 * readPos and collect the header offsets, and each test then passes those offsets to the readers.
 * drawData checks per-kind counts and frame indices, and checks that every sprite part lands on
 * painted pixels of its act picture. The other tests check the person and link tables, the two
 * string tables, and level 0's spawn table and tile map.
 */
package act_02;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Feeds the resources that tools/ResGen.java generates through GameLoader's own readers. */
public class ResourcesTest {
    /**
     * Lower bounds on the number of anims in each Sprite kind, indexed by kind; drawData compares
     * anims[k].length against them.
     */
    static final int[] MIN_ANIMS = {22, 9, 2, 2, 1, 2, 6, 1, 8, 3, 1, 4, 9, 6, 31};   // Sprite kinds 0..14
    /**
     * Lower bounds on the number of rows in each MapSprite kind, indexed by kind, compared against
     * rows[k].length.
     */
    static final int[] MIN_ROWS = {57, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34};       // MapSprite kinds 0..10

    /** A resource's bytes, read as GameLoader reads its tables (available() is the size). */
    static byte[] bytes(String path) throws IOException {
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        assertNotNull(path + " is missing", in);
        // The array is sized from available(), and readFully then blocks until exactly that many
        // bytes are read, or throws EOFException if the stream ends first.
        byte[] b = new byte[in.available()];
        new DataInputStream(in).readFully(b);
        return b;
    }

    /**
     * Reads one length-prefixed section, leaving the stream at the start of the next section, so
     * four calls in a row walk a map file's sections in order.
     */
    static byte[] section(DataInputStream in) throws IOException { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }   // int size, bytes

    /** Positions a loader as loadDrawData & co. do: rawData holds the file, the header is read. */
    static int[] open(GameLoader g, String path, int headerInts) throws IOException {
        // The whole file goes into rawData, and readPos is set to 0 so that the header ints come
        // from the start of the file; h[k] is then the offset handed to the k-th reader.
        g.rawData = bytes(path);
        g.readPos = 0;
        int[] h = new int[headerInts];
        for (int i = 0; i < h.length; i++) h[i] = g.readInt();
        return h;
    }

    /** Rect t[o..o+3] must lie inside act/pic.png, and its centre must be painted. */
    static void painted(int pic, short[] t, int o, String what) throws IOException {
        BufferedImage img = ImageIO.read(ResourcesTest.class.getResource("/res/act/" + pic + ".png"));
        // The rect t[o..o+3] is {x, y, w, h}; for example {10, 4, 8, 6} needs an image at least 18
        // wide and 10 high.
        assertTrue(what + " is outside act/" + pic, o >= 0 && o + 4 <= t.length && t[o] >= 0 && t[o + 1] >= 0 && t[o] + t[o + 2] <= img.getWidth() && t[o + 1] + t[o + 3] <= img.getHeight());
        // The top byte of getRGB is alpha, so a zero means the centre pixel is fully transparent;
        // for {10, 4, 8, 6} the pixel tested is (14, 7).
        assertTrue(what + " is not painted on act/" + pic, (img.getRGB(t[o] + t[o + 2] / 2, t[o + 1] + t[o + 3] / 2) >>> 24) != 0);
    }

    @Test
    public void drawData() throws IOException {
        GameLoader g = new GameLoader();
        // DrawData has 13 header offsets. The index -1 passed to each reader below selects a
        // global table rather than a level slot.
        int[] h = open(g, "/res/DrawData", 13);
        short[][][] cubeA = g.readShortCube3(-1, h[0]), cube = g.readShortCube3(-1, h[2]), cubeB = g.readShortCube3(-1, h[3]);
        byte[][][] anims = g.readByteCube3(-1, h[4]);
        short[][] wh = g.readShortMatrix(-1, h[5]);
        byte[][] xy = g.readByteMatrix(-1, h[6]), hitB = g.readByteMatrix(-1, h[7]), boxC = g.readByteMatrix(-1, h[10]), boxD = g.readByteMatrix(-1, h[11]);
        short[][][] rows = g.readShortCube3(-1, h[12]);
        // Tables 1, 8 and 9 are only required to parse.
        assertTrue(g.readShortMatrixChecked(-1, h[1]) != null && g.readByteCube3(-1, h[8]) != null && g.readByteCube3(-1, h[9]) != null);
        for (int k = 0; k < 15; k++) {
            assertTrue("sprite " + k + " anims", anims[k].length >= MIN_ANIMS[k]);
            // Box offsets and sizes are stored as two values per anim, so each row needs at least
            // twice as many entries as the kind has anims.
            assertTrue("sprite " + k + " boxes", xy[k].length >= 2 * anims[k].length && wh[k].length >= 2 * anims[k].length);
            for (byte[] steps : anims[k]) {
                // Kind 8 needs at least two steps in every anim; every other kind needs at least
                // one.
                assertTrue("sprite " + k + " anim too short", steps.length > (k == 8 ? 1 : 0));
                // A frame must index this kind's frame list; -1 is accepted only for kinds 5, 7
                // and 14.
                for (byte f : steps) assertTrue("sprite " + k + " frame " + f, f >= 0 && f < cube[k].length || f == -1 && (k == 5 || k == 7 || k == 14));
            }
            // A frame is a run of four-value parts (picture, region, dx, dy). Signs are dropped
            // with abs, and the region number is 1-based, hence the -1 when it indexes cubeB.
            for (short[] parts : cube[k])
                for (int p = 0; p < parts.length; p += 4)
                    painted(Math.abs(parts[p]), cubeB[k][Math.abs(parts[p + 1]) - 1], 0, "sprite " + k + " region " + Math.abs(parts[p + 1]));
        }
        // Kind 2's first box has the offset (-16, -33) and the size 32x33.
        assertArrayEquals("Walker box", new int[]{-16, -33, 32, 33}, new int[]{xy[2][0], xy[2][1], wh[2][0], wh[2][1]});
        for (int k = 0; k < 11; k++) {
            assertTrue("mapsprite " + k + " rows", rows[k].length >= MIN_ROWS[k]);
            // Every mapsprite kind needs at least 38 box values in both box tables and at least 19
            // hit sequence ids.
            assertTrue("mapsprite " + k + " boxes", boxC[k].length >= 38 && boxD[k].length >= 38 && hitB[k].length >= 19);
            for (short[] row : rows[k]) {
                // A row may hold at most 127 steps.
                assertTrue("mapsprite " + k + " row length", row.length > 0 && row.length <= 127);
                for (short f : row) assertTrue("mapsprite " + k + " frame " + f, f >= 0 && f < cubeA[k].length);
            }
            for (short[] parts : cubeA[k])   // regions index the static mapSpriteRegions[kind], 1-based
                for (int p = 0; p < parts.length; p += 4)
                    painted(Math.abs(parts[p]), GameLoader.mapSpriteRegions[k], (Math.abs(parts[p + 1]) - 1) * 4, "mapsprite " + k + " rect " + Math.abs(parts[p + 1]));
        }
        assertEquals("the magic shot fires on frame 35, step 11 of row 13", 35, rows[0][13][11]);
        assertTrue("formCode 4 frames 155..157", cubeA[0].length >= 158);
    }

    @Test
    public void personOtherStrings() throws IOException {
        GameLoader g = new GameLoader();
        // PersonData has 11 header offsets; table 0 holds the hero scripts.
        int[] h = open(g, "/res/PersonData", 11);
        short[][][] scripts = g.readShortCube3(-1, h[0]);
        assertTrue("hero scripts 0..26", scripts.length >= 27);
        // Every script needs at least one step, and its first step at least one value.
        for (short[][] s : scripts) assertTrue(s.length > 0 && s[0].length > 0);
        assertTrue(g.readShortCube3(-1, h[2]) != null && g.readShortCube4(-1, h[3]) != null && g.readShortMatrix(-1, h[6]) != null);
        // Every stateAnimMap row must cover at least 18 states.
        for (byte[] row : g.readByteMatrix(-1, h[7])) assertTrue("stateAnimMap rows", row.length >= 18);
        // The same loader is reused: open replaces rawData with OtherData and rewinds readPos
        // before reading its 4 header ints.
        h = open(g, "/res/OtherData", 4);
        byte[][] links = g.readByteMatrix(-1, h[0]);
        // Link row i must start with i + 1, so the first row starts with 1.
        for (int i = 0; i < links.length; i++) assertEquals("targetLinks", i + 1, links[i][0]);
        byte[] s = bytes("/res/StringData");
        // StringData holds two tables, at byte 0 and at byte 936. Each is a short count followed
        // by that many readUTF strings, and each string must be non-empty.
        for (int off : new int[]{0, 936}) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(s, off, s.length - off));
            short n = in.readShort();
            assertTrue("strings at " + off, n > 0);
            for (int i = 0; i < n; i++) assertTrue(in.readUTF().length() > 0);
        }
    }

    @Test
    public void level0() throws IOException {
        GameLoader g = new GameLoader();
        int[] h = open(g, "/res/SpData", 20);
        // Index 0 selects level 0's slot of each per-level table.
        short[][] spawns = g.readShortMatrix(0, h[0]);
        for (short[] sp : spawns) assertTrue("spawn {x, y, event 0..10}", sp.length >= 3 && sp[2] >= 0 && sp[2] <= 10);
        // Tables 1 and 17 are read as int arrays, table 3 as a cube and the rest as short
        // matrices; these are the same shapes ResGen writes for slopes, objIndices, bossSteps and
        // the row tables.
        for (int k = 1; k < 19; k++)   // the remaining reads of loadObjectData (8 and 11 are skipped there)
            if (k == 1 || k == 17) g.readIntArray(0, h[k]); else if (k == 3) g.readShortCube3(0, h[k]); else if (k != 8 && k != 11) g.readShortMatrix(0, h[k]);
        // Table 19 is global, so it is read with index -1.
        assertNotNull(g.readShortCube3(-1, h[19]));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes("/res/data/newbig0.bin")));
        // The map width and height are one signed byte each.
        int w = in.readByte(), ht = in.readByte();
        byte[] map = section(in), cells = section(in), ids = section(in), lookup = section(in);   // as loadMapData
        assertEquals(w * ht, map.length);
        assertTrue("tile records, ids and codes for each tile", cells.length == 3 * ids.length && lookup.length == ids.length);
        for (byte t : map) assertTrue(t >= 0 && t < lookup.length);
        // Every cell of the top row and of the bottom row must have the collision code -2.
        for (int x = 0; x < w; x++) assertTrue("closed border", lookup[map[x]] == -2 && lookup[map[(ht - 1) * w + x]] == -2);
        // The spawn's pixel position is turned into a cell index; for example a spawn at (40, 96)
        // on a map 20 wide gives row 6, column 2, cell 6 * 20 + 2 = 122.
        int start = spawns[0][1] / 16 * w + spawns[0][0] / 16;   // spawn row 0: where the level starts
        // The spawn y is the hero's feet, so the cell it falls in must be solid (-2) and the cell
        // one row above it must have code 1.
        assertTrue("the hero starts in air, on a solid floor", lookup[map[start - w]] == 1 && lookup[map[start]] == -2);
    }
}
