// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Each operation opens its own connection and closes it when done. */
public class IMAPSession extends MailSession {

    @Override
    String protocolBase() {
        return "imap";
    }

    /**
     * Unlike the library, whose session keeps its connections and reuses them across operations,
     * this stub logs in afresh for each operation and closes the store afterwards.
     */
    private Store open() throws Exception {
        Store store = session(new Properties()).getStore(protocol("imap"));
        connect(store);
        return store;
    }

    public IMAPFolderInfoOperation folderInfoOperation(final String folder) {
        return new IMAPFolderInfoOperation(this) {
            @Override
            void run() throws Exception {
                Store store = open();
                try {
                    // Only uidNext is filled in, whereas the library's folder info also reports
                    // UID validity and message count.
                    info = new IMAPFolderInfo(((UIDFolder) store.getFolder(folder)).getUIDNext());
                } finally {
                    store.close();
                }
            }
        };
    }

    /** kind: bit 2 = headers, bit 4 = structure; UID, sequence number and Subject are always read. */
    public IMAPFetchMessagesOperation fetchMessagesByUIDOperation(final String folder, final int kind, final IndexSet uids) {
        return new IMAPFetchMessagesOperation(this) {
            @Override
            void run() throws Exception {
                Store store = open();
                try {
                    Folder f = store.getFolder(folder);
                    f.open(Folder.READ_ONLY);
                    UIDFolder uf = (UIDFolder) f;
                    long first = Math.max(1, uids.range.location);
                    long last = uids.range.last();
                    Message[] found = uf.getMessagesByUID(first, last < 0 ? UIDFolder.LASTUID : last);
                    FetchProfile fp = new FetchProfile();
                    fp.add(UIDFolder.FetchProfileItem.UID);
                    // The envelope is read whatever kind asks for, and flag bits are ignored,
                    // unlike the library, which fetches only the requested kinds.
                    fp.add(FetchProfile.Item.ENVELOPE);
                    if ((kind & 4) != 0) {
                        fp.add(FetchProfile.Item.CONTENT_INFO);
                    }
                    f.fetch(found, fp);
                    List<IMAPMessage> list = new ArrayList<IMAPMessage>();
                    for (Message m : found) {
                        try {
                            if (m != null) {
                                list.add(new IMAPMessage(uf.getUID(m), m.getMessageNumber(), m.getSubject()));
                            }
                        } catch (MessagingException gone) {
                            // deleted meanwhile (by POP): a server leaves it out of the answer
                        }
                    }
                    messages = list;
                    f.close(false);
                } finally {
                    store.close();
                }
            }
        };
    }

    public IMAPFetchContentOperation fetchMessageByUIDOperation(final String folder, final long uid) {
        return new IMAPFetchContentOperation(this) {
            @Override
            void run() throws Exception {
                Store store = open();
                try {
                    Folder f = store.getFolder(folder);
                    f.open(Folder.READ_ONLY);
                    Message m = ((UIDFolder) f).getMessageByUID(uid);
                    if (m == null) {
                        throw new MessagingException("No message with UID " + uid);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    m.writeTo(out);
                    data = out.toByteArray();
                    f.close(false);
                } finally {
                    store.close();
                }
            }
        };
    }
}
