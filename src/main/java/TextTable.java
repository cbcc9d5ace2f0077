/*
 * Reads, at construction, a name and two byte lists for each npc from a resource, then serves them
 * for the npc chosen by setNpc. Names are stored one 16-bit char per short, and every list entry
 * is stored one lower than its value in the file.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Npc names, each with the chat lines that npc picks from, loaded once. The accessors use
 * currentNpc.
 */
public final class TextTable
{

    public static String[]   names;
    public static byte[][]   chatLines;
    public static byte[][]   textExtras;

    /**
     * 16777215 is 0xFFFFFF, white, used by drawName.
     */
    public static int        textColor        = 16777215;

    /**
     * Picks a random entry of the current npc's chat lines. This throws when that list is null.
     */
    public static final int   randomChatLine()
    {
        return chatLines[currentNpc][GameResources.randomInRange(0, chatLines[currentNpc].length)];
    }

    public static int currentNpc = 0;

    public static final void setNpc(int idx)
    {
        currentNpc = idx;
    }

    public static final void drawName(Graphics g, int x, int y)
    {
        g.setColor(textColor);
        g.drawString(names[currentNpc], x, y, 0);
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
            // File layout: a short count, then for each npc a short name length, that many short
            // char codes, and two lists, each a length byte followed by its entries. Each entry is
            // decremented on read, so a file value of 1 is stored as 0.
            names = new String[reader.readShort()];
            chatLines = new byte[names.length][];
            textExtras = new byte[names.length][];
            for (int i = 0; i < names.length; i++)
            {
                // The buffer is reused for every name, so it is emptied first.
                strBuffer.delete(0, strBuffer.length());
                count = reader.readShort();
                for (int j = 0; j < count; j++)
                {
                    char charByte = (char) reader.readShort();
                    strBuffer.append(charByte);
                }
                names[i] = strBuffer.toString();
                // A zero length stores null. A negative length byte makes the allocation throw,
                // and the catch then ends the load.
                if ((searchByte = reader.readByte()) != 0)
                {
                    chatLines[i] = new byte[searchByte];
                    for (int j = 0; j < searchByte; j++)
                    {
                        chatLines[i][j] = reader.readByte();
                        chatLines[i][j]--;
                    }
                }
                else
                {
                    chatLines[i] = null;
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
