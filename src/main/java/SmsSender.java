import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message to a number on its own thread, so the caller's frame goes on. The
 * outcome lands in GameScreen.purchaseStep: 1 when the message went out, -1 when it did not.
 */
public final class SmsSender implements Runnable
{

    public String number;
    public String text;

    public SmsSender(final String number, final String text) {
        this.number = number;
        this.text = text;
        // The thread starts here, so constructing one is enough to send; the caller learns the
        // outcome only from GameScreen.purchaseStep.
        new Thread(this).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.number);
            final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            connection.send(message);
            // Set before closing, so a close that fails still leaves 1.
            GameScreen.purchaseStep = 1;
        } catch (Exception ex) {
            System.out.println("sendSms: " + ex);
            GameScreen.purchaseStep = -1;
        }
        // A separate try, so a failed close never changes the outcome already set above.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            System.out.println("closeSms: " + ex);
        }
    }
}
