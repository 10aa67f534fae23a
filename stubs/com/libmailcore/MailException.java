// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.AuthenticationFailedException;

/** errorCode(): 5 = authentication refused, 1 = anything else (connection, protocol, missing message). */
public class MailException extends Exception {
    private final int code;

    MailException(Exception cause) {
        super(cause.getMessage(), cause);
        code = cause instanceof AuthenticationFailedException ? 5 : 1;
    }

    public int errorCode() {
        return code;
    }
}
