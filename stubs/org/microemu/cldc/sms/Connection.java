// Stand-in for an "sms:" connection (JSR-120), found by MicroEmulator's Connector as
// org.microemu.cldc.<scheme>.Connection. It is the billing stand-in: it takes the message,
// keeps the last address and text it took, sends nothing and never confirms a payment.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{

    public static String lastAddress;
    public static String lastText;
    private String address;

    public javax.microedition.io.Connection open(String name)
    {
        address = name;
        return this;
    }

    /**
     * Ignores type and always gives a TextMessage; JSR-120 gives a BinaryMessage for
     * BINARY_MESSAGE.
     */
    public Message newMessage(String type)
    {
        return new TextMessage() {

            private String text;

            public String getAddress()
            {
                return address;
            }

            public String getPayloadText()
            {
                return text;
            }

            public void setPayloadText(String payload)
            {
                text = payload;
            }
        };
    }

    public void send(Message message)
    {
        lastAddress = message.getAddress();
        lastText = ((TextMessage) message).getPayloadText();
    }

    public void close()
    {
    }
}
