/*
 * readTable fills the arrays from the resource named in the constructor. advance then moves the
 * shared currentIndex, and every getter reads at that index. A getter therefore needs a loaded
 * table and an index below the record count.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Task records read once into static parallel arrays. The getters read the row at currentIndex.
 */
public final class RecordTable
{

    public static byte[]   taskTypes;
    public static byte[]   speakerNpcs;
    public static byte[]   taskFlags;
    public static byte[]   taskTexts;
    public static byte[]   requiredLevels;
    public static byte[]   targetNpcs;
    public static short[]  rewardGold;
    public static byte[][] requiredItems;
    public static byte[][] rewardItems;

    /**
     * A byte, so advancing past 127 wraps to a negative index.
     */
    public static byte     currentIndex              = 0;

    public RecordTable(String taskPath)
    {
        loadTable(taskPath);
    }

    private static void loadTable(String taskPath)
    {
        // A missing resource yields null, which readTable reports before returning with the arrays
        // unset.
        InputStream inputStream = "a".getClass().getResourceAsStream(taskPath);
        readTable(inputStream);
    }

    /**
     * File layout: a count byte, then for each record six bytes, a short for the gold reward, and two
     * length-prefixed byte lists. A length of 0 or less stores null.
     */
    private static void readTable(InputStream inputStream)
    {
        DataInputStream tableInputStream = null;
        if (inputStream == null)
        {
            System.out.print("task is err");
            return;
        }

        byte count;
        try
        {
            tableInputStream = new DataInputStream(inputStream);
            // The count is a signed byte, so a file holds at most 127 records. A negative count
            // makes the array allocation throw, which the catch prints.
            count = tableInputStream.readByte();
            taskTypes = new byte[count];
            speakerNpcs = new byte[count];
            taskFlags = new byte[count];
            taskTexts = new byte[count];
            requiredLevels = new byte[count];
            targetNpcs = new byte[count];

            rewardGold = new short[count];

            requiredItems = new byte[count][];
            rewardItems = new byte[count][];

            for (int i = 0; i < count; i++)
            {
                taskTypes[i] = tableInputStream.readByte();
                speakerNpcs[i] = tableInputStream.readByte();
                taskFlags[i] = tableInputStream.readByte();
                taskTexts[i] = tableInputStream.readByte();
                requiredLevels[i] = tableInputStream.readByte();
                targetNpcs[i] = tableInputStream.readByte();

                rewardGold[i] = tableInputStream.readShort();

                byte codeLen;
                codeLen = tableInputStream.readByte();
                // Callers of getRequiredItems and getRewardItems must handle the null stored for
                // an empty list.
                if (codeLen > 0)
                {
                    requiredItems[i] = new byte[codeLen];
                    for (int j = 0; j < codeLen; j++)
                    {
                        requiredItems[i][j] = tableInputStream.readByte();
                    }
                }
                else
                {
                    requiredItems[i] = null;
                }
                codeLen = tableInputStream.readByte();
                if (codeLen > 0)
                {
                    rewardItems[i] = new byte[codeLen];
                    for (int j = 0; j < codeLen; j++)
                    {
                        rewardItems[i][j] = tableInputStream.readByte();
                    }
                }
                else
                {
                    rewardItems[i] = null;
                }
            }
            System.gc();
            // The stream is closed only on success. After an exception, the arrays keep whatever
            // was read so far.
            inputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static byte getRequiredLevel()
    {
        return requiredLevels[currentIndex];
    }

    public static byte[] getRewardItems()
    {
        return rewardItems[currentIndex];
    }

    public static short getRewardGold()
    {
        return rewardGold[currentIndex];
    }

    public static byte[] getRequiredItems()
    {
        return requiredItems[currentIndex];
    }

    /**
     * No bound check is made; the caller must stop before the record count.
     */
    public static void advance()
    {
        currentIndex++;
    }

    public static int getSpeakerNpc()
    {
        return speakerNpcs[currentIndex];
    }

    public static int getTargetNpc()
    {
        return targetNpcs[currentIndex];
    }

    public static final int getTaskText()
    {
        return taskTexts[currentIndex];
    }
}
