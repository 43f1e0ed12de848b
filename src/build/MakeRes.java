import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: writes /res.png, /resimg.png and the menu tune /0.mid into the class folder, from
 * src/res/texts.txt and src/res/level0.txt and the layout below. Both .png files are the data
 * layout that GameCanvas reads. The art is a placeholder: every image is one flat colour, and the
 * tune is a silent MIDI file.
 *
 * Usage: java MakeRes.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class MakeRes {

    // The flat colours; image n is a 176x204 PNG of COLOURS[n].
    static final int[] COLOURS = {
        0xf0ecd8, // 0 backdrop
        0x7a5c3a, // 1 panel edges
        0xffd040, // 2 lit
        0x3f62a8, // 3 menu item
        0xc04040, // 4 sound off, option off
        0x2e7d32, // 5 table cloth
        0x33894a, // 6 table cloth, second shade
        0x404040, // 7 digits
        0xe07030, 0x8050c0, 0x30a0a0, 0xd04890, 0x909030, 0x5080e0 // 8-13 the six characters
    };

    static final List<Integer> frameData = new ArrayList<>();
    static final List<int[]> sequences = new ArrayList<>();

    /** A sprite: a w x h region of image img; returns its index. */
    static int sprite(int img, int w, int h) {
        for (int i = 0; i < frameData.size(); i += 2) {
            if (frameData.get(i) == (img << 24 | 2048 << 12 | 2048) && frameData.get(i + 1) == (w << 12 | h)) {
                return i / 2;
            }
        }
        frameData.add(img << 24 | 2048 << 12 | 2048);
        frameData.add(w << 12 | h);
        return frameData.size() / 2 - 1;
    }

    /** One part: a sprite drawn centred at (dx, dy) from the frame's position. */
    static int part(int img, int w, int h, int dx, int dy) {
        return sprite(img, w, h) << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** A frame of several parts. */
    static int parts(int... p) {
        sequences.add(p);
        return 0x80000000 | (sequences.size() - 1);
    }

    /** The same part n times, so that every part index up to n - 1 draws. */
    static int repeat(int n, int p) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, p);
        return parts(a);
    }

    static byte[] set(int[] images, int... frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(images.length);
        for (int i : images) {
            d.writeShort(i);
        }
        writeInts(d, frames);
        return b.toByteArray();
    }

    static void writeInts(DataOutputStream d, int[] a) throws IOException {
        d.writeShort(a.length);
        for (int i : a) {
            d.writeInt(i);
        }
    }

    static void writeStrings(DataOutputStream d, List<String> a) throws IOException {
        d.writeShort(a.size());
        for (String s : a) {
            d.writeUTF(s);
        }
    }

    /** The entries of a text source: the lines after each "== " line. */
    static List<List<String>> entries(String path) throws IOException {
        List<List<String>> out = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                out.add(new ArrayList<>());
            } else if (!out.isEmpty() && line.length() > 0) {
                out.get(out.size() - 1).add(line);
            }
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        String src = args[0], dst = args[1];
        Files.createDirectories(Paths.get(dst));
        int[] all = new int[COLOURS.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        int[] menu = {0, 1, 2, 3, 4};

        List<byte[]> sets = new ArrayList<>();
        for (int i = 0; i < 43; i++) {
            sets.add(null);
        }
        // 0, 41, 42: the splash screens; 1: the splash with the sound prompt's icon (frame 1).
        sets.set(0, set(new int[]{3}, part(3, 120, 60, 0, 0)));
        sets.set(41, set(new int[]{1}, part(1, 120, 60, 0, 0)));
        sets.set(42, set(new int[]{2}, part(2, 120, 60, 0, 0)));
        sets.set(1, set(new int[]{3, 2}, part(3, 120, 60, 0, 0), part(2, 16, 16, 0, 0)));
        // 2: frame 0 panel (corners 0-3, top and bottom edge 4, sides 5-6), 1 scroll arrows
        // (0 up, 3 down), 2 menu cursor, 3 flat panel (bottom edge 5, sides 6-7), 6-14 the
        // loading bar.
        int corner = part(1, 6, 6, 0, 0);
        int edge = part(1, 10, 2, 5, 0);
        int side = part(1, 2, 8, 0, 4);
        int[] cursor = new int[15];
        cursor[0] = parts(corner, corner, corner, corner, edge, side, side);
        cursor[1] = parts(part(2, 8, 4, 0, -3), corner, corner, part(2, 8, 4, 0, -3));
        cursor[2] = repeat(7, part(2, 5, 5, 0, 0));
        cursor[3] = parts(corner, corner, corner, corner, edge, edge, side, side);
        cursor[4] = cursor[5] = corner;
        for (int i = 6; i < 15; i++) {
            cursor[i] = part(2, 10, 8, 0, 0);
        }
        sets.set(2, set(menu, cursor));
        // 3: 0 menu backdrop, 1-7 main menu items (parts 0 normal, 1 lit, 2 sound off), 8-9
        // submenu items, 10-15 and 25-26 the lit marks, 16 and 18-24 the intro.
        int[] scene = new int[27];
        scene[0] = part(0, 176, 204, 0, 0);
        for (int i = 1; i < 10; i++) {
            scene[i] = parts(part(3, 90, 12, 0, 6), part(2, 90, 12, 0, 6), part(4, 90, 12, 0, 6));
        }
        for (int i = 10; i < 27; i++) {
            scene[i] = part(2, 8, 8, -54, 6);
        }
        scene[16] = part(3, 40, 20, 0, -40);
        scene[17] = scene[18] = scene[19] = part(1, 30, 30, -30, 0);
        scene[20] = scene[21] = part(1, 30, 30, 30, 0);
        scene[22] = part(2, 60, 20, 0, 0);
        scene[23] = part(3, 100, 10, 0, 40);
        scene[24] = part(0, 176, 204, 0, 0);
        sets.set(3, set(menu, scene));
        // 4: the setup and match screens. 7 the options panel, 8 its marks (0-5 an option that is
        // off, 6-11 the cursor on option n - 6), 0 and 1-6 the portrait's plate, 9-11 the lower
        // panel with the six characters, 12-17 the mark on character n - 12.
        int[] buttons = new int[18];
        buttons[0] = part(1, 80, 16, 0, 0);
        for (int c = 0; c < 6; c++) {
            buttons[1 + c] = part(8 + c, 76, 12, 0, 0);
            buttons[12 + c] = part(2, 40, 26, -50 + 50 * (c % 3), -14 + 30 * (c / 3));
        }
        int[] marks = new int[12];
        for (int r = 0; r < 6; r++) {
            marks[r] = part(4, 10, 8, 30, -30 + 12 * r);
            marks[6 + r] = part(2, 10, 8, -30, -30 + 12 * r);
        }
        buttons[7] = part(1, 76, 76, 0, 0);
        buttons[8] = parts(marks);
        buttons[9] = part(0, 176, 100, 0, 0);
        buttons[10] = part(1, 8, 8, 0, 0);
        int[] slots = new int[6];
        for (int c = 0; c < 6; c++) {
            slots[c] = part(8 + c, 34, 20, -50 + 50 * (c % 3), -14 + 30 * (c / 3));
        }
        buttons[11] = parts(slots);
        sets.set(4, set(all, buttons));
        // 9 + 4 * character: the character's animation.
        for (int c = 0; c < 6; c++) {
            sets.set(9 + 4 * c, set(new int[]{8 + c}, part(8 + c, 50, 50, 0, 0), part(8 + c, 46, 46, 0, 0)));
        }
        // 40: 0 the score table's title, 1 the ranks 0-9, 2-3 the digits 0-9 and the mark 10.
        int digit = part(7, 6, 10, 0, 0);
        sets.set(40, set(new int[]{2, 7}, part(2, 100, 14, 0, 0), repeat(10, part(2, 12, 12, 0, 0)),
                repeat(11, digit), repeat(11, digit)));

        // Level 0: the cloth in two shades, the tile names with their text colours and the fans.
        List<List<String>> level = entries(src + "/level0.txt");
        List<String> tiles = level.get(0);
        int[] tileColours = new int[tiles.size()];
        for (int t = 0; t < tileColours.length; t++) {
            tileColours[t] = t < 9 ? 0xb00000 : t < 18 ? 0x006000 : t < 27 ? 0x0030b0 : 0;
        }
        List<String> fanNames = new ArrayList<>();
        int[] fanPoints = new int[level.get(1).size()];
        for (String line : level.get(1)) {
            String[] f = line.split(" ");
            fanPoints[fanNames.size()] = Integer.parseInt(f[1]);
            fanNames.add(f[0]);
        }
        ByteArrayOutputStream lb = new ByteArrayOutputStream();
        DataOutputStream ld = new DataOutputStream(lb);
        ld.writeUTF("table");
        ld.writeShort(2);
        ld.writeShort(5);
        ld.writeShort(6);
        writeStrings(ld, tiles);
        writeInts(ld, tileColours);
        // sizes: [6] and [8] are the cloth's cell width and height.
        ld.write(new byte[]{0, 0, 0, 0, 0, 0, 16, 0, 17, 0, 0, 0});
        for (int i = 0; i < 5; i++) {
            ld.writeInt(0);
        }
        ld.writeShort(0);
        ld.writeShort(0);
        ld.writeShort(0);
        ld.writeShort(1);
        writeStrings(ld, fanNames);
        writeInts(ld, fanPoints);
        ld.writeByte(11);
        ld.writeByte(12);
        int[] cloth = {sprite(5, 16, 17), sprite(6, 16, 17)};
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 11; c++) {
                ld.writeInt(cloth[(r + c) & 1]);
            }
        }

        // The main block: name, texts, frameData, sequences, no frame codes, then the display
        // block with the key table 1..8 -> -1..-8.
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        DataOutputStream md = new DataOutputStream(mb);
        md.writeUTF("mahjong");
        List<String> texts = new ArrayList<>();
        for (List<String> e : entries(src + "/texts.txt")) {
            texts.add(String.join("\n", e));
        }
        writeStrings(md, texts);
        md.writeShort(0);
        md.writeShort(frameData.size() / 2);
        for (int i : frameData) {
            md.writeInt(i);
        }
        md.writeShort(sequences.size());
        for (int[] s : sequences) {
            writeInts(md, s);
        }
        md.writeByte(0);
        md.writeByte(0);
        md.writeShort(176);
        md.writeShort(204);
        md.writeByte(8);
        for (int k = 1; k <= 8; k++) {
            md.writeByte(k);
            md.writeByte(-k);
        }

        // /resimg.png: a short length and the PNG, for each image.
        ByteArrayOutputStream ib = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(ib);
        int[] imageOffsets = new int[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++) {
            BufferedImage img = new BufferedImage(176, 204, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 204; y++) {
                for (int x = 0; x < 176; x++) {
                    img.setRGB(x, y, COLOURS[i]);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            imageOffsets[i] = id.size();
            id.writeShort(png.size());
            png.writeTo(id);
        }

        // The header, whose size depends only on the counts, then the offsets of each part.
        int headerSize = 4 + 3 * 2 + (2 + 4 * COLOURS.length) + (2 + 4 * sets.size()) + (2 + 4);
        int[] setOffsets = new int[sets.size()];
        int at = headerSize + mb.size();
        for (int i = 0; i < sets.size(); i++) {
            if (sets.get(i) == null) {
                setOffsets[i] = setOffsets[0];
            } else {
                setOffsets[i] = at;
                at += sets.get(i).length;
            }
        }
        ByteArrayOutputStream rb = new ByteArrayOutputStream();
        DataOutputStream rd = new DataOutputStream(rb);
        rd.writeInt(6 << 24 | 1 << 23);
        for (int i = 0; i < 3; i++) {
            rd.writeShort(0);
        }
        writeInts(rd, imageOffsets);
        writeInts(rd, setOffsets);
        writeInts(rd, new int[]{at});
        mb.writeTo(rd);
        for (byte[] s : sets) {
            if (s != null) {
                rd.write(s);
            }
        }
        lb.writeTo(rd);
        write(dst + "/res.png", rb.toByteArray());
        write(dst + "/resimg.png", ib.toByteArray());
        // A silent MIDI file: a header and one track that only ends.
        write(dst + "/0.mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
    }

    static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
