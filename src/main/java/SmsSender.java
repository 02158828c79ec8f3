import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    /**
     * Sends text to number as an SMS; every failure is swallowed, so callers cannot tell whether
     * it went.
     */
    public static void sendSms(String text, String number) {
        MessageConnection mc = null;
        try {
            String conn = "sms://" + number;
            mc = (MessageConnection) Connector.open(conn);
            TextMessage textMessage = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(text);
            mc.send(textMessage);
        } catch (Exception e) {
            // ignore SMS failure
        } finally {
            if (mc != null) {
                try {
                    mc.close();
                } catch (Exception e) { }
            }
        }
    }
}
