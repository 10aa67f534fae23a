// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import java.util.List;

public abstract class IMAPFetchMessagesOperation extends Operation {
    List<IMAPMessage> messages;

    IMAPFetchMessagesOperation(MailSession session) {
        super(session);
    }

    /** Valid once succeeded() was called. */
    public List<IMAPMessage> messages() {
        return messages;
    }
}
