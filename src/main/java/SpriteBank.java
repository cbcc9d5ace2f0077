/*
 * Draws many independent copies of one loaded animation set. Each of the first 32 slots plays the
 * animation of the same number and keeps its own frame, time, loop and finished state in static
 * arrays, which are swapped into the inherited Sprite fields around each draw. Slot numbers from
 * 32 on pick one of the model sprites loaded by loadModels and draw it several times, at the
 * offsets and start delays chosen by setLayout. The constructor must run before the slot methods,
 * and loadModels and setLayout must run before drawing a slot of 32 or more.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteBank extends Sprite
{

    public static byte[] tickFrames;
    public static boolean[] loopFlags;
    public static long[] startTimes;
    public static boolean[] doneFlags;
    public static byte[] slotStates;
    public static byte[] slotFrames;
    public static boolean[] slotLoops;
    public static long[] slotTimes;
    public static boolean[] slotDone;
    public static int[] slotDelay;
    public static int[] slotOffsetX;
    public static int[] slotOffsetY;
    public static int modelCount = 5;
    public static Sprite[] models = null;

    public static void loadModels() {
        models = new Sprite[modelCount];
        // Model files are numbered from 1, so models[0] comes from /m1.dat and models[4] from
        // /m5.dat.
        for (int i = 1; i <= SpriteBank.modelCount; ++i) {
            SpriteBank.models[i - 1] = new Sprite("/m" + i + ".dat");
        }
    }

    public static void unloadModels() {

        models = null;

        System.gc();
    }

    public static void setLayout(final int layout) {
        switch (layout) {
            case 0:
            case 1:
            case 2:
            case 3: {
                // Layouts 0 to 3 share five copies that start four draws apart. Layout 4 has one
                // copy at the anchor with no delay, and any other layout keeps the current arrays.
                allocSlots(5);
                SpriteBank.slotDelay[0] = 0;
                SpriteBank.slotDelay[1] = 4;
                SpriteBank.slotDelay[2] = 8;
                SpriteBank.slotDelay[3] = 12;
                SpriteBank.slotDelay[4] = 16;
                SpriteBank.slotOffsetX[0] = 0;
                SpriteBank.slotOffsetY[0] = -9;
                SpriteBank.slotOffsetX[1] = 8;
                SpriteBank.slotOffsetY[1] = -10;
                SpriteBank.slotOffsetX[2] = -12;
                SpriteBank.slotOffsetY[2] = 6;
                SpriteBank.slotOffsetX[3] = 6;
                SpriteBank.slotOffsetY[3] = 6;
                SpriteBank.slotOffsetX[4] = 22;
                SpriteBank.slotOffsetY[4] = 6;
                break;
            }
            case 4: {
                allocSlots(1);
                break;
            }
        }
    }

    private static void allocSlots(final int count) {
        // All copy arrays are replaced together, so every copy restarts on animation 0, frame 0,
        // not looping and not done.
        SpriteBank.slotStates = null;
        SpriteBank.slotFrames = null;
        SpriteBank.slotLoops = null;
        SpriteBank.slotDone = null;
        SpriteBank.slotTimes = null;
        SpriteBank.slotDelay = null;
        SpriteBank.slotOffsetX = null;
        SpriteBank.slotOffsetY = null;
        SpriteBank.slotStates = new byte[count];
        SpriteBank.slotFrames = new byte[count];
        SpriteBank.slotLoops = new boolean[count];
        SpriteBank.slotDone = new boolean[count];
        SpriteBank.slotTimes = new long[count];
        SpriteBank.slotDelay = new int[count];
        SpriteBank.slotOffsetX = new int[count];
        SpriteBank.slotOffsetY = new int[count];
        System.gc();
    }

    public SpriteBank(final String path) {
        super(path);
        SpriteBank.tickFrames = new byte[32];
        SpriteBank.loopFlags = new boolean[32];
        SpriteBank.startTimes = new long[32];
        SpriteBank.doneFlags = new boolean[32];
        for (int i = 0; i < 32; ++i) {
            // Slots loop until setLoop turns looping off for them.
            SpriteBank.loopFlags[i] = true;
        }
    }

    public final void drawSlot(final Graphics graphics, final int x, final int y, final int slot) {
        if (slot < 32) {
            this.animIndex = (byte) slot;
            // The loop flag is not written back because draw never changes it.
            this.frameIndex = SpriteBank.tickFrames[slot];
            this.loop = SpriteBank.loopFlags[slot];
            this.lastTime = SpriteBank.startTimes[slot];
            this.ended = SpriteBank.doneFlags[slot];
            super.draw(graphics, x, y);
            SpriteBank.tickFrames[slot] = this.frameIndex;
            SpriteBank.startTimes[slot] = this.lastTime;
            SpriteBank.doneFlags[slot] = this.ended;
        } else {
            // slots from 32 on draw the shared models with staggered start delays
            final int modelIndex = slot - 32;
            if (SpriteBank.models[modelIndex] != null) {
                for (int i = 0; i < SpriteBank.slotStates.length; ++i) {
                    // A copy waits while its delay is positive, losing one per call; in layouts 0
                    // to 3 the copy with delay 16 first draws on the seventeenth call. Finished
                    // copies are skipped, so a non-looping copy disappears after its last frame.
                    if (SpriteBank.slotDelay[i] <= 0 && !SpriteBank.slotDone[i]) {
                        SpriteBank.models[modelIndex].animIndex = SpriteBank.slotStates[i];
                        SpriteBank.models[modelIndex].frameIndex = SpriteBank.slotFrames[i];
                        SpriteBank.models[modelIndex].loop = SpriteBank.slotLoops[i];
                        SpriteBank.models[modelIndex].lastTime = SpriteBank.slotTimes[i];
                        SpriteBank.models[modelIndex].ended = SpriteBank.slotDone[i];
                        SpriteBank.models[modelIndex].draw(graphics, x + SpriteBank.slotOffsetX[i], y + SpriteBank.slotOffsetY[i]);
                        SpriteBank.slotFrames[i] = SpriteBank.models[modelIndex].frameIndex;
                        SpriteBank.slotTimes[i] = SpriteBank.models[modelIndex].lastTime;
                        SpriteBank.slotDone[i] = SpriteBank.models[modelIndex].ended;
                    } else {
                        --SpriteBank.slotDelay[i];
                    }
                }
            }
        }
    }

    /**
     * Needs setLayout first; returns true once every copy has played to its end.
     */
    public static boolean allSlotsDone() {
        for (int i = 0; i < SpriteBank.slotStates.length; ++i) {
            if (!SpriteBank.slotDone[i]) {
                return false;
            }
        }
        return true;
    }

    public static void setLoop(final int slot, final boolean value) {
        SpriteBank.loopFlags[slot] = value;
    }

    public static boolean isFinished(final int slot) {
        // Becomes true when a slot with looping off reaches its last frame; startSlot clears it.
        return SpriteBank.doneFlags[slot];
    }

    public static void startSlot(final int slot) {
        // Restarts the slot's animation from frame 0 at the current time; its loop flag stays as
        // it was set.
        SpriteBank.doneFlags[slot] = false;
        SpriteBank.tickFrames[slot] = 0;
        SpriteBank.startTimes[slot] = System.currentTimeMillis();
    }
}
