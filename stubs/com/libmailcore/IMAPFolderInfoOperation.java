// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

public abstract class IMAPFolderInfoOperation extends Operation {
    IMAPFolderInfo info;

    IMAPFolderInfoOperation(MailSession session) {
        super(session);
    }

    /** Valid once succeeded() was called. */
    public IMAPFolderInfo info() {
        return info;
    }
}
