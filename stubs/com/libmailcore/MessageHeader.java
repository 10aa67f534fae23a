// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import java.util.List;

/** Headers of a message being built (setters) or of a fetched one (extractedSubject). */
public class MessageHeader {
    List<Address> to;
    Address from;
    String subject;

    public void setTo(List<Address> to) {
        this.to = to;
    }

    public void setFrom(Address from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The decoded Subject; null when the message has none. */
    public String extractedSubject() {
        return subject;
    }
}
