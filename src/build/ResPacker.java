// ResPacker: builds the game's resource archive from the readable sources in src/main/res.
// Writes res.dat0 (the index: count, then offset/size/slot per id, big-endian) and res.dat1
// (every entry back to back, slot 1), the format ResourceArchive.loadIndex/openStream read.
// Tables, strings and texts come from text files; the bitmap font, the placeholder PNGs, the digits and
// the MIDI sounds are generated here. JDK only.
// Usage: java src/build/ResPacker.java src/main/res target/classes

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ResPacker {
    static File dir;
    static byte[][] entries;
    static List<int[]> textMap = new ArrayList<>();
    static String textFile;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args[0]);
        for (String line : lines("manifest.txt")) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) manifest(line.split("\\s+"));
        }
        if (textFile != null) texts(textFile);
        write(new File(args[1]));
    }

    // one manifest line: "count N", "textmap first last target", "texts FILE" or "ID[-ID] kind args"
    static void manifest(String[] t) throws Exception {
        if (t[0].equals("count")) { entries = new byte[num(t[1])][]; return; }
        if (t[0].equals("textmap")) { textMap.add(new int[] { num(t[1]), num(t[2]), num(t[3]) }); return; }
        if (t[0].equals("texts")) { textFile = t[1]; return; }
        int first = num(t[0].split("-")[0]);
        int last = t[0].contains("-") ? num(t[0].split("-")[1]) : first;
        String kind = t[1];
        if (kind.equals("font")) {
            font(first, last, t[2], num(t[3]));
            return;
        }
        for (int id = first; id <= last; id++) {
            if (kind.equals("table")) put(id, table(t[2]));
            else if (kind.equals("strings")) put(id, strings(t[2], id));
            else if (kind.equals("image")) put(id, image(num(t[2]), num(t[3]), t.length > 4 ? t[4] : null));
            else if (kind.equals("digits")) put(id, digits(num(t[2]), num(t[3]), t[4], List.of(t).subList(5, t.length)));
            else if (kind.equals("sound")) put(id, midi(num(t[2]), false));
            else if (kind.equals("music")) put(id, midi(num(t[2]), true));
            else if (kind.equals("name")) put(id, latin1(String.join(" ", List.of(t).subList(2, t.length))));
            else throw new IOException("unknown kind " + kind);
        }
    }

    static void put(int id, byte[] data) throws IOException {
        if (entries[id] != null) throw new IOException("id " + id + " defined twice");
        entries[id] = data;
    }

    // res.dat0 = index only; res.dat1 = entries in id order, identical entries stored once
    static void write(File out) throws IOException {
        out.mkdirs();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ix = new DataOutputStream(index);
        Map<ByteBuffer, Integer> stored = new HashMap<>();
        ix.writeInt(entries.length);
        for (byte[] e : entries) {
            if (e == null) e = new byte[0];
            Integer offset = stored.get(ByteBuffer.wrap(e));
            if (offset == null) {
                offset = data.size();
                data.write(e);
                stored.put(ByteBuffer.wrap(e), offset);
            }
            ix.writeInt(offset);
            ix.writeInt(e.length);
            ix.writeInt(1);
        }
        Files.write(new File(out, "res.dat0").toPath(), index.toByteArray());
        Files.write(new File(out, "res.dat1").toPath(), data.toByteArray());
        System.out.println("ResPacker: " + entries.length + " entries, res.dat0 " + index.size()
                + " bytes, res.dat1 " + data.size() + " bytes");
    }

    // ---- tables: first line "byte fixed", "short fixed", "byte own" (rows with their own length) or "raw";
    // then one row per line, numbers separated by spaces; "rows N: a b c" repeats a row N times
    static byte[] table(String file) throws IOException {
        List<int[]> rows = new ArrayList<>();
        String header = null;
        for (String line : lines(file)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (header == null) { header = line; continue; }
            int repeat = 1;
            if (line.startsWith("rows ")) {
                repeat = num(line.substring(5, line.indexOf(':')).trim());
                line = line.substring(line.indexOf(':') + 1).trim();
            }
            String[] s = line.split("\\s+");
            int[] row = new int[s.length];
            for (int i = 0; i < s.length; i++) row[i] = num(s[i]);
            for (int i = 0; i < repeat; i++) rows.add(row);
        }
        if (!List.of("byte fixed", "short fixed", "byte own", "raw").contains(header)) throw new IOException(file + ": bad header");
        boolean shorts = header.startsWith("short");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (!header.equals("raw")) {
            le16(b, check(rows.size(), 0, 32767, file));
            if (header.endsWith("fixed")) b.write(check(rows.get(0).length, 0, 255, file));
        }
        for (int[] row : rows) {
            if (header.endsWith("fixed") && row.length != rows.get(0).length) throw new IOException(file + ": ragged row");
            if (header.endsWith("own")) b.write(check(row.length, 0, 255, file));
            for (int v : row) {
                if (shorts) le16(b, check(v, -32768, 65535, file));
                else b.write(check(v, -128, 255, file));
            }
        }
        return b.toByteArray();
    }

    // ---- string arrays: one "index text" line per string, indexes 0, 1, 2...; a file shared by
    // several ids has sections, each starting with a line "@ id".
    // Written as u16 count, count+1 u16 offsets, then the Latin-1 bytes (GameData.readStringArray)
    static byte[] strings(String file, int id) throws IOException {
        List<byte[]> items = new ArrayList<>();
        boolean mine = true;
        for (String line : lines(file)) {
            if (line.startsWith("@")) mine = num(line.substring(1)) == id;
            if (!mine || line.isBlank() || line.startsWith("#") || line.startsWith("@")) continue;
            String[] s = line.split(" ", 2);
            if (num(s[0]) != items.size() || s.length < 2) throw new IOException(file + ": bad line " + line);
            items.add(latin1(unquote(s[1])));
        }
        if (items.isEmpty()) throw new IOException(file + ": no strings for id " + id);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, items.size());
        int offset = 0;
        le16(b, 0);
        for (byte[] item : items) le16(b, check(offset += item.length, 0, 32767, file));
        for (byte[] item : items) b.write(item);
        return b.toByteArray();
    }

    // ---- plain texts: "logical-id text" lines; logical ids go through the textmap ranges
    // (the same table as GameData.readText), ids >= 10000 are archive ids + 10000
    static void texts(String file) throws IOException {
        for (String line : lines(file)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] s = line.split(" ", 2);
            int id = num(s[0]);
            int target = -1;
            if (id >= 10000) target = id - 10000;
            for (int[] m : textMap) {
                if (id >= m[0] && id <= m[1]) target = id - m[0] + m[2];
            }
            if (target < 0 || s.length < 2) throw new IOException(file + ": no archive id for " + line);
            put(target, latin1(unquote(s[1])));
        }
    }

    // ---- bitmap font: metrics (BitmapFont.load) and a white-on-transparent glyph sheet, ASCII 32..126.
    // Glyph i = char 32+i in a 16-column grid; glyph 0 is the space.
    static void font(int metricsId, int imageId, String family, int size) throws IOException {
        Font f = new Font(family, Font.PLAIN, size);
        int count = 95, cell = 12;
        BufferedImage[] glyph = new BufferedImage[count];
        int top = 99, bottom = -99;
        int[] width = new int[count];
        for (int i = 0; i < count; i++) {
            glyph[i] = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph[i].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) (32 + i)), 4, 20);
            width[i] = g.getFontMetrics().charWidth((char) (32 + i));
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    if (glyph[i].getRGB(x, y) != 0) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                        width[i] = Math.max(width[i], x - 3);
                    }
                }
            }
            if (width[i] > cell) throw new IOException("glyph too wide: " + (char) (32 + i));
        }
        int lineHeight = bottom - top + 1;
        BufferedImage sheet = new BufferedImage(16 * cell, (count + 15) / 16 * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(count);
        m.write(32);
        m.write(126);
        m.write(lineHeight);
        for (int i = 0; i < count; i++) m.write(32 + i);
        for (int i = 0; i < count; i++) {
            int sx = i % 16 * cell, sy = i / 16 * lineHeight;
            g.drawImage(glyph[i].getSubimage(4, top, width[i], lineHeight), sx, sy, null);
            m.write(check(sx, 0, 255, "font"));
            m.write(width[i]);
            m.write(check(sy, 0, 255, "font"));
        }
        put(metricsId, m.toByteArray());
        put(imageId, png(sheet));
    }

    // ---- images: [u16 BE width][u16 BE height][PNG], blank (transparent or one flat colour)
    static byte[] image(int w, int h, String colour) throws IOException {
        if (w * h > 200000) throw new IOException("image too big for CachedImage: " + w + "x" + h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (colour != null) {
            Graphics2D g = img.createGraphics();
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(Integer.parseInt(colour, 16)));
            g.fillRect(0, 0, w, h);
        }
        return png(img);
    }

    // ---- the number sheet: a blank placeholder with the digits 0-9 side by side in each row "Y:WxH"
    // (ScreenRenderer.drawNumber takes digit d at x d*W), drawn as one-pixel segments in a (W-1)xH cell
    static byte[] digits(int w, int h, String colour, List<String> rows) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        // segments: top, upper right, lower right, bottom, lower left, upper left, middle, centre (the 1)
        int[] lit = { 0x3f, 0x80, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
        for (String row : rows) {
            String[] s = row.split("[:x]");
            int y = num(s[0]), cw = num(s[1]) - 1, ch = num(s[2]), mid = ch / 2;
            int[][] seg = { { 0, 0, cw, 1 }, { cw - 1, 0, 1, mid + 1 }, { cw - 1, mid, 1, ch - mid }, { 0, ch - 1, cw, 1 },
                    { 0, mid, 1, ch - mid }, { 0, 0, 1, mid + 1 }, { 0, mid, cw, 1 }, { cw / 2, 0, 1, ch } };
            for (int d = 0; d < 10; d++) {
                for (int i = 0; i < 8; i++) {
                    if ((lit[d] >> i & 1) != 0) g.fillRect(d * (cw + 1) + seg[i][0], y + seg[i][1], seg[i][2], seg[i][3]);
                }
            }
        }
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(img.getWidth() >> 8);
        b.write(img.getWidth());
        b.write(img.getHeight() >> 8);
        b.write(img.getHeight());
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- sounds: a format 0 MIDI file; a sound is a three-note rise, music four bars of arpeggios
    static byte[] midi(int note, boolean music) throws IOException {
        int[] steps = music ? new int[] { 0, 4, 7, 4, -3, 0, 4, 0, -7, -3, 0, -3, -5, -1, 2, 7 } : new int[] { 0, 4, 7 };
        int length = music ? 90 : 20;
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });  // tempo 120 bpm
        t.write(new byte[] { 0, (byte) 0xC0, (byte) (music ? 0 : 80) });           // piano / square lead
        for (int step : steps) {
            t.write(new byte[] { 0, (byte) 0x90, (byte) (note + step), 100 });
            t.write(new byte[] { (byte) length, (byte) 0x80, (byte) (note + step), 0 });
        }
        t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' });
        new DataOutputStream(b).writeInt(t.size());
        t.writeTo(b);
        return b.toByteArray();
    }

    // ---- helpers
    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(new File(dir, file).toPath(), StandardCharsets.UTF_8);
    }

    static byte[] latin1(String s) throws IOException {
        for (char c : s.toCharArray()) {
            if (c > 255) throw new IOException("not Latin-1: " + s);
        }
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // a text with spaces at its ends is written in double quotes
    static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    static int check(int v, int min, int max, String where) throws IOException {
        if (v < min || v > max) throw new IOException(where + ": value " + v + " out of range");
        return v;
    }

    static int num(String s) {
        return Integer.parseInt(s.trim());
    }
}
