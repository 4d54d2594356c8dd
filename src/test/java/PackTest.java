/*
 * Builds a small PNG by hand and packs two copies into a file next to the test classes. It then
 * checks the game's packed image loader: it finds the entry by name, returns null for an unknown
 * name, and draws a different colour when tmpValue changes. It also checks that the palette swap
 * rewrites the colour and its chunk CRC in place.
 */
import org.junit.Test;

import javax.microedition.lcdui.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PackTest extends Phone {

    /**
     * Writes one PNG chunk: the data length, the four-letter type, the data, and a CRC32 over type
     * and data only, the layout the PNG standard requires.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO8859_1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A 1x1 indexed PNG whose only pixel is palette entry 0. */
    static byte[] indexedPng(int colour) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", new byte[]{(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour, 1, 2, 3});
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        deflater.write(new byte[]{0, 0});
        deflater.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Reads the single pixel and drops the alpha byte, leaving a 24-bit RGB value.
     */
    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void loadsTheNamedPngAndSwapsItsPalette() throws Exception {
        byte[] png = indexedPng(13355373);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // Pack layout: a leading int, an entry count byte, then for each entry a name length byte,
        // the name, an int byte length and the PNG bytes.
        out.writeInt(0);
        out.writeByte(2);
        for (String name : new String[]{"other.png", "unit.png"}) {
            out.writeByte(name.length());
            out.writeBytes(name);
            out.writeInt(png.length);
            out.write(png);
        }
        // Writes into the directory the test classes are loaded from, the location the name
        // /test.pak is looked up against.
        File file = new File(new File(PackTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "test.pak");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(pack.toByteArray());
        }
        mainMenu();

        c.tmpValue = 1;
        assertEquals(13355373, pixel(c.loadPackedImage("unit.png", "/test.pak")));
        c.tmpValue = 101;
        assertEquals(14656887, pixel(c.loadPackedImage("unit.png", "/test.pak")));
        assertNull(c.loadPackedImage("missing.png", "/test.pak"));

        // Palette offsets: 8 signature bytes plus the 25-byte IHDR chunk put PLTE's length at 33,
        // its type at 37, its data at 41 and its CRC at 47 to 50. The CRC covers bytes 37 to 46.
        c.swapPaletteColors(png, 13355373, 14656887);
        CRC32 crc = new CRC32();
        crc.update(png, 37, 4 + 6);
        assertEquals(14656887 >> 16, png[41] & 0xFF);
        assertEquals((int) crc.getValue(), (png[47] & 0xFF) << 24 | (png[48] & 0xFF) << 16 | (png[49] & 0xFF) << 8 | png[50] & 0xFF);
    }
}
