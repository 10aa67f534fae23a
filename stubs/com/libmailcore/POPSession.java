// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import java.util.Properties;

public class POPSession extends MailSession {

    @Override
    String protocolBase() {
        return "pop3";
    }

    /** Deletes the INBOX messages with these (1-based) numbers; numbers past the end are ignored. */
    public POPOperation deleteMessagesOperation(final IndexSet numbers) {
        return new POPOperation(this) {
            @Override
            void run() throws Exception {
                Store store = session(new Properties()).getStore(protocol("pop3"));
                connect(store);
                try {
                    Folder f = store.getFolder("INBOX");
                    f.open(Folder.READ_WRITE);
                    int count = f.getMessageCount();
                    long last = numbers.range.last() < 0 ? count : Math.min(count, numbers.range.last());
                    for (long i = Math.max(1, numbers.range.location); i <= last; i++) {
                        f.getMessage((int) i).setFlag(Flags.Flag.DELETED, true);
                    }
                    f.close(true);
                } finally {
                    store.close();
                }
            }
        };
    }
}
