package javax.wireless.messaging;

/**
 * Stand-in for the SMS API's message type (MicroEmulator has no javax.wireless.messaging); only
 * what SmsSender calls.
 */
public interface Message
{
}
