// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class SMTPSession extends MailSession {
    private int authType;

    @Override
    String protocolBase() {
        return "smtp";
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    /** Sends the built message to all its To/Cc/Bcc recipients; logs in only when a password is set. */
    public SMTPOperation sendMessageOperation(final byte[] data) {
        return new SMTPOperation(this) {
            @Override
            void run() throws Exception {
                String p = protocol("smtp");
                Properties props = new Properties();
                if (password != null) {
                    props.put("mail." + p + ".auth", "true");
                    if ((authType & AuthType.AuthTypeSASLLogin) != 0) {
                        props.put("mail." + p + ".auth.mechanisms", "LOGIN");
                    }
                }
                Session s = session(props);
                MimeMessage msg = new MimeMessage(s, new ByteArrayInputStream(data));
                Transport t = s.getTransport(p);
                connect(t);
                try {
                    t.sendMessage(msg, msg.getAllRecipients());
                } finally {
                    t.close();
                }
            }
        };
    }
}
