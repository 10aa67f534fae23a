// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

public class IMAPMessage {
    private final long uid;
    private final long sequenceNumber;
    private final MessageHeader header = new MessageHeader();

    IMAPMessage(long uid, long sequenceNumber, String subject) {
        this.uid = uid;
        this.sequenceNumber = sequenceNumber;
        header.subject = subject;
    }

    public long uid() {
        return uid;
    }

    public long sequenceNumber() {
        return sequenceNumber;
    }

    public MessageHeader header() {
        return header;
    }
}
