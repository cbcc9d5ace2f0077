/*
 * Assembles one image from three resources and decodes it: the shared /header, the bank's own
 * /b<n> block and the shared /data are copied one after another into imageBytes. The decoded image
 * goes into GameResources.images slot 52, and the /52.dat sprite is then loaded. Each loadBank
 * call allocates fresh fixed-size buffers, so a later bank replaces the earlier image. release
 * drops this class's image and sprite references.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BankLoader
{

    public static byte[] headerBytes = null;
    public static byte[] indexBytes = null;
    public static byte[] dataBytes;
    public static byte[] imageBytes = null;
    public static Image bigImage = null;
    public static Sprite bigSprite = null;

    public static void release() {
        bigImage = null;
        bigSprite = null;
        System.gc();
    }

    // builds an image from the shared header, the bank-specific block and the shared data block
    public static void loadBank(final int bank) {
        BankLoader.headerBytes = new byte[33];
        BankLoader.indexBytes = new byte[148];
        BankLoader.dataBytes = new byte[2136];
        // Sized as the sum of the three parts: 33 + 148 + 2136 = 2317.
        BankLoader.imageBytes = new byte[2317];
        readResource("/header", BankLoader.headerBytes);
        readResource("/b" + bank, BankLoader.indexBytes);
        readResource("/data", BankLoader.dataBytes);
        int offset = 0;
        System.arraycopy(BankLoader.headerBytes, 0, BankLoader.imageBytes, offset, BankLoader.headerBytes.length);
        // Each += moves the write position past the previous block, so the bank block starts at
        // byte 33 and the data block at byte 181.
        System.arraycopy(BankLoader.indexBytes, 0, BankLoader.imageBytes, offset += BankLoader.headerBytes.length, BankLoader.indexBytes.length);
        System.arraycopy(BankLoader.dataBytes, 0, BankLoader.imageBytes, offset += BankLoader.indexBytes.length, BankLoader.dataBytes.length);
        offset += BankLoader.dataBytes.length;
        BankLoader.headerBytes = null;
        BankLoader.indexBytes = null;
        BankLoader.dataBytes = null;
        BankLoader.bigImage = Image.createImage(BankLoader.imageBytes, 0, offset);
        GameResources.images[52] = BankLoader.bigImage;
        BankLoader.bigSprite = new Sprite("/52.dat");

        System.gc();
    }

    private static void readResource(final String path, final byte[] buffer) {
        final InputStream resourceAsStream;
        // A missing resource only prints a message and leaves the buffer zero-filled for the copy
        // that follows.
        if ((resourceAsStream = "a".getClass().getResourceAsStream(path)) == null) {
            System.out.print(path + "InputStream is null.");
            return;
        }
        try {
            // readFully throws EOFException when the resource is shorter than the buffer, and the
            // catch below handles it.
            new DataInputStream(resourceAsStream).readFully(buffer);

            System.gc();

            resourceAsStream.close();
        } catch (Exception ex) {
            System.out.print(path + "read is err.");
            ex.printStackTrace();
        }
    }
}
