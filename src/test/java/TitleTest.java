/*
 * Each test starts a new emulated MIDlet and checks one job of the title: the two splashes, the
 * cursor, the help pages, the sound option, the records screen with no save, and the exit.
 * Phone.open moves the title cursor right that many times and waits for the chosen screen's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title screen's jobs, each from the start of the MIDlet. */
public class TitleTest
{
    @Test
    public void startShowsTwoSplashesThenTheTitleWhoseCursorWraps() throws Exception {
        Phone phone = new Phone();
        phone.frames(2);
        // State 50 covers both splashes, told apart by introStage going from 0 to 1.
        assertEquals(50, phone.state());
        assertEquals(0, phone.num("GameScreen", "introStage"));
        phone.until("GameScreen", "introStage", 1, 60);
        assertEquals(50, phone.state());
        phone.until("GameScreen", "state", 51, 60);
        phone.frames(1);
        Image face = (Image) phone.own("faceImage");
        int[] rgb = new int[1];
        face.getRGB(rgb, 0, 1, 120, 100, 1, 1);
        // The title's face image is expected at the same spot on screen, so the painted pixel at
        // (120, 100) must match the image's own.
        assertEquals(rgb[0] & 0xffffff, phone.pixel(120, 100));

        assertEquals(0, phone.own("titleCursor"));
        phone.key(Phone.LEFT);
        // LEFT from 0 wraps to 4, so the cursor runs over five items.
        assertEquals(4, phone.own("titleCursor"));
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.own("titleCursor"));
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.own("titleCursor"));
    }

    @Test
    public void helpPagesOnFireAndDownStartsOverAndGoesBack() throws Exception {
        Phone phone = Phone.atTitle();
        phone.open(2, 1);
        assertEquals(89, phone.num("RichText", "textIndex"));
        assertEquals(0, phone.num("RichText", "startChar"));

        int pages = 1;
        int last = 0;
        while (!(Boolean) phone.get("RichText", "pending")) {
            // FIRE and DOWN alternate and each must move startChar forward, so both keys turn the
            // page; the loop ends when pending is set on the last page.
            phone.key(pages % 2 == 1 ? Phone.FIRE : Phone.DOWN);
            assertTrue(phone.num("RichText", "startChar") > last);
            last = phone.num("RichText", "startChar");
            pages++;
            assertTrue(pages < 10);
        }
        assertTrue(pages >= 2);
        phone.key(Phone.FIRE);
        // FIRE on the last page starts the text over at character 0 and stays on screen 1.
        assertEquals(0, phone.num("RichText", "startChar"));
        assertEquals(1, phone.state());

        phone.backToTitle();
    }

    @Test
    public void optionsSwitchTheSoundOnAndOff() throws Exception {
        Phone phone = Phone.atTitle();
        phone.open(3, 2);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "soundOn"));
        // The red marker sits under the chosen setting: left at (80, 87) for sound on, right at
        // (156, 87) for off.
        assertEquals(0xff0000, phone.pixel(80, 87));
        assertNotEquals(0xff0000, phone.pixel(156, 87));

        phone.key(Phone.RIGHT);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "soundOn"));
        assertNotEquals(0xff0000, phone.pixel(80, 87));
        assertEquals(0xff0000, phone.pixel(156, 87));
        phone.key(Phone.LEFT);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "soundOn"));

        phone.backToTitle();
        // Going back to the title keeps the setting.
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "soundOn"));
    }

    @Test
    public void recordsSayThereIsNoRecordWithoutASave() throws Exception {
        Phone phone = Phone.atTitle();
        phone.open(1, 0);
        assertEquals("\u65e0\u8bb0\u5f55", phone.get("GameScreen", "recordText"));
        assertEquals(88, phone.num("RichText", "textIndex"));
        phone.key(Phone.FIRE);
        phone.frames(12);
        assertEquals(0, phone.state());

        phone.backToTitle();
    }

    @Test
    public void exitClosesAndEndsTheMidlet() throws Exception {
        Phone phone = Phone.atTitle();
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        // LEFT wraps the cursor to 4, the exit; state 52 runs until the emulator's current MIDlet
        // changes, within 40 frames.
        assertEquals(52, phone.state());
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) {
            assertTrue("the MIDlet did not end", i < 40);
            phone.frames(1);
        }
        assertNotNull(phone.get("Transition", "finished"));
        assertFalse(phone.midlet == MIDletBridge.getCurrentMIDlet());
    }
}
