/*
 * Loads an item table from a resource into parallel arrays indexed by item number; the constructor
 * reads it once. The methods then answer lookups of name, description, price, category, count and
 * icon. Each accessor checks the index against names.length and returns -1 or a fixed placeholder
 * text when it is out of range. Because of that check, the table has to be loaded before they are
 * called, and drawIcon also returns quietly while names is null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class ItemTable
{

    public static String[] names;
    public static String[] descriptions;
    public static short[] prices;
    public static byte[] iconIndexes;
    public static byte[] columns;
    public static byte[] categories;
    public static int[] counts;

    public static int priceOf(final int item, final boolean half) {
        if (half) {
            // Integer division truncates, so a price of 15 gives 7.
            return ItemTable.prices[item] / 2;
        }
        return ItemTable.prices[item];
    }

    public static final void drawIcon(final Graphics graphics, final int x, final int y, final int item) {
        if (ItemTable.names == null || !isValid(item)) {
            return;
        }
        // Icon sheets occupy GameResources.images from slot 5 on. An item with icon index 2 and
        // column 3 draws from slot 7, shifted left by 48 pixels, so the 16 by 16 clip shows only
        // the sheet's fourth cell.
        final int image = 5 + ItemTable.iconIndexes[item];
        graphics.setClip(x, y, 16, 16);
        GameResources.ensureImage((byte) image);
        graphics.drawImage(GameResources.images[image], x - ItemTable.columns[item] * 16, y, 0);
    }

    public static final int typeOf(final int item) {
        if (!isValid(item)) {
            return -1;
        }
        return ItemTable.categories[item];
    }

    public static final int countOf(final int item) {
        if (!isValid(item)) {
            return -1;
        }
        return ItemTable.counts[item];
    }

    public static final String nameOf(final int item) {
        if (!isValid(item)) {
            return "查无此物";
        }
        return ItemTable.names[item];
    }

    public static final String descriptionOf(final int item) {
        if (!isValid(item)) {
            return "查无此物";
        }
        return ItemTable.descriptions[item];
    }

    private static boolean isValid(final int item) {
        return item >= 0 && item < ItemTable.names.length;
    }

    public ItemTable(final String path) {
        loadItems(path);
    }

    private static void loadItems(final String path) {
        readItems("a".getClass().getResourceAsStream(path));
    }

    private static void readItems(final InputStream inputStream) {
        if (inputStream == null) {
            System.out.print("Item InputStream is null.");
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final StringBuffer sb = new StringBuffer();
            // The layout is a short item count, then for each item a short-length name and
            // description made of 16-bit chars, a short price, and single bytes for icon, column,
            // category and count.
            ItemTable.names = new String[dataInputStream.readShort()];
            ItemTable.descriptions = new String[ItemTable.names.length];
            ItemTable.prices = new short[ItemTable.names.length];
            ItemTable.iconIndexes = new byte[ItemTable.names.length];
            ItemTable.columns = new byte[ItemTable.names.length];
            ItemTable.categories = new byte[ItemTable.names.length];
            ItemTable.counts = new int[ItemTable.names.length];
            for (int i = 0; i < ItemTable.names.length; ++i) {
                // The one buffer is emptied before each string so that text from the previous
                // field does not carry over.
                sb.delete(0, sb.length());
                for (int j = dataInputStream.readShort(), k = 0; k < j; ++k) {
                    sb.append((char) dataInputStream.readShort());
                }
                ItemTable.names[i] = sb.toString();
                sb.delete(0, sb.length());
                for (int l = dataInputStream.readShort(), m = 0; m < l; ++m) {
                    sb.append((char) dataInputStream.readShort());
                }
                ItemTable.descriptions[i] = sb.toString();
                ItemTable.prices[i] = dataInputStream.readShort();
                ItemTable.iconIndexes[i] = dataInputStream.readByte();
                ItemTable.columns[i] = dataInputStream.readByte();
                ItemTable.categories[i] = dataInputStream.readByte();
                ItemTable.counts[i] = dataInputStream.readByte();
                // counts are stored as unsigned bytes
                if (ItemTable.counts[i] < 0) {
                    // A stored byte that reads as -56 becomes 200.
                    ItemTable.counts[i] += 256;
                }
            }

            System.gc();

            inputStream.close();
        } catch (Exception ex) {
            // On a read failure the arrays stay allocated; entries from the failing item onward
            // are left null or zero.
            ex.printStackTrace();
        }
    }
}
