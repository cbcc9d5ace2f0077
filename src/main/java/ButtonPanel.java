import javax.microedition.lcdui.Graphics;

/**
 * Draws the town's 14 npcs at fixed places, each with three facings laid out consecutively in the
 * animation list; hitFlags records which npcs were on screen at the last draw.
 */
public final class ButtonPanel extends Sprite
{

    public static byte[] frameBase;
    public static byte[] savedFrames;
    public static boolean[] savedLoop;
    public static boolean[] hitFlags;
    public static long[] savedTimes;
    public static byte[] variant;
    public static int blinkCounter = 0;
    public static final int[][] positions = { { 544, 112 }, { 352, 256 }, { 480, 256 }, { 208, 352 }, { 688, 400 }, { 224, 544 }, { 672, 592 }, { 208, 624 }, { 336, 688 }, { 528, 704 }, { 352, 400 }, { 512, 400 }, { 432, 496 }, { -16, -16 } };

    public ButtonPanel(final String path) {
        super(path);
        ButtonPanel.frameBase = new byte[14];
        ButtonPanel.savedFrames = new byte[14];
        ButtonPanel.savedLoop = new boolean[14];
        ButtonPanel.hitFlags = new boolean[14];
        ButtonPanel.savedTimes = new long[14];
        ButtonPanel.variant = new byte[14];
        for (int i = 0; i < 14; ++i) {
            ButtonPanel.savedLoop[i] = true;
        }
    }

    /**
     * Only npcs visible at the last draw can be hit; the first overlapping one wins.
     */
    public static final int npcAt(final int x, final int y) {
        for (int i = 0; i < 14; ++i) {
            if (ButtonPanel.hitFlags[i] && GameResources.rectsOverlap(x + 1, y - 1, 16, 16, ButtonPanel.positions[i][0], ButtonPanel.positions[i][1] - 16, 16, 16)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Type 0 maps to variant 1, type 1 to 2, anything else to 0.
     */
    public static void setNpcFacing(final int index, final int type) {
        switch (type) {
            case 0: {
                ButtonPanel.variant[index] = 1;
                break;
            }
            case 1: {
                ButtonPanel.variant[index] = 2;
                break;
            }
            default: {
                ButtonPanel.variant[index] = 0;
                break;
            }
        }
    }

    public final void draw(final Graphics graphics, final int viewX, final int viewY) {
        for (int i = 0; i < 14; ++i) {
            // Visibility is recomputed every draw against a 240 by 256 view; an npc 48 pixels
            // tall is tested, not just its 16-pixel base.
            if (ButtonPanel.hitFlags[i] = GameResources.rectsOverlap(ButtonPanel.positions[i][0], ButtonPanel.positions[i][1] - 48, 16, 48, viewX, viewY, 240, 256)) {
                // Npc 2 with variant 1 uses animation frameBase[2] plus 7.
                this.animIndex = (byte) (ButtonPanel.frameBase[i] + i * 3 + ButtonPanel.variant[i]);
                this.frameIndex = ButtonPanel.savedFrames[i];
                this.loop = ButtonPanel.savedLoop[i];
                this.lastTime = ButtonPanel.savedTimes[i];
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(GameResources.images[39], ButtonPanel.positions[i][0] - viewX - 3, ButtonPanel.positions[i][1] - viewY - 5, 0);
                super.draw(graphics, ButtonPanel.positions[i][0] - viewX, ButtonPanel.positions[i][1] - viewY);
                ButtonPanel.savedFrames[i] = this.frameIndex;
                ButtonPanel.savedTimes[i] = this.lastTime;
                if (i == GameScreen.taskCount && GameScreen.questReady()) {
                    graphics.setClip(0, 0, 240, 320);
                    // The marker bobs: raised one pixel for counter values 0 to 3, level for 4 and
                    // 5, a six-draw cycle.
                    graphics.drawImage(GameResources.images[34], ButtonPanel.positions[i][0] - viewX + 1, ButtonPanel.positions[i][1] - viewY - 48 - ((ButtonPanel.blinkCounter < 4) ? 1 : 0), 0);
                    if (++ButtonPanel.blinkCounter > 5) {
                        ButtonPanel.blinkCounter = 0;
                    }
                }
            }
        }
    }
}
