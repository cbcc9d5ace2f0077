package javax.wireless.messaging;

/**
 * Stand-in for the SMS API's text message (MicroEmulator has no javax.wireless.messaging); only
 * what SmsSender calls.
 */
public interface TextMessage extends Message
{
    void setPayloadText(String data);
}
