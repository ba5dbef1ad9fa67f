/*
 * Stand-in for the phone network's SMS service: MicroEmulator's Connector opens "sms://NUMBER"
 * through this class, which must come before the microemu-jsr-120 jar on the class path. Sending
 * a text message prints one line with the number and the text on the program's output.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * Type is ignored, so the result is always a TextMessage; MessageConnection rejects unknown
     * types.
     */
    public Message newMessage(String type, String to) {
        final String[] fields = {to, null};
        return new TextMessage() {
            public String getAddress() {
                return fields[0];
            }

            public void setAddress(String a) {
                fields[0] = a;
            }

            public Date getTimestamp() {
                return null;
            }

            public String getPayloadText() {
                return fields[1];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }
        };
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() {
        throw new UnsupportedOperationException("receive");
    }

    public void send(Message m) {
        String number = m.getAddress().substring("sms://".length());
        System.out.println("SMS to " + number + ": " + ((TextMessage) m).getPayloadText());
    }

    /**
     * Listener is dropped, unlike MessageConnection, which notifies it of incoming messages.
     */
    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }
}
