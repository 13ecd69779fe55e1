import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the plain text sources in data/ (run by the build:
 * java tools/PackBuilder.java data target/classes). data/packs.txt lists every file:
 *
 *   pack NAME ... end      a pack: blocks, each a 4-byte length then the bytes
 *   png NAME W H COLOURS   a bare PNG file
 *   wav NAME MS            a silent WAV file
 *   ints NAME V...         4-byte integers
 *   strings PREFIX FILE... string tables: u16 count, then writeUTF each (one line an entry, \n a new line)
 *
 * Blocks inside a pack:
 *   image W H COLOURS               a PNG
 *   sprite W H N COLOURS            a PNG of N frames of W x H in a row
 *   grid W H COLOUR X Y TW TH C R   a PNG with C x R cells of TW x TH from (X, Y), each its own colour
 *   glyphs W H CHARS COLOUR         a PNG of frames of W x H, each a character of the game's font
 *   indexed W H COLOUR              a palette-indexed PNG
 *   palette COLOURS                 a raw palette as long as the last indexed PNG's
 *   frames COLOURS WxH[+X+Y][*N]... a PNG sheet, then its frame table (8 bytes a frame)
 *   framedata WxH[+X+Y][*N]...      a frame table alone, for frames side by side
 *   scripts FILE                    155 actor scripts: u8 length then the bytes ("index: hex" lines)
 *   table FILE                      hex lines joined into one block (the dialogue table)
 *   rooms FILE                      rooms 0-71, 8 blocks each (see the header of data/rooms.txt)
 * COLOURS is RRGGBB, or several joined by commas, used by the frames in turn. Art is plain fills.
 * A line ending in \ goes on in the next one; | in hex lines is only a separator for the reader.
 */
public class PackBuilder {
    static File dataDir, outDir;
    static ByteArrayOutputStream pack;
    static String packName;
    static int paletteLength;

