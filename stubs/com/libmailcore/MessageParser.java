// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MessageParser {
    private final List<Attachment> attachments = new ArrayList<Attachment>();

    private MessageParser() {
    }

    /** Parses an RFC 822 message; unreadable data gives a parser without attachments. */
    public static MessageParser messageParserWithData(byte[] data) {
        MessageParser parser = new MessageParser();
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
            parser.collect(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parser;
    }

    /** Attachments in message order: parts marked as attachment or named, and non-text leaf parts. */
    public List<Attachment> attachments() {
        return attachments;
    }

    private void collect(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                collect(mp.getBodyPart(i));
            }
            return;
        }
        boolean named = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
        if (named || !part.isMimeType("text/*")) {
            attachments.add(new Attachment(part.getInputStream().readAllBytes(), part.getContentType(), part.getFileName()));
        }
    }
}
