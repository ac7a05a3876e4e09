import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Build-time tool (not a test): writes every resource the game loads into args[0]
 * (default src/main/resources/res). Images are blank flat-colour placeholders.
 * table.cdb is the plainest working table: the board's walls, three bumpers, two targets, the
 * launch lane with its kicker and gate, a ramp, two flippers and the bodies the code looks up by id.
 */
public class MakeResources {

    static File dir;

    /** Big-endian byte builder (java.io.DataInputStream layout). */
    static class B extends ByteArrayOutputStream {
        B b(int v) { write(v); return this; }
        /**
         * write keeps only the low 8 bits of its argument, so -5 goes out as 0xFF 0xFB.
         */
        B s(int v) { write(v >> 8); write(v); return this; }
        B i(int v) { s(v >> 16); s(v); return this; }
        /**
         * ASCII only: the prefix counts chars and the bytes come from getBytes, matching readUTF
         * only when each char is one byte.
         */
        B utf(String t) { s(t.length()); write(t.getBytes(), 0, t.length()); return this; }
        B a(B x) { write(x.toByteArray(), 0, x.size()); return this; }
    }

    // ---- table.cdb ----
    // An action is {type, dataType, row values...}: dataType 0 = byte[1][n], 2 = int[1][n].
    static B actionList(int[][] items) {
        B o = new B();
        if (items == null || items.length == 0) return o.b(0);       // count 0 -> null list
        o.b(items.length);
        for (int[] t : items) {
            // After type and dataType come the row count 1 and the row length; values take one
            // byte for dataType 0 and four otherwise.
            o.b(t[0]).b(t[1]).b(1).b(t.length - 2);
            for (int k = 2; k < t.length; k++) { if (t[1] == 0) o.b(t[k]); else o.i(t[k]); }
        }
        return o;
    }

    /** Type-0 events only: each event is (actions, no conditions); actions are written first. */
    static B events(int[][]... t0) {
        // Event count as a short; every event gets an empty condition list, and two zero shorts
        // follow the events.
        B o = new B().s(t0.length);
        for (int[][] acts : t0) o.a(actionList(acts)).a(actionList(null));
        return o.s(0).s(0);
    }

    /**
     * Kind-0 data: bounce and damping as decimal text, then a byte that HIDDEN sets to 1.
     */
    static B kind0(String bounce, String damping, int solid) { return new B().b(0).utf(bounce).utf(damping).b(solid); }

    static B seg(int id, int x1, int y1, int x2, int y2, B phys, B ev) {
        // Shape byte 0 and the two end points as shorts, in board pixels.
        return new B().i(id).b(0).s(x1).s(y1).s(x2).s(y2).a(phys).a(ev == null ? events() : ev);
    }

    static B circ(int id, int cx, int cy, int r, B phys, B ev) {
        // Shape byte 1 stores the diameter, so a radius of 12 is written as 24.
        return new B().i(id).b(1).s(cx).s(cy).s(2 * r).a(phys).a(ev == null ? events() : ev);
    }

    static B entity(int id, int image, int layer, B... bodies) {
        // The body count is one byte, so an entity holds at most 255 bodies.
        B o = new B().i(id).b(image).b(layer).s(0).s(0).b(bodies.length);
        for (B x : bodies) o.a(x);
        return o;
    }