    public static void main(String[] args) throws Exception {
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        outDir.mkdirs();
        for (String line : lines("packs.txt")) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "pack": packName = w[1]; pack = new ByteArrayOutputStream(); break;
                case "end": write(packName, pack.toByteArray()); pack = null; break;
                case "png": write(w[1], png(fill(i(w[2]), i(w[3]), 1, colours(w[4])))); break;
                case "wav": write(w[1], wav(i(w[2]))); break;
                case "ints": {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(b);
                    for (int k = 2; k < w.length; k++) d.writeInt(i(w[k]));
                    write(w[1], b.toByteArray());
                    break;
                }
                case "strings":
                    for (int k = 2; k < w.length; k++) write(w[1] + new File(w[k]).getName().replace(".txt", ".bin"), strings(w[k]));
                    break;
                default: block(w);
            }
        }
    }

    static void block(String[] w) throws IOException {
        switch (w[0]) {
            case "image": add(png(fill(i(w[1]), i(w[2]), 1, colours(w[3])))); break;
            case "sprite": add(png(fill(i(w[1]), i(w[2]), i(w[3]), colours(w[4])))); break;
            case "grid": {
                BufferedImage img = fill(i(w[1]), i(w[2]), 1, colours(w[3]));
                Graphics2D g = img.createGraphics();
                int cells = i(w[8]) * i(w[9]);
                for (int c = 0; c < cells; c++) {
                    g.setColor(Color.getHSBColor(c / (float) cells, 0.6f, 0.4f + 0.5f * (c % 2)));
                    g.fillRect(i(w[4]) + c % i(w[8]) * i(w[6]), i(w[5]) + c / i(w[8]) * i(w[7]), i(w[6]), i(w[7]));
                }
                add(png(img));
                break;
            }
            case "glyphs": add(png(glyphs(i(w[1]), i(w[2]), w[3], colours(w[4])[0]))); break;
            case "indexed": {
                int[] c = colours(w[3]);
                IndexColorModel model = new IndexColorModel(1, 2, new byte[] {(byte) (c[0] >> 16), 0},
                        new byte[] {(byte) (c[0] >> 8), 0}, new byte[] {(byte) c[0], 0});
                BufferedImage img = new BufferedImage(i(w[1]), i(w[2]), BufferedImage.TYPE_BYTE_BINARY, model);
                byte[] data = png(img);
                paletteLength = chunkLength(data, "PLTE");
                add(data);
                break;
            }
            case "palette": {
                int[] c = colours(w[1]);
                byte[] p = new byte[paletteLength];
                for (int k = 0; k < p.length; k += 3) {
                    int colour = c[k / 3 % c.length];
                    p[k] = (byte) (colour >> 16);
                    p[k + 1] = (byte) (colour >> 8);
                    p[k + 2] = (byte) colour;
                }
                add(p);
                break;
            }
            case "frames": {
                List<int[]> frames = frameSpecs(w, 2);
                int width = 0, height = 1;
                for (int[] f : frames) { width += f[0]; height = Math.max(height, f[1]); }
                BufferedImage img = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                int[] c = colours(w[1]);
                for (int f = 0, x = 0; f < frames.size(); x += frames.get(f++)[0]) {
                    g.setColor(new Color(c[f % c.length]));
                    g.fillRect(x, 0, frames.get(f)[0], frames.get(f)[1]);
                }
                add(png(img));
                add(frameTable(frames));
                break;
            }
            case "framedata": add(frameTable(frameSpecs(w, 1))); break;
            case "scripts": {
                byte[][] scripts = new byte[155][];
                for (String line : lines(w[1])) {
                    int colon = line.indexOf(':');
                    scripts[i(line.substring(0, colon).trim())] = hex(line.substring(colon + 1));
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (byte[] s : scripts) {
                    b.write(s == null ? 0 : s.length);
                    if (s != null) b.write(s);
                }
                add(b.toByteArray());
                break;
            }
            case "table": add(hex(String.join(" ", lines(w[1])))); break;
            case "rooms": {
                Map<String, List<String[]>> rooms = new HashMap<>();
                List<String[]> room = null;
                for (String line : lines(w[1])) {
                    String[] r = line.split("\\s+");
                    if (r[0].equals("room")) rooms.put(r[1], room = new ArrayList<>());
                    else room.add(r);
                }
                for (int n = 0; n < 72; n++) room(rooms.getOrDefault("" + n, rooms.get("*")));
                break;
            }
            default: throw new IOException("unknown directive " + w[0]);
        }
    }

    // One room: cells, escalators, decorations, actors (list A unused), actors with parameters, paths, entities.
    static void room(List<String[]> lines) throws IOException {
        ByteArrayOutputStream[] b = new ByteArrayOutputStream[8];
        for (int k = 0; k < 8; k++) b[k] = new ByteArrayOutputStream();
        byte[] cells = new byte[40];
        java.util.Arrays.fill(cells, (byte) -1);
        int rows = 0, escalators = 0, paths = 0;
        List<String> doors = List.of("start", "top", "bottom", "left", "right", "highlight");
        for (String[] r : lines) {
            switch (r[0]) {
                case "cells": for (int k = 1; k < r.length; k++) cells[rows * 5 + k - 1] = (byte) (r[k].equals("-") ? -1 : i(r[k])); rows++; break;
                case "escalator": escalators++; put(b[1], r, 1, 4); break;
                case "decor": put(b[2], r, 1, 4); break;
                case "actor":
                    if (r.length > 4) { b[5].write(i(r[1]) - 144); put(b[5], r, 2, 6); } else put(b[4], r, 1, 4);
                    break;
                case "path": paths++; put(b[6], r, 1, 3); b[6].write((r.length - 3) / 5); put(b[6], r, 3, r.length); break;
                default: b[7].write(doors.indexOf(r[0])); put(b[7], r, 1, 4);
            }
        }
        add(cells);
        add(prefixed(escalators, b[1]));
        add(b[2].toByteArray());
        add(new byte[0]);
        add(b[4].toByteArray());
        add(b[5].toByteArray());
        add(prefixed(paths, b[6]));
        add(b[7].toByteArray());
    }

    static void put(ByteArrayOutputStream out, String[] r, int from, int to) {
        for (int k = from; k < to; k++) out.write(i(r[k]));
    }

    static byte[] prefixed(int count, ByteArrayOutputStream rest) {
        byte[] tail = rest.toByteArray(), all = new byte[tail.length + 1];
        all[0] = (byte) count;
        System.arraycopy(tail, 0, all, 1, tail.length);
        return all;
    }

    static List<int[]> frameSpecs(String[] w, int from) throws IOException {
        List<int[]> frames = new ArrayList<>();
        Pattern spec = Pattern.compile("(\\d+)x(\\d+)([+-]\\d+)?([+-]\\d+)?(?:\\*(\\d+))?");
        for (int k = from; k < w.length; k++) {
            Matcher m = spec.matcher(w[k]);
            if (!m.matches()) throw new IOException("bad frame " + w[k]);
            int n = m.group(5) == null ? 1 : i(m.group(5));
            for (int f = 0; f < n; f++)
                frames.add(new int[] {i(m.group(1)), i(m.group(2)), m.group(3) == null ? 0 : i(m.group(3)), m.group(4) == null ? 0 : i(m.group(4))});
        }
        return frames;
    }

    // 8 bytes a frame, the frames side by side from x = 0: u16 x, u16 y, u8 width, u8 height, s8 offset x, s8 offset y.
    static byte[] frameTable(List<int[]> frames) {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int x = 0;
        for (int[] f : frames) {
            table.write(x >> 8); table.write(x); table.write(0); table.write(0);
            table.write(f[0]); table.write(f[1]); table.write(f[2]); table.write(f[3]);
            x += f[0];
        }
        return table.toByteArray();
    }

    static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            // a line ending in \ goes on in the next one
            if (!out.isEmpty() && out.get(out.size() - 1).endsWith("\\")) {
                String head = out.remove(out.size() - 1);
                line = head.substring(0, head.length() - 1) + " " + line;
            }
            if (!line.isEmpty()) out.add(line);
        }
        return out;
    }

    static byte[] strings(String name) throws IOException {
        List<String> entries = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#")) entries.add(line.replace("\\n", "\n"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(entries.size());
        for (String e : entries) d.writeUTF(e);
        return b.toByteArray();
    }

    static int i(String s) {
        return Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
    }

    static byte[] hex(String s) {
        s = s.replace('|', ' ').trim();
        if (s.isEmpty()) return new byte[0];
        String[] parts = s.split("\\s+");
        byte[] b = new byte[parts.length];
        for (int k = 0; k < parts.length; k++) b[k] = (byte) Integer.parseInt(parts[k], 16);
        return b;
    }

    static int[] colours(String s) {
        String[] parts = s.split(",");
        int[] c = new int[parts.length];
        for (int k = 0; k < parts.length; k++) c[k] = Integer.parseInt(parts[k], 16);
        return c;
    }

    static BufferedImage fill(int w, int h, int frames, int[] c) {
        BufferedImage img = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int f = 0; f < frames; f++) {
            g.setColor(new Color(c[f % c.length]));
            g.fillRect(f * w, 0, w, h);
        }
        return img;
    }

    // Frames of the game's font glyphs, each centred on a fill.
    static BufferedImage glyphs(int w, int h, String chars, int colour) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/font_12x12.cf"));
        String fontChars = in.readUTF();
        byte[] widths = new byte[fontChars.length()];
        in.readFully(widths);
        byte[] sheetBytes = new byte[in.readInt()];
        in.readFully(sheetBytes);
        in.close();
        BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(sheetBytes));
        BufferedImage img = fill(w, h, chars.length(), new int[] {colour});
        Graphics2D g = img.createGraphics();
        for (int f = 0; f < chars.length(); f++) {
            int glyph = fontChars.indexOf(chars.charAt(f));
            int sx = glyph % 16 * 12, sy = glyph / 16 * 12;
            int dx = f * w + (w - widths[glyph]) / 2, dy = (h - 12) / 2;
            g.drawImage(sheet, dx, dy, dx + 12, dy + 12, sx, sy, sx + 12, sy + 12, null);
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static int chunkLength(byte[] png, String type) throws IOException {
        for (int p = 8; p < png.length; ) {
            int length = (png[p] & 255) << 24 | (png[p + 1] & 255) << 16 | (png[p + 2] & 255) << 8 | png[p + 3] & 255;
            if (new String(png, p + 4, 4, StandardCharsets.US_ASCII).equals(type)) return length;
            p += 12 + length;
        }
        throw new IOException("no " + type);
    }

    // Silence: 8 kHz, 8 bits, mono.
    static byte[] wav(int ms) throws IOException {
        int n = ms * 8;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int k = 0; k < n; k++) d.write(128);
        return b.toByteArray();
    }

    static void add(byte[] block) throws IOException {
        new DataOutputStream(pack).writeInt(block.length);
        pack.write(block);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(outDir, name))) {
            out.write(data);
        }
    }
}
