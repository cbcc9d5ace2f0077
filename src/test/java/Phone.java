import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AgeQMIDlet in MicroEmulator as the phone does, then plays it: it presses keys, paints the
 * canvas into an off-screen image each frame (Headless paints nothing) and reads the game's state.
 * The game's classes live in the emulator's MIDlet class loader, so they are reached by name.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Canvas canvas;
    final Image screen;

    Phone() throws Exception {
        Headless.main(new String[] { "AgeQMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (Canvas) get("AgeQMIDlet", "canvas");
        screen = Image.createImage(240, 320);
    }

    /** A new game on the title screen, past the two splash screens. */
    static Phone atTitle() throws Exception {
        Phone phone = new Phone();
        phone.until("GameScreen", "state", 51, 120);
        return phone;
    }

    /** Chooses the title's item, then waits for its screen to open. */
    void open(int item, int screenState) throws Exception {
        for (int i = 0; i < item; i++) {
            key(RIGHT);
        }
        key(FIRE);
        until("GameScreen", "state", screenState, 40);
        frames(12);
    }

    void backToTitle() throws Exception {
        key(RIGHT_SOFT);
        until("GameScreen", "state", 51, 40);
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String type, String field) throws Exception {
        return type(type).getField(field).get(null);
    }

    int num(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    Object own(String field) throws Exception {
        return canvas.getClass().getField(field).get(canvas);
    }

    int state() throws Exception {
        return num("GameScreen", "state");
    }

    void frames(int count) throws Exception {
        Method paint = canvas.getClass().getMethod("paint", Graphics.class);
        for (int i = 0; i < count; i++) {
            Thread.sleep(80);
            paint.invoke(canvas, screen.getGraphics());
        }
    }

    /** Presses and releases a key, with a few frames after it. */
    void key(int code) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        frames(1);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        frames(2);
    }

    /** Plays frames until the field holds the value; fails after the given number of frames. */
    void until(String type, String field, int value, int maxFrames) throws Exception {
        for (int i = 0; num(type, field) != value; i++) {
            if (i == maxFrames) {
                throw new AssertionError(type + "." + field + " stayed " + get(type, field) + ", not " + value);
            }
            frames(1);
        }
    }

    /** The colour painted at a point of the screen, as 0xRRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
