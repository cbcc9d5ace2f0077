/*
 * Draws a stripe wipe over the 240 by 320 screen in one colour: rows of horizontal bars for style
 * 1, or columns of vertical bars for style 0. Each bar is centred in its 16-pixel cell and extends
 * offset pixels to each side. runTransition, called once per frame, draws and then steps offset.
 * It raises finished when the bars have closed and again when they have opened, and reset returns
 * to the closing phase.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition
{

    public static int transitionType = 1;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int centerX = Transition.tileWidth / 2;
    public static int centerY = Transition.tileHeight / 2;
    public static int offset = 0;
    /**
     * With 16-pixel cells, that gives 15 columns and 20 rows.
     */
    public static int tilesX = 240 / Transition.tileWidth;
    public static int tilesY = 320 / Transition.tileHeight;
    public static int phase = 0;
    public static int color = 0;
    public static boolean finished = false;
    public static int style = 1;

    public static final boolean isFinished() {
        return Transition.finished;
    }

    public static final void setFinished(final boolean finished) {
        Transition.finished = finished;
    }

    public static final void reset() {
        Transition.finished = false;
        Transition.offset = 0;
        Transition.phase = 0;
    }

    public static final void runTransition(final Graphics graphics) {
        switch (Transition.transitionType) {
            case 1: {
                drawTransition(graphics);
                // phase 0 closes the stripes, phase 1 opens them again
                switch (Transition.phase) {
                    case 0: {
                        // Closing draws offsets 0 to 9 and finishes on the tenth call; from offset
                        // 8 on, each bar is 16 pixels thick and covers its whole cell.
                        if (++Transition.offset > Transition.centerX + 1) {
                            Transition.finished = true;
                            Transition.phase = 1;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Opening draws offsets 10 down to -1 over twelve calls; fillRect draws
                        // nothing once offset is 0 or below.
                        if (--Transition.offset < -1) {
                            Transition.finished = true;
                            Transition.phase = 0;
                            return;
                        }
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static void drawTransition(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(Transition.color);
        switch (Transition.style) {
            case 1: {
                for (int i = 0; i < Transition.tilesY; ++i) {
                    graphics.fillRect(0, Transition.centerY + i * Transition.tileHeight - Transition.offset, 240, Transition.offset * 2);
                }
                break;
            }
            case 0: {
                for (int j = 0; j < Transition.tilesX; ++j) {
                    graphics.fillRect(Transition.centerX + j * Transition.tileWidth - Transition.offset, 0, Transition.offset * 2, 320);
                }
                break;
            }
        }
    }
}
