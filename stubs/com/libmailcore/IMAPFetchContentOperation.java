// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

public abstract class IMAPFetchContentOperation extends Operation {
    byte[] data;

    IMAPFetchContentOperation(MailSession session) {
        super(session);
    }

    /** The whole message (RFC 822 bytes); valid once succeeded() was called. */
    public byte[] data() {
        return data;
    }
}
