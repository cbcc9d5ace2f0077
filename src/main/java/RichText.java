/*
 * Loads a table of text entries, each with an optional list of highlight colours, and draws the
 * selected entry inside a clip rectangle. Text wraps by character width and is split into pages of
 * whole lines. Page position is kept in two sets of statics: startChar, savedColorIdx, curColor
 * and colorOn say where the current page begins, and layoutText writes resumeChar, savedColorPos,
 * savedColor and savedColorOn when a page fills. A caller picks an entry with selectText, calls
 * drawText every frame and calls commitState to move to the next page; resetPage and advance
 * restart from the first character.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class RichText
{

    public static String[] lines;
    public static int[][] colorTable;
    /**
     * White, 0xFFFFFF, used for normal text and restored whenever a highlight closes.
     */
    public static int defaultColor = 16777215;
    public static int textIndex = 0;
    public static final int lineHeight = GameResources.defaultFont.getHeight();
    public static int clipX = 5;
    public static int clipY = 0;
    public static int clipRight = 240;
    /**
     * Two lines per page by default, because a third line would start at 2 * lineHeight, which
     * reaches clipBottom.
     */
    public static int clipBottom = RichText.lineHeight * 2;
    public static boolean colorOn = false;
    public static boolean savedColorOn = false;
    public static int savedColorIdx = 0;
    public static int savedColorPos = 0;
    public static int startChar = 0;
    public static int resumeChar = 0;
    public static boolean pending = false;
    public static int curColor = RichText.defaultColor;
    public static int savedColor = RichText.defaultColor;
    public static boolean autoPage = true;
    public static int pauseCount = 0;
    public static boolean paged = false;
    public static int pageNum = 0;

    public static final void drawText(final Graphics graphics) {
        if (RichText.lines == null) {
            return;
        }
        graphics.setClip(RichText.clipX, RichText.clipY, RichText.clipRight - RichText.clipX, RichText.clipBottom - RichText.clipY);
        RichText.pending = layoutText(graphics);
    }

    public static final void selectText(final int index) {
        if (index < 0) {
            return;
        }
        // An index outside 0 to lines.length - 1 leaves the selection and the page state as they
        // were.
        if (index >= RichText.lines.length) {
            return;
        }
        RichText.textIndex = index;
        resetPage();
    }

    public static final void setClip(final int clipX, final int clipY, final int width, final int height) {
        RichText.clipX = clipX;
        RichText.clipY = clipY;
        // Stores the right and bottom edges rather than the size, because layoutText breaks lines
        // and pages against these edges.
        RichText.clipRight = clipX + width;
        RichText.clipBottom = clipY + height;
    }

    /**
     * After a finished page, moves the start to where that page stopped so the next draw shows the
     * next page; returns true once the text has reached its end.
     */
    public static final boolean commitState() {
        if (!RichText.pending) {
            RichText.startChar = RichText.resumeChar;
            RichText.savedColorIdx = RichText.savedColorPos;
            RichText.curColor = RichText.savedColor;
            RichText.colorOn = RichText.savedColorOn;
            return false;
        }
        return true;
    }

    // '#' toggles the highlight colour, '$' forces a line break
    private static boolean layoutText(final Graphics graphics) {
        final int clipX = RichText.clipX;
        int y = RichText.clipY;
        int savedColorIdx = RichText.savedColorIdx;
        int curColor = RichText.curColor;
        boolean colorOn = RichText.colorOn;
        graphics.setColor(curColor);
        // Working on local copies lets the same page be redrawn from the same start every frame;
        // the start statics change only through commitState or resetPage.
        int i = RichText.startChar;
        int x = clipX;
        while (i < RichText.lines[RichText.textIndex].length()) {
            final char ch;
            if ((ch = RichText.lines[RichText.textIndex].charAt(i)) == '#') {
                // An opening '#' takes the next colour from this entry's row, so the n-th
                // highlight uses colour n - 1. Entries loaded without colours have a null row and
                // must not open a highlight.
                if (!(colorOn = !colorOn)) {
                    curColor = RichText.defaultColor;
                } else {
                    curColor = RichText.colorTable[RichText.textIndex][savedColorIdx++];
                }
                graphics.setColor(curColor);
            } else if (ch == '$') {
                x = clipX;
                if ((y += RichText.lineHeight) >= RichText.clipBottom) {
                    RichText.savedColorPos = savedColorIdx;
                    RichText.resumeChar = i;
                    RichText.savedColor = curColor;
                    RichText.savedColorOn = colorOn;
                    RichText.paged = true;
                    ++RichText.pageNum;
                    return false;
                }
            } else {
                final int charWidth = GameResources.defaultFont.charWidth(ch);
                // Wrapping is decided before drawing. With clipRight 240 and x at 230, a 10-pixel
                // character moves to the next line, because 240 reaches the edge.
                if (x + charWidth >= RichText.clipRight) {
                    if ((y += RichText.lineHeight) >= RichText.clipBottom) {
                        RichText.savedColorPos = savedColorIdx;
                        // The character that did not fit is not drawn; the next page starts with
                        // it.
                        RichText.resumeChar = i;
                        RichText.savedColor = curColor;
                        RichText.savedColorOn = colorOn;
                        RichText.paged = true;
                        ++RichText.pageNum;
                        return false;
                    }
                    x = clipX;
                }
                graphics.drawChar(ch, x, y, 0);
                x += charWidth;
                // pauseCount grows by one per draw, so the text appears one character per frame
                // until advance shows it whole.
                if (RichText.autoPage && i >= RichText.pauseCount) {
                    ++RichText.pauseCount;
                    RichText.paged = false;
                    return false;
                }
            }
            ++i;
        }
        // Reaching the end returns true, which drawText stores in pending, so commitState reports
        // the text as done.
        RichText.pending = false;
        return true;
    }

    public static final void resetPage() {
        // Returns to the first character, the first colour and normal text, and turns the typing
        // effect back on with nothing revealed yet.
        RichText.startChar = (RichText.resumeChar = 0);
        RichText.savedColorIdx = (RichText.savedColorPos = 0);
        RichText.colorOn = false;
        RichText.curColor = RichText.defaultColor;
        RichText.pageNum = 0;
        RichText.autoPage = true;
        RichText.paged = false;
        RichText.pauseCount = 0;
    }

    public static void advance() {
        resetPage();
        // With autoPage off, the next draw lays out the whole first page at once.
        RichText.autoPage = false;
    }

    public RichText(final String path) {
        loadText(path);
    }

    private static void loadText(final String path) {
        readText("a".getClass().getResourceAsStream(path));
    }

    private static void readText(final InputStream inputStream) {
        if (inputStream == null) {
            System.out.print("chat is err");
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final StringBuffer sb = new StringBuffer();
            // The layout is a short entry count, then for each entry a short length, that many
            // 16-bit chars, a colour count byte and that many ints.
            RichText.lines = new String[dataInputStream.readShort()];
            RichText.colorTable = new int[RichText.lines.length][];

            for (int i = 0; i < RichText.lines.length; ++i) {
                sb.delete(0, sb.length());
                for (int j = dataInputStream.readShort(), k = 0; k < j; ++k) {
                    sb.append((char) dataInputStream.readShort());
                }
                RichText.lines[i] = sb.toString();
                byte colorCount;
                // A count of zero or less leaves this entry's colour row null.
                if ((colorCount = dataInputStream.readByte()) > 0) {
                    RichText.colorTable[i] = new int[colorCount];
                    for (int l = 0; l < RichText.colorTable[i].length; ++l) {
                        RichText.colorTable[i][l] = dataInputStream.readInt();
                    }

                }
            }

            System.gc();

            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