    static byte[] table() {
        B WALL = kind0("1", "1", 0), BUMPER = kind0("0.2", "1", 0), SENSOR = kind0("-1", "1", 0), HIDDEN = kind0("-1", "1", 1);
        int GATE_ID = 4002, EXIT_ID = 4003, LANE_ID = 1642394776, RAMP_ID = 1709364487, RAMP_PATH = 6001;

        // fill puts the same array in every slot; only slots 1, 2 and 5 are replaced.
        int[][][] scripts = new int[47][][];
        java.util.Arrays.fill(scripts, new int[][] {{27, 0, -1}});
        scripts[1] = new int[][] {{36, 2, 100, 12}, {28, 0, 0}};
        scripts[2] = new int[][] {{24, 0, 1, 20}, {36, 2, 500, 12}, {28, 0, 0}};
        scripts[5] = new int[][] {{27, 0, 60}};

        int[][] lane = {{5, 0, 0}, {8, 2, GATE_ID, -1}, {13, 2, 0, -36}};
        int[][] bump = {{2, 2, 100}, {5, 0, 1}}, target = {{2, 2, 500}, {5, 0, 2}};
        int[][] reels = {{2, 2, 500}, {5, 0, 2}, {35, 0, 1}};   // on a route, also the reels bonus
        // Coordinates are pixels of the 176 by 400 board image.
        B[] board = {
            seg(1001, 174, 400, 174, 40, WALL, null), seg(1002, 174, 40, 168, 22, WALL, null),
            seg(1003, 168, 22, 156, 10, WALL, null), seg(1004, 156, 10, 138, 4, WALL, null),
            seg(1005, 138, 4, 38, 4, WALL, null), seg(1006, 38, 4, 20, 10, WALL, null),
            seg(1007, 20, 10, 8, 22, WALL, null), seg(1008, 8, 22, 4, 40, WALL, null),
            seg(1009, 4, 40, 4, 300, WALL, null), seg(1010, 4, 300, 42, 352, WALL, null),
            seg(1011, 160, 400, 160, 54, WALL, null), seg(1012, 160, 300, 122, 352, WALL, null),
            circ(2001, 56, 110, 12, BUMPER, events(bump)),
            circ(2002, 108, 110, 12, BUMPER, events(bump)),
            circ(2003, 82, 150, 12, BUMPER, events(bump)),
            seg(3001, 44, 196, 44, 220, WALL, events(target)),
            seg(3002, 120, 196, 120, 220, WALL, events(reels)),
            circ(LANE_ID, 167, 276, 6, SENSOR, events(lane)),
            seg(RAMP_ID, 4, 80, 40, 80, new B().b(2).utf("" + RAMP_PATH), null),      // ramp entry
            seg(GATE_ID, 174, 46, 160, 54, SENSOR, null),                                // starts open
            seg(EXIT_ID, 150, 6, 150, 50, SENSOR, events(new int[][] {{8, 2, GATE_ID, 1}}))};
        B[] hidden = {
            circ(-1470348462, -40, -40, 1, HIDDEN, events(scripts)),   // HUD script holder
            circ(-1526098391, -40, -50, 1, HIDDEN, null),              // startClock/stopClock
            circ(-1669908746, -40, -60, 1, HIDDEN, null),              // launchers[0..3]
            circ(-1263613789, -40, -70, 1, HIDDEN, null),
            circ(-1981960918, -40, -80, 1, HIDDEN, null),
            circ(-1698465452, -40, -90, 1, HIDDEN, null)};

        // Body count over all entities: 21 board bodies, 2 flipper segments and 6 hidden ones give
        // 29. The 2 must change with the flipper entities.
        B o = new B().i(board.length + 2 + hidden.length);
        // Four image entries, each an index byte then a file name.
        o.s(4).b(1).utf("board.png").b(1).utf("blank.png").b(4).utf("blank.png").b(5).utf("blank.png");
        o.s(4);
        o.a(entity(1, 0, 0, board));                                                  // board, must be first
        o.a(entity(2028997330, 2, 0, seg(5001, 44, 356, 72, 370, WALL, null)));      // left flipper, pivot first
        o.a(entity(-2134082004, 3, 0, seg(5002, 120, 356, 92, 370, WALL, null)));    // right flipper
        o.a(entity(9, 1, 3, hidden));                                                 // layer 3: never drawn or hit
        // One root path: the ramp from the left side over the top to the right flipper.
        int[] ramp = {12, 80, 24, 44, 60, 28, 120, 28, 146, 60, 146, 250, 132, 280};
        // RAMP_PATH goes out as text in the ramp body and as an int here; both must match.
        o.s(1).i(RAMP_PATH).b(0).b(0);
        for (int k = 0; k < 8; k++) o.utf("-1");
        // Point count is the pair count: 14 values give 7 points.
        o.s(0).s(0).s(0).i(ramp.length / 2);
        for (int v : ramp) o.s(v);
        return o.toByteArray();
    }

    // ---- images ----
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        // Creates the target folder and, for music/title.mid, its subfolder.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }

    static void png(String name, int w, int h, int rgb) throws IOException { save(name, png(w, h, rgb)); }

    /** BitmapFont: chars 32..126, glyph i = char 32+i, a 5x7 cell in a 16 x 6 grid of 6x8 cells. */
    static byte[] font() throws IOException {
        B o = new B().b(0).b(95);
        // Glyph g sits at column g % 16, row g / 16 of 6 by 8 cells, e.g. glyph 17 ('1') at (6,
        // 8); the space glyph is 3 wide.
        for (int g = 0; g < 95; g++) o.b(g % 16 * 6).b(g / 16 * 8).b(g == 0 ? 3 : 5).b(7).b(0).b(0);
        o.b(2).b(1).b(7).b(3).b(95);          // lineGap, charSpacing, glyphHeight, spaceWidth, char count
        // Maps each char code 32 to 126 to its glyph, 95 entries in all.
        for (int g = 0; g < 95; g++) o.s(32 + g).b(1).b(g);
        // 96 by 48 is the 16 by 6 grid of 6 by 8 cells.
        byte[] image = png(96, 48, 0xFFFFFF);
        o.write(image, 0, image.length);
        return o.toByteArray();
    }

    /** SpriteData: one 10x10 module, 2 frames of it centred, 30 sequences of 2 steps (frame, duration). */
    static byte[] ball() {
        B o = new B().s(0).s(2);
        o.s(1).b(0).b(0).b(10).b(10);
        o.s(2);
        // Each frame places the module at -5, -5, centring the 10 by 10 module on the draw point.
        for (int f = 0; f < 2; f++) o.b(0).b(1).b(0).b(0).b(-5).b(-5).i(0).i(0);
        o.s(30);
        for (int q = 0; q < 30; q++) o.b(6).b(2).b(0).b(3).b(1).b(3).b(q);   // size = 1 + 2*2 + 1, no shorts
        return o.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        // The default path is relative to the working folder.
        dir = new File(args.length > 0 ? args[0] : "src/main/resources/res");
        save("table.cdb", table());
        png("board.png", 176, 400, 0x102030);
        png("blank.png", 8, 8, 0x808080);
        save("font.ssf", font());
        save("ball.dat", ball());
        png("ball.png", 10, 10, 0xC0C0C0);
        png("num.png", 60, 8, 0xFFD040);
        png("comma.png", 3, 8, 0xFFD040);
        png("25.png", 8, 8, 0xFF4040);
        png("logo.png", 120, 60, 0x2060C0);
        png("logo1.png", 120, 60, 0xC06020);
        png("about.png", 122, 20, 0x40A040);
        png("help.png", 122, 20, 0x40A0A0);
        png("hs.png", 122, 20, 0xA040A0);
        png("menuBack.png", 132, 176, 0x203040);
        png("cover.png", 132, 176, 0x402020);
        png("arrow.png", 36, 9, 0xF0F0F0);
        png("button.png", 40, 16, 0x606060);
        // Smallest valid MIDI file: format 0, one track, 96 ticks per quarter note, and a track
        // holding only the end-of-track event.
        save("music/title.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
    }
}
