// Stand-in for the phone's SMS service. MicroEmulator's Connector opens this class for sms://
// URLs; the one in microemu-jsr-120 sends nothing. This one "sends" a text message by writing the
// number and the text to stdout and appending them to an outbox file (system property
// sms.outbox, default sms-outbox.txt). A number that is not a phone number is refused.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection
{
    public javax.microedition.io.Connection open (String name) throws IOException
    {
        return new Connection();
    }

    public Message newMessage (String type)
    {
        return this.newMessage(type, null);
    }

    public Message newMessage (String type, final String address)
    {
        // Binary messages, valid under JSR 120, are refused here.
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException(type);

        return new TextMessage()
        {
            private String to = address;
            private String text;

            public String getAddress ()
            {
                return this.to;
            }

            public void setAddress (String a)
            {
                this.to = a;
            }

            public Date getTimestamp ()
            {
                return null;
            }

            public String getPayloadText ()
            {
                return this.text;
            }

            public void setPayloadText (String t)
            {
                this.text = t;
            }
        };
    }

    public int numberOfSegments (Message m)
    {
        return 1;
    }

    public Message receive () throws IOException
    {
        // Under JSR 120, receive blocks until a message arrives; here it fails at once.
        throw new IOException("no incoming messages");
    }

    public void send (Message m) throws IOException
    {
        String number = m.getAddress().substring("sms://".length());
        if (!number.matches("\\+?[0-9]{3,15}"))
            throw new IOException("not a phone number: " + number);

        String line = number + "\t" + ((TextMessage)m).getPayloadText();
        System.out.println("SMS to " + line);
        try (FileWriter out = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true))
        {
            out.write(line + "\n");
        }
    }

    public void setMessageListener (MessageListener l)
    {
    }

    public void close ()
    {
    }
}
