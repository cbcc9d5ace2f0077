import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Strings with per-string key lists, loaded once. The accessors use currentTextIndex.
 */
public final class TextTable
{

    public static String[]   strings;
    public static byte[][]   stringKeys;
    public static byte[][]   textExtras;

    public static int        textColor        = 16777215;

    /**
     * Picks a random entry of the current string's keys. This throws when that list is null.
     */
    public static final int   currentText()
    {
        return stringKeys[currentTextIndex][GameResources.randomInRange(0, stringKeys[currentTextIndex].length)];
    }

    public static int currentTextIndex = 0;

    public static final void setTextIndex(int idx)
    {
        currentTextIndex = idx;
    }

    public static final void drawText(Graphics g, int x, int y)
    {
        g.setColor(textColor);
        g.drawString(strings[currentTextIndex], x, y, 0);
    }

    public TextTable(String textPath)
    {
        loadText(textPath);
    }

    private static void loadText(String textPath)
    {
        InputStream inputStream = "a".getClass().getResourceAsStream(textPath);
        readText(inputStream);
    }

    /**
     * File layout: a short count, then for each string a short length followed by that many UTF-16
     * chars as shorts, and then two byte lists each prefixed by a length byte.
     */
    private static void readText(InputStream inputStream)
    {
        DataInputStream reader = null;
        if (inputStream == null)
        {
            System.out.print("InputStream is null.");
            return;
        }
        byte searchByte;
        short count;
        StringBuffer strBuffer = null;
        try
        {
            reader = new DataInputStream(inputStream);
            strBuffer = new StringBuffer();
            strings = new String[reader.readShort()];
            stringKeys = new byte[strings.length][];
            textExtras = new byte[strings.length][];
            for (int i = 0; i < strings.length; i++)
            {
                strBuffer.delete(0, strBuffer.length());
                count = reader.readShort();
                for (int j = 0; j < count; j++)
                {
                    char charByte = (char) reader.readShort();
                    strBuffer.append(charByte);
                }
                strings[i] = strBuffer.toString();
                if ((searchByte = reader.readByte()) != 0)
                {
                    stringKeys[i] = new byte[searchByte];
                    for (int j = 0; j < searchByte; j++)
                    {
                        stringKeys[i][j] = reader.readByte();
                        // Stored values are 1-based in the file and shifted to 0-based here.
                        stringKeys[i][j]--;
                    }
                }
                else
                {
                    stringKeys[i] = null;
                }
                if ((searchByte = reader.readByte()) != 0)
                {
                    textExtras[i] = new byte[searchByte];
                    for (int j = 0; j < searchByte; j++)
                    {
                        textExtras[i][j] = reader.readByte();
                        textExtras[i][j]--;
                    }
                }
                else
                {
                    textExtras[i] = null;
                }
            }
            System.gc();
            inputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
