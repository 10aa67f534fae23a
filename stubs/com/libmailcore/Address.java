// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.internet.InternetAddress;

public class Address {
    private String displayName;
    private String mailbox;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    InternetAddress toInternetAddress() throws java.io.UnsupportedEncodingException {
        return new InternetAddress(mailbox, displayName, "UTF-8");
    }
}
