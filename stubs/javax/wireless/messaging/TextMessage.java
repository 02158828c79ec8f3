// Stand-in for JSR-120's javax.wireless.messaging.TextMessage: a message whose payload is text.
package javax.wireless.messaging;

public interface TextMessage extends Message
{

    public String getPayloadText();

    public void setPayloadText(String text);
}
