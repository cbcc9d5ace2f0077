/*
 * Entry point of the application: the constructor publishes the running instance in instance,
 * startApp shows the one shared GameScreen each time the app starts or resumes, and pauseApp stops
 * music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class AgeQMIDlet extends MIDlet
{
    public static AgeQMIDlet instance;
    public static final GameScreen canvas = new GameScreen();

    public AgeQMIDlet() {
        instance = this;
    }
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        MusicPlayer.stopMusic();
    }

    public final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
    }
}
