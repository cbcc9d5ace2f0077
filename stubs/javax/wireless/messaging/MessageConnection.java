package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the SMS API's connection (MicroEmulator has no javax.wireless.messaging); only
 * what SmsSender calls. Nothing implements it here, so the host's Connector has no sms protocol
 * to open and every send fails.
 */
public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
