import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Unit records read once into static parallel arrays. The getters read the row at currentIndex.
 */
public final class RecordTable
{

    public static byte[]   unitTypes;
    public static byte[]   unitLevels;
    public static byte[]   unitFlags;
    public static byte[]   unitSpeeds;
    public static byte[]   unitRanges;
    public static byte[]   unitCosts;                     // cost
    public static short[]  unitHealth;
    public static byte[][] unitSkillData;
    public static byte[][] unitItemData;

    public static byte     currentIndex              = 0;

    public RecordTable(String taskPath)
    {
        loadTable(taskPath);
    }

    private static void loadTable(String taskPath)
    {
        InputStream inputStream = null;
        inputStream = "a".getClass().getResourceAsStream(taskPath);
        readTable(inputStream);
    }

    /**
     * File layout: a count byte, then for each record six bytes, a short for health, and two
     * length-prefixed byte lists. A length of 0 or less stores null.
     */
    private static void readTable(InputStream inputStream)
    {
        DataInputStream tableInputStream = null;
        if (inputStream == null)
        {
            // A missing resource leaves every array null, so later getters would throw.
            System.out.print("task is err");
            return;
        }

        byte count;
        try
        {
            tableInputStream = new DataInputStream(inputStream);
            count = tableInputStream.readByte();
            // The count is a signed byte, so at most 127 records are allowed. A negative count
            // makes the array allocation throw, and the catch below handles it.
            unitTypes = new byte[count];
            unitLevels = new byte[count];
            unitFlags = new byte[count];
            unitSpeeds = new byte[count];
            unitRanges = new byte[count];
            unitCosts = new byte[count];

            unitHealth = new short[count];

            unitSkillData = new byte[count][];
            unitItemData = new byte[count][];

            for (int i = 0; i < count; i++)
            {
                unitTypes[i] = tableInputStream.readByte();
                unitLevels[i] = tableInputStream.readByte();
                unitFlags[i] = tableInputStream.readByte();
                unitSpeeds[i] = tableInputStream.readByte();
                unitRanges[i] = tableInputStream.readByte();
                unitCosts[i] = tableInputStream.readByte();

                unitHealth[i] = tableInputStream.readShort();

                byte codeLen;
                codeLen = tableInputStream.readByte();
                if (codeLen > 0)
                {
                    unitSkillData[i] = new byte[codeLen];
                    for (int j = 0; j < codeLen; j++)
                    {
                        unitSkillData[i][j] = tableInputStream.readByte();
                    }
                }
                else
                {
                    unitSkillData[i] = null;
                }
                codeLen = tableInputStream.readByte();
                if (codeLen > 0)
                {
                    unitItemData[i] = new byte[codeLen];
                    for (int j = 0; j < codeLen; j++)
                    {
                        unitItemData[i][j] = tableInputStream.readByte();
                    }
                }
                else
                {
                    unitItemData[i] = null;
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

    public static byte getRange()
    {
        return unitRanges[currentIndex];
    }

    public static byte[] getItemData()
    {
        return unitItemData[currentIndex];
    }

    public static short getHealth()
    {
        return unitHealth[currentIndex];
    }

    public static byte[] getSkillData()
    {
        return unitSkillData[currentIndex];
    }

    /**
     * Not bounds-checked. Advancing past the last record makes the getters throw.
     */
    public static void advance()
    {
        currentIndex++;
    }

    public static int getLevel()
    {
        return unitLevels[currentIndex];
    }

    public static int getTargetNpc()
    {
        return unitCosts[currentIndex];
    }

    public static final int getSpeed()
    {
        return unitSpeeds[currentIndex];
    }
}
