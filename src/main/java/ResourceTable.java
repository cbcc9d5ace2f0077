/*
 * Loads a binary resource of named entries into static arrays and serves each entry's values
 * through static getters indexed by entry id. The constructor fills both arrays, so getters need a
 * prior construction, and each construction replaces arrays shared by all callers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceTable
{
    public static String strings[];

    /**
     * One row of 9 shorts per entry, parallel to strings; getter indices 0 to 8 select the
     * columns.
     */
    public static short table[][];

    public static int getLevel(int id)
    {
        return table[id][0];
    }

    public static int getExperience(int id)
    {
        return table[id][6];
    }

    public static int getGold(int id)
    {
        return table[id][7];
    }

    public static int getGoldChance(int id)
    {
        return table[id][8];
    }

    public static int getAttack(int id)
    {
        return table[id][3];
    }

    public static int getDefense(int id)
    {
        return table[id][4];
    }

    public static int getActionTime(int id)
    {
        return table[id][5];
    }

    public static short getMaxHp(int id)
    {
        return table[id][1];
    }

    public static short getMp(int id)
    {
        return table[id][2];
    }

    public static String getString(int id)
    {
        return strings[id];
    }

    public ResourceTable(String filename)
    {
        loadResource(filename);
    }

    private static void loadResource(String filename)
    {
        // Resolves through String's class, so a name without a leading slash is relative to the
        // java.lang package; absence yields null.
        InputStream is = "a".getClass().getResourceAsStream(filename);
        readTable(is);
    }

    // Layout: entry count, then per entry a length-prefixed string of shorts followed by 9 short columns.
    private static void readTable(InputStream is)
    {
        if(is == null)
        {
            System.out.print("Orge is err");
            return;
        }
        try
        {
            DataInputStream dis = new DataInputStream(is);
            StringBuffer name = new StringBuffer();
            // A count above 32767 reads as negative, so allocation throws and is caught below.
            strings = new String[dis.readShort()];
            table = new short[strings.length][9];
            for(int i = 0; i < strings.length; i++)
            {
                name.delete(0, name.length());
                short j = dis.readShort();
                for(int k = 0; k < j; k++)
                {
                    name.append((char)dis.readShort());
                }
                strings[i] = name.toString();
                for(int k = 0; k < 9; k++)
                {
                    table[i][k] = dis.readShort();
                }
            }
            System.gc();
            is.close();
        }
        catch(Exception ex)
        {
            // A truncated file leaves arrays partly filled and the stream unclosed.
            ex.printStackTrace();
        }
    }
}
