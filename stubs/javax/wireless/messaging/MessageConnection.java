// Stand-in for JSR-120's javax.wireless.messaging.MessageConnection: makes and sends text messages.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{

    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public void send(Message message) throws IOException;
}
