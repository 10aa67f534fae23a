// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.activation.DataHandler;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;

/**
 * Holds bytes, MIME type and filename; toBodyPart wraps the bytes in a jakarta.mail part, marked
 * as an attachment only when a filename is set.
 */
public class Attachment {
    private final byte[] data;
    private String mimeType;
    private String filename;

    Attachment(byte[] data, String mimeType, String filename) {
        this.data = data;
        this.mimeType = mimeType;
        this.filename = filename;
    }

    public static Attachment attachmentWithText(String text) {
        return new Attachment(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8", null);
    }

    public static Attachment attachmentWithRFC822Message(byte[] message) {
        return new Attachment(message, "message/rfc822", null);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The decoded content. */
    public byte[] data() {
        return data;
    }

    MimeBodyPart toBodyPart() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, mimeType)));
        if (filename != null) {
            part.setFileName(filename);
            part.setDisposition(Part.ATTACHMENT);
        }
        return part;
    }
}
