// Stand-in for JSR-120's javax.wireless.messaging.Message: a message with its address.
package javax.wireless.messaging;

public interface Message
{

    public String getAddress();
}
