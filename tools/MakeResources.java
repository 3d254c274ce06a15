/*
 * Generates the game's binary resources: a string table, per-language key maps and pictures, two
 * bitmap fonts, a sine table, placeholder palette images and short MIDI tunes. The order in main
 * matters: strings, keys and pictures each append their text to one shared StringBuilder, and
 * fonts builds its charset from that text, so it must run after them. Text inputs come through
 * lines(), every output goes through write() into OUT, and all images, font strips included, are
 * encoded as indexed PNGs by png() and chunk().
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes every resource the game loads, under src/main/resources, from the plain text in tools/
 * and the numbers below. Run from the project root: java tools/MakeResources.java
 * The images are plain placeholders: flat colours and simple marks.
 */
public class MakeResources {
    static final Path OUT = Paths.get("src/main/resources");
    /**
     * This order fixes the block order in strings.bin and the N of each N.key file: 0 is en, 4 is
     * es.
     */
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};
    static final int[] COLORS = {0xffffff, 0xc0c0c0, 0xff0000, 0xffff00, 0xff00, 0x804000, 0xff, 0};

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        StringBuilder text = new StringBuilder();
        strings(text);
        keys(text);
        pictures(text);
        fonts(text.toString());
        sinTable();
        images();
        music();
    }

    /**
     * Drops empty lines and lines starting with '#'; a line of only spaces is kept and counts as a
     * row.
     */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("tools", name), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) result.add(line);
        }
        return result;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    /** /strings.bin: u16 little-endian offsets (one more than the strings), then Latin-1 text. */
    static void strings(StringBuilder text) throws IOException {
        // 647 strings in all: ids 0 to 11 from the common file, then ids 12 to 138 for each
        // language in LANGUAGES order, so id j of language k sits at index 12 + 127k + (j - 12);
        // id 20 of de (k = 3) is index 401.
        List<String> all = new ArrayList<>();
        readTable("strings/common.txt", 0, 12, all);
        for (String language : LANGUAGES) readTable("strings/" + language + ".txt", 12, 127, all);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The extra pass writes a closing offset, so string i spans offset i to offset i + 1;
        // strings "Yes" and "No" give offsets 0, 3, 5.
        for (int i = 0; i <= all.size(); i++) {
            int offset = bytes.size();
            table.write(offset & 0xff);
            // Only bits 8 to 15 survive this byte, which is why the total is checked against
            // 0xffff before anything is written.
            table.write(offset >> 8);
            if (i < all.size()) {
                bytes.write(all.get(i).getBytes(StandardCharsets.ISO_8859_1));
                text.append(all.get(i));
            }
        }
        if (bytes.size() > 0xffff) throw new IllegalStateException("string table too large");
        table.write(bytes.toByteArray());
        write("strings.bin", table.toByteArray());
    }

    /**
     * Rows are an id, a tab and the text; the split limit keeps later tabs in the text. A wrong
     * row count or id out of sequence throws IllegalStateException, a non-numeric id
     * NumberFormatException, and a row with no tab fails on parts[1].
     */
    static void readTable(String name, int first, int count, List<String> into) throws IOException {
        List<String> rows = lines(name);
        if (rows.size() != count) throw new IllegalStateException(name + ": " + rows.size() + " rows");
        for (int i = 0; i < count; i++) {
            String[] parts = rows.get(i).split("\t", 2);
            if (Integer.parseInt(parts[0]) != first + i) throw new IllegalStateException(name + ": row " + i);
            into.add(parts[1]);
        }
    }

    /** /N.key: 12 rows, each a length byte and that many big-endian chars. */
    static void keys(StringBuilder text) throws IOException {
        // Rows are read in language-major blocks of 12, row language * 12 + key, each starting
        // with its language index and a space, e.g. "2 " in the third block; fewer than 60 rows
        // fails on rows.get.
        List<String> rows = lines("keys.txt");
        for (int language = 0; language < LANGUAGES.length; language++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int key = 0; key < 12; key++) {
                String row = rows.get(language * 12 + key);
                if (!row.startsWith(language + " ")) throw new IllegalStateException("keys.txt: " + row);
                String chars = row.split("\t", 2)[1];
                // One length byte, then two bytes per char, so a 4-char row takes 9 bytes.
                out.writeByte(chars.length());
                out.writeChars(chars);
                text.append(chars).append(chars.toUpperCase());
            }
            write(language + ".key", bytes.toByteArray());
        }
    }

    /**
     * /N.pic: a byte of language bits, five u16-length char strings (the word per language), then
     * a short count of points and 11 bytes each: four shorts x1 x2 y1 y2, then type, brush, colour.
     */
    static void pictures(StringBuilder text) throws IOException {
        List<String> rows = lines("pictures.txt");
        // Starting at -1 makes the first word row produce 0.pic; a point row before any word row
        // finds out null and throws NullPointerException.
        int index = -1;
        ByteArrayOutputStream points = null;
        DataOutputStream out = null;
        String[] words = null;
        int count = 0;
        for (int i = 0; i <= rows.size(); i++) {
            // A made-up word row after the last input row flushes the final picture; input with no
            // word rows writes no file.
            String[] f = i < rows.size() ? rows.get(i).split(" ") : new String[]{"word"};
            if (f[0].equals("word")) {
                if (index >= 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream pic = new DataOutputStream(bytes);
                    pic.writeByte(0x1f);
                    for (String word : words) {
                        pic.writeShort(word.length());
                        pic.writeChars(word);
                        text.append(word);
                    }
                    pic.writeShort(count);
                    pic.write(points.toByteArray());
                    write(index + ".pic", bytes.toByteArray());
                }
                index++;
                // Missing words become empty strings, written as a zero length.
                words = new String[]{f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "",
                        f.length > 4 ? f[4] : "", f.length > 5 ? f[5] : ""};
                points = new ByteArrayOutputStream();
                out = new DataOutputStream(points);
                count = 0;
                continue;
            }
            // line, rect and ellipse map to types 3, 5 and 6; any other keyword is type 2.
            int type = f[0].equals("line") ? 3 : f[0].equals("rect") ? 5 : f[0].equals("ellipse") ? 6 : 2;
            int[] v = new int[f.length - 1];
            for (int j = 0; j < v.length; j++) v[j] = Integer.parseInt(f[j + 1]);
            // A type-2 row gives only x, y and colour, expanded to x1 = x, y1 = y, x2 = y2 = 0 and
            // brush 1.
            if (type == 2) v = new int[]{v[0], v[1], 0, 0, 1, v[2]};
            // Input rows list x1 y1 x2 y2 but the file wants x1 x2 y1 y2, hence v0, v2, v1, v3; a
            // type-2 row 50 60 2 is written as 50, 0, 60, 0, 2, 1, 2.
            out.writeShort(v[0]);
            out.writeShort(v[2]);
            out.writeShort(v[1]);
            out.writeShort(v[3]);
            out.writeByte(type);
            out.writeByte(v[4]);
            out.writeByte(v[5]);
            count++;
        }
    }

    /**
     * Two bitmap fonts from the machine's DejaVu Sans Bold: /font_X.bin holds the charset
     * (writeUTF) and an advance width per character, /font_X.png one strip of equal cells. The
     * flat font draws glyphs in palette slot 2, the stroked one fills slot 4 inside an outline in
     * slot 3; the game recolours those slots.
     */
    static void fonts(String text) throws IOException {
        TreeSet<Character> set = new TreeSet<>();
        // The TreeSet drops duplicates and sorts by char value; both fonts share this charset, so
        // a character has the same index in each, and space and '~' get no glyph.
        for (char c : (text + text.toUpperCase() + "0123456789:&").toCharArray()) set.add(c);
        set.remove(' ');
        set.remove('~');
        StringBuilder charset = new StringBuilder();
        for (char c : set) charset.append(c);
        font("font_flat", charset.toString(), 11, false);
        font("font_stroked", charset.toString(), 11, true);
    }

    static void font(String name, String charset, int size, boolean stroked) throws IOException {
        // The logical bold sans-serif font is used unless the DejaVu file exists; a file that
        // exists but fails to load aborts with IOException instead of falling back.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, size);
        File dejaVu = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf");
        if (dejaVu.exists()) {
            try {
                font = Font.createFont(Font.TRUETYPE_FONT, dejaVu).deriveFont((float) size);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // The stroked font needs a one-pixel ring on every side for its outline, so height and
        // cell each grow by 2.
        int border = stroked ? 1 : 0;
        int height = metrics.getAscent() + metrics.getDescent() + 2 * border;
        int cell = 0;
        // Every cell is as wide as the widest advance, so glyph i starts at x = i * cell.
        for (char c : charset.toCharArray()) cell = Math.max(cell, metrics.charWidth(c) + 2 * border);
        int n = charset.length();
        byte[] pixels = new byte[cell * n * height];
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bin);
        out.writeUTF(charset);
        for (int i = 0; i < n; i++) {
            char c = charset.charAt(i);
            BufferedImage glyph = new BufferedImage(cell, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            // With text antialiasing off a pixel is either inked or empty, so the alpha test below
            // sorts pixels cleanly.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(c), border, border + metrics.getAscent());
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < cell; x++) {
                    int slot = 0;
                    // Inked pixels take the fill slot; for the stroked font an empty pixel with an
                    // inked one among its eight neighbours takes outline slot 3; all others stay
                    // 0, which the palette makes transparent.
                    if ((glyph.getRGB(x, y) >>> 24) != 0) {
                        slot = stroked ? 4 : 2;
                    } else if (stroked) {
                        // The break leaves only the dx loop; the slot == 0 test then ends the dy
                        // loop.
                        for (int dy = -1; dy <= 1 && slot == 0; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                int nx = x + dx, ny = y + dy;
                                if (nx >= 0 && ny >= 0 && nx < cell && ny < height && (glyph.getRGB(nx, ny) >>> 24) != 0) {
                                    slot = 3;
                                    break;
                                }
                            }
                        }
                    }
                    // The strip is row-major across all cells: with cell 10 and 80 characters,
                    // pixel (3, 2) of character 5 lands at 2 * 800 + 5 * 10 + 3 = 1653.
                    pixels[y * cell * n + i * cell + x] = (byte) slot;
                }
            }
            // The stored advance is the glyph's own width plus the border, often narrower than the
            // cell.
            out.writeByte(metrics.charWidth(c) + 2 * border);
        }
        int[] palette = {0x00000000, 0xff808080, 0xff404040, 0xff000000, 0xffffffff};
        byte[] png = png(cell * n, height, palette, pixels);
        // Checked before either write, so an oversized font leaves neither file.
        if (png.length > 10 * 1024) throw new IllegalStateException(name + ".png is over 10 KB");
        write(name + ".bin", bin.toByteArray());
        write(name + ".png", png);
    }

    /** /sin.dat: 361 big-endian shorts, round(256 * sin(i degrees)). */
    static void sinTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Whole degrees 0 to 360 inclusive, scaled by 256: 30 degrees gives 128, 90 gives 256.
        for (int i = 0; i <= 360; i++) out.writeShort((int) Math.round(256 * Math.sin(Math.toRadians(i))));
        write("sin.dat", bytes.toByteArray());
    }

    /** A palette image drawn without antialiasing, so each colour lands on its own slot. */
    static class Picture {
        final int width, height;
        final int[] palette;
        final BufferedImage image;
        final Graphics2D g;

        Picture(int width, int height, int... palette) {
            this.width = width;
            this.height = height;
            this.palette = palette;
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }

        /**
         * Only the colour changes; the one Graphics2D is shared, so strokes and colours carry into
         * later calls made through g, as in arrows and tools.
         */
        Graphics2D slot(int slot) {
            g.setColor(new Color(palette[slot], true));
            return g;
        }

        void save(String name) throws IOException {
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);
                    for (int s = 0; s < palette.length; s++) {
                        // A pixel takes the first slot with the same ARGB, or any fully
                        // transparent pixel the first zero-alpha slot; a pixel matching no slot
                        // keeps the default 0.
                        if (palette[s] == argb || ((argb >>> 24) == 0 && (palette[s] >>> 24) == 0)) {
                            pixels[y * width + x] = (byte) s;
                            break;
                        }
                    }
                }
            }
            write(name, png(width, height, palette, pixels));
        }
    }

    static Polygon triangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        return new Polygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, 3);
    }

    static void images() throws IOException {
        Picture spiral = new Picture(8, 18, 0, 0xff404040);
        spiral.slot(1).setStroke(new BasicStroke(2));
        spiral.g.drawOval(1, 1, 5, 15);
        spiral.save("spiral.png");

        Picture logo = new Picture(96, 64, 0, 0xff2e7d32, 0xffffffff);
        logo.slot(1).fillRect(0, 0, 96, 64);
        logo.slot(2).fillOval(28, 12, 40, 40);
        logo.save("ea.png");

        Picture splash = new Picture(240, 320, 0, 0xff618549, 0xffdef4de);
        splash.slot(1).fillRect(0, 0, 240, 320);
        splash.slot(2).fillOval(60, 100, 120, 120);
        splash.save("splash.png");

        int[] pages = {0xffffe0e1, 0xffdef4de, 0xffd0dff4, 0xfffff1e1};
        Picture peel = new Picture(96, 24, 0, pages[0], pages[1], pages[2], pages[3], 0xff606060);
        for (int i = 0; i < 4; i++) {
            // Each 24-pixel cell gets its page colour in the triangle below its bottom-left to
            // top-right diagonal, then a grey line on that diagonal; cell 1 spans x 24 to 47.
            peel.slot(1 + i).fillPolygon(triangle(i * 24 + 23, 0, i * 24 + 23, 23, i * 24, 23));
            peel.slot(5).drawLine(i * 24, 23, i * 24 + 23, 0);
        }
        peel.save("page_peel.png");

        Picture arrows = new Picture(32, 8, 0, 0xff8b0000);
        // Four 8-pixel cells, all in this colour through the shared g: arrows pointing up, down,
        // left and right.
        arrows.slot(1).fillPolygon(triangle(4, 0, 8, 7, 0, 7));
        arrows.g.fillPolygon(triangle(8, 0, 16, 0, 12, 7));
        arrows.g.fillPolygon(triangle(23, 0, 23, 8, 16, 4));
        arrows.g.fillPolygon(triangle(24, 0, 24, 8, 31, 4));
        arrows.save("arrows.png");

        Picture badges = new Picture(32, 16, 0, 0xffff0000, 0xff0000ff, 0xffffffff);
        badges.slot(1).fillOval(0, 0, 15, 15);
        badges.slot(3).drawLine(4, 11, 11, 4);
        badges.slot(2).fillOval(16, 0, 15, 15);
        badges.slot(3).fillOval(20, 5, 7, 5);
        badges.save("artist_guesser.png");

        Picture shadows = new Picture(72, 17, 0, 0xff909090);
        for (int i = 0; i < 3; i++) shadows.slot(1).fillOval(i * 24 + 2, 10, 18, 6);
        shadows.save("shadows.png");

        Picture tools = new Picture(280, 40, 0, 0xff000000, 0xffff8080, 0xff0000ff);
        Graphics2D t = tools.slot(1);
        // This width-3 stroke stays for every later line and outline in this image, since slot()
        // changes only the colour.
        t.setStroke(new BasicStroke(3));
        t.drawLine(8, 32, 30, 10);
        t.drawPolygon(triangle(50, 14, 70, 14, 60, 32));
        tools.slot(3).fillOval(72, 26, 6, 6);
        tools.slot(2).fillRect(88, 14, 24, 14);
        tools.slot(1).drawLine(128, 8, 152, 32);
        tools.g.drawLine(152, 8, 128, 32);
        tools.g.drawLine(168, 30, 192, 10);
        tools.g.drawRect(208, 12, 24, 16);
        tools.g.drawOval(248, 10, 24, 20);
        tools.save("menu_tools.png");

        // Slot 7 differs from slot 1 only in its lowest blue bit, so save can tell them apart by
        // exact ARGB; slots 2 to 6 never match, as transparent pixels hit slot 0 first.
        Picture cursor = new Picture(168, 46, 0, 0xff000000, 0, 0, 0, 0, 0, 0xff000001);
        for (int i = 0; i < 7; i++) {
            int x = i * 24;
            // Set again each pass because slot 7's thin stroke below replaces it on the shared
            // Graphics2D.
            cursor.slot(1).setStroke(new BasicStroke(2));
            cursor.g.drawLine(x + 3, 42, x + 16, 18);
            if (i == 3) cursor.g.drawLine(x + 12, 2, x + 22, 12);
            if (i == 4) cursor.g.drawRect(x + 12, 2, 10, 8);
            if (i == 5) cursor.g.drawOval(x + 12, 2, 10, 8);
            if (i == 1) cursor.g.drawRect(x + 14, 2, 8, 10);
            if (i == 2) cursor.g.fillRect(x + 14, 10, 8, 8);
            cursor.slot(7).setStroke(new BasicStroke(1));
            cursor.g.fillRect(x, 42, 4, 4);
        }
        cursor.save("toolsCurs.png");
    }

    /** Tiny format 0 MIDI files: a tempo, a piano and a few quarter notes. */
    static void music() throws IOException {
        midi("theme", 60, 64, 67, 72, 67, 64);
        midi("game", 67, 69, 71, 72);
        midi("scratch", 40);
        midi("correct", 72, 76, 79);
        midi("wrong", 52, 48);
    }

    static void midi(String name, int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 0 to program 0, the General MIDI acoustic
        // grand piano.
        track.write(new byte[]{0, (byte) 0xc0, 0});
        for (int note : notes) {
            // Note-on at velocity 100, then after 0x60 ticks a note-off; 0x60 is below 0x80 so the
            // delta fits one byte, and note numbers must stay below 128.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 64});
        }
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note, so each 0x60-tick note lasts one
        // quarter.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0x60);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        write(name + ".mid", bytes.toByteArray());
    }

    /** An 8-bit palette PNG: IHDR, PLTE, tRNS (slot alphas), IDAT, IEND. */
    static byte[] png(int width, int height, int[] palette, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8, colour type 3 (indexed), default compression and filter, no interlace;
        // pixel bytes must be below the palette length, at most 256 slots.
        h.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] rgb = new byte[palette.length * 3];
        byte[] alpha = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            rgb[i * 3] = (byte) (palette[i] >> 16);
            rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
            rgb[i * 3 + 2] = (byte) palette[i];
            alpha[i] = (byte) (palette[i] >>> 24);
        }
        chunk(out, "PLTE", rgb);
        chunk(out, "tRNS", alpha);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter type 0 (None).
            raw.write(0);
            raw.write(pixels, y * width, width);
        }
        // Deflater's default zlib wrapping is the stream IDAT expects; the loop drains output in 4
        // KB pieces until all input is compressed.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires; the cast keeps its low
        // 32 bits.
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
