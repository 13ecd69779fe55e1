/*
 * Runs a MIDlet that shows a GameController and starts its loop in startApp, stopping it in
 * destroyApp. It also has static helpers: a chunk walker that reads or patches one chunk of a
 * chunked byte stream and refreshes every chunk's CRC-32, and two odometer-style counters over
 * digit arrays bounded by per-digit maxima.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet
{
    private GameController screen;
    private Display display;

    public Main()
    {
        this.display = Display.getDisplay(this);
        this.screen = new GameController(this, display);
    }

    public final void startApp()
    {
        this.display.setCurrent(this.screen);
        this.screen.startLoop();
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional)
    {
        screen.stopLoop();
    }

    // Walks the chunks after the 8-byte signature: copies out the named chunk's data,
    // or overwrites it with the given bytes, and rewrites every chunk's length and CRC.
    public static byte[] findChunk(String chunkText, byte[] content, byte[] replacement)
    {
        byte[] response = null;
        int p = 8, i;
        String foundChunkType;

        // Each pass reads a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC,
        // leaving p at the next chunk's length.
        while (p < content.length)
        {
            int ch_size = ((content[p++] & 0xFF) << 24) |
                    ((content[p++] & 0xFF) << 16) | ((content[p++] & 0xFF) << 8) |
                    (content[p++] & 0xFF);
            char[] chunkType = new char[4];
            for (i = 0; i < 4; i++)
                chunkType[i] = (char) content[p++];
            foundChunkType = new String(chunkType);

            if (foundChunkType.equals(chunkText))
            {
                if (replacement == null)
                {
                    response = new byte[ch_size];
                    System.arraycopy(content, p, response, 0, response.length);
                } else
                    System.arraycopy(replacement, 0, content, p, replacement.length);
            }
            p += ch_size;
            writeInt(content, p - 4 - ch_size - 4, ch_size);
            // The CRC covers type plus data, starting at p - 4 - ch_size; seeding with -1 and
            // storing the inverse gives standard CRC-32.
            int crc = crc32(-1, content, p - 4 - ch_size, ch_size + 4);
            writeInt(content, p, ~crc);
            p += 4;
        }
        return response;
    }

    private static int crc32(int crc, byte[] buf, int pos, int len)
    {
        if (crcTable == null)
        {
            // Built once, on first use, because the static block leaves the table null.
            crcTable = new int[256];
            int n = 256;
            while (--n >= 0)
            {
                int c = n;
                for (int k = 0; k < 8; ++k)
                    c = (c & 1) > 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                crcTable[n] = c;
            }
        }

        int end = pos + len;
        while (pos < end)
        {
            // The low byte of crc xor the input byte selects the table entry.
            crc = crcTable[(crc ^ buf[pos++]) & 0xFF] ^ crc >>> 8;
        }
        return crc;
    }

    private static void writeInt(byte[] b, int o, int i)
    {
        b[o] = (byte) ((i >> 24) & 0xff);
        b[o + 1] = (byte) ((i >> 16) & 0xff);
        b[o + 2] = (byte) ((i >> 8) & 0xff);
        b[o + 3] = (byte) (i & 0xff);
    }

    private static int[] crcTable;

    static
    {
        System.gc();
        crcTable = null;
    }

    // Counts a multi-digit index down by one; returns false and zeroes it once it wraps past zero.
    public static boolean decrement(int[] iter, int[] maxima)
    {
        for (int i = iter.length; --i >= 0; )
        {
            // With maxima {3,5}, {1,0} becomes {0,5}; {0,0} wraps: the low digit resets to 5, the
            // top to 3, then all are zeroed and false returned.
            if ((--iter[i]) >= 0)
                return true;
            iter[i] = maxima[i];
            if (i != 0)
                continue;
            for (; i < iter.length; i++)
                iter[i] = 0;
            return false;
        }
        return true;
    }

    // Counts a multi-digit index up by one, stopping at the maximum.
    public static void increment(int[] iter, int[] maxima)
    {
        // With maxima {3,5}, {0,5} carries to {1,0}; at {3,5} the top digit overflows and every
        // digit is set to its maximum.
        for (int i = iter.length; --i >= 0 && (++iter[i]) > maxima[i]; )
        {
            if (i == 0)
            {
                for (; i < iter.length; i++)
                    iter[i] = maxima[i];
                return;
            }
            iter[i] = 0;
        }
    }
}
