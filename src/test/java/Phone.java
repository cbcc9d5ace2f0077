import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts AgeQMIDlet in MicroEmulator's headless mode on a 240x320 device, as the phone does, then
 * plays it: it presses keys, reads the screen the emulator paints and reads the game's state. The
 * game's classes live in the emulator's MIDlet class loader, so they are reached by name.
 */
final class Phone
{
    /**
     * Raw codes handed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Canvas canvas;

    Phone() throws Exception {
        // Starts the MIDlet; the fields below read the MIDlet it started.
        Headless.main(new String[] { "--resizableDevice", "240", "320", "AgeQMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // A public static field of AgeQMIDlet, read through the MIDlet's class loader.
        canvas = (Canvas) get("AgeQMIDlet", "canvas");
    }

    /** A new game on the title screen, past the two splash screens. */
    static Phone atTitle() throws Exception {
        Phone phone = new Phone();
        phone.until("GameScreen", "state", 51, 120);
        return phone;
    }

    /** Starts a new game from the title and closes its opening dialog. */
    static Phone inTown() throws Exception {
        Phone phone = atTitle();
        phone.key(FIRE);
        phone.until("GameScreen", "state", 41, 40);
        phone.frames(12);
        phone.closeTalk();
        return phone;
    }

    /** Presses fire until the open dialog has closed. */
    void closeTalk() throws Exception {
        // Gives up after ten presses.
        for (int i = 0; Boolean.TRUE.equals(get("GameScreen", "menuOpen")); i++) {
            if (i == 10) {
                throw new AssertionError("the dialog did not close");
            }
            key(FIRE);
        }
    }

    /** Chooses the title's item, then waits for its screen to open. */
    void open(int item, int screenState) throws Exception {
        // The title cursor starts at item 0, and each RIGHT moves it one item on.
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

    /** Opens the in-game menu and chooses its item (0 quit, 1 task, 2 status, 3 items, 4 save). */
    void menu(int item) throws Exception {
        key(RIGHT_SOFT);
        until("GameScreen", "state", 43, 40);
        // Moves one step at a time toward the item, and never ends if menuIndex cannot reach it.
        while (num("GameScreen", "menuIndex") != item) {
            key(num("GameScreen", "menuIndex") < item ? LEFT : RIGHT);
        }
        key(FIRE);
    }

    /** Holds a direction until the player has gone that many tiles or stops; returns the tiles gone. */
    int walk(int code, int tiles) throws Exception {
        int x = x(), y = y(), still = 0, last = 0;
        // Canvas.keyPressed is protected, so getMethod finds it only as a public method of the
        // game's canvas.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        // Tiles are 16 pixels. Sixty polls of 5 ms with no movement count as blocked.
        while (Math.abs(x() - x) + Math.abs(y() - y) < tiles * 16 && still < 60) {
            Thread.sleep(5);
            int gone = Math.abs(x() - x) + Math.abs(y() - y);
            still = gone == last ? still + 1 : 0;
            last = gone;
        }
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        frames(2);
        // The distance in pixels, rounded down to tiles: 70 pixels gives 4.
        return (Math.abs(x() - x) + Math.abs(y() - y)) / 16;
    }

    /** Waits for the map the player has gone to, past its transition. */
    void arrive(int mapId) throws Exception {
        until("GameScreen", "mapId", mapId, 40);
        until("GameScreen", "state", 41, 40);
        frames(12);
    }

    /** Walks from the town's start up through its north exit to field 1, where no battle comes. */
    static Phone onField() throws Exception {
        Phone phone = inTown();
        phone.set("GameScreen", "encounterCountdown", 1000000);
        phone.walk(UP, 20);
        phone.arrive(1);
        return phone;
    }

    /** A battle on field 1, at the player's first turn. */
    static Phone inBattle() throws Exception {
        Phone phone = onField();
        phone.set("GameScreen", "encounterCountdown", 80);
        phone.walk(UP, 1);
        phone.until("GameScreen", "state", 8, 60);
        phone.turn();
        return phone;
    }

    /** Plays frames until the player's gauge is full. */
    void turn() throws Exception {
        for (int i = 0; Boolean.TRUE.equals(get("PlayerState", "invincible")); i++) {
            if (i == 300) {
                throw new AssertionError("the player's turn did not come");
            }
            frames(1);
        }
    }

    Object call(String type, String method, Object... args) throws Exception {
        // Matches by name and argument count only, and calls the first static method found.
        for (Method m : type(type).getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + method);
    }

    /** The player's feet on the map. */
    int x() throws Exception {
        return num("TileMap", "scrollX") + num("PlayerState", "posX");
    }

    int y() throws Exception {
        return num("TileMap", "scrollY") + num("PlayerState", "posY");
    }

    void set(String type, String field, Object value) throws Exception {
        type(type).getField(field).set(null, value);
    }

    Class<?> type(String name) throws Exception {
        // Uses the MIDlet's loader rather than the test's, so these are the static fields the
        // running game uses.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String type, String field) throws Exception {
        return type(type).getField(field).get(null);
    }

    /** A number, or a flag as 1 or 0. */
    int num(String type, String field) throws Exception {
        Object value = get(type, field);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return ((Number) value).intValue();
    }

    /**
     * An instance field of the game's canvas, not a static one.
     */
    Object own(String field) throws Exception {
        return canvas.getClass().getField(field).get(canvas);
    }

    int state() throws Exception {
        return num("GameScreen", "state");
    }

    /** Waits while the game plays that many of its 80 ms frames. */
    void frames(int count) throws Exception {
        // A wall-clock sleep: counts match only while the game's own thread keeps its 80 ms pace.
        Thread.sleep(80L * count);
    }

    /** Presses a key for two frames (the game polls some keys once a frame), then a few frames more. */
    void key(int code) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        frames(2);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        frames(2);
    }

    /** Plays frames until the field holds the value; fails after the given number of frames. */
    void until(String type, String field, int value, int maxFrames) throws Exception {
        // Checked before each frame, so a value already held returns at once.
        for (int i = 0; num(type, field) != value; i++) {
            if (i == maxFrames) {
                throw new AssertionError(type + "." + field + " stayed " + get(type, field) + ", not " + value);
            }
            frames(1);
        }
    }

    /** The colour the emulator last painted at a point of the screen, as 0xRRGGBB. */
    int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xffffff;
    }
}
