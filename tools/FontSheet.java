import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Renders the game's font file, src/main/resources/font_12x12.cf, from DejaVu Sans Bold
 * (a free font; Debian package fonts-dejavu-core). Run by hand from the project folder:
 * java tools/FontSheet.java
 * Format (read by BitmapFont): the characters in cell order (writeUTF), one advance width a
 * character, then a 4-byte length and a PNG of 12 x 12 cells, 16 a row: white glyphs with a dark outline.
 */
public class FontSheet {
    public static void main(String[] args) throws Exception {
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) chars.append(c);
        for (char c = 161; c < 256; c++) chars.append(c);
        int n = chars.length(), cell = 12, columns = 16;
        Font font = Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf")).deriveFont(9.5f);
        BufferedImage sheet = new BufferedImage(columns * cell, (n + columns - 1) / columns * cell,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        byte[] widths = new byte[n];
        int baseline = 9;
        for (int i = 0; i < n; i++) {
            String s = String.valueOf(chars.charAt(i));
            int x = i % columns * cell + 1, y = i / columns * cell + baseline;
            g.setColor(new Color(0x20, 0x10, 0x08));
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    g.drawString(s, x + dx, y + dy);
            g.setColor(Color.WHITE);
            g.drawString(s, x, y);
            widths[i] = (byte) Math.min(cell, g.getFontMetrics().stringWidth(s) + 1);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/font_12x12.cf"));
        out.writeUTF(chars.toString());
        out.write(widths);
        out.writeInt(png.size());
        png.writeTo(out);
        out.close();
    }
}
