// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

public abstract class SMTPOperation extends Operation {
    SMTPOperation(MailSession session) {
        super(session);
    }
}
