// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Collects header, text body and attachments, and data() builds them into one jakarta.mail
 * MimeMessage: plain text without attachments, else multipart with the text first. Any failure
 * prints its stack trace and gives null.
 */
public class MessageBuilder {
    private final MessageHeader header = new MessageHeader();
    private final List<Attachment> attachments = new ArrayList<Attachment>();
    private String textBody;

    public MessageHeader header() {
        return header;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public List<Attachment> attachments() {
        return attachments;
    }

    /** The whole MIME message (RFC 822 bytes), or null if it cannot be built. */
    public byte[] data() {
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
            if (header.from != null) {
                msg.setFrom(header.from.toInternetAddress());
            }
            if (header.to != null) {
                List<InternetAddress> to = new ArrayList<InternetAddress>();
                for (Address a : header.to) {
                    to.add(a.toInternetAddress());
                }
                msg.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
            }
            if (header.subject != null) {
                msg.setSubject(header.subject, "UTF-8");
            }
            if (attachments.isEmpty()) {
                msg.setText(textBody == null ? "" : textBody, "UTF-8");
            } else {
                MimeMultipart multipart = new MimeMultipart();
                if (textBody != null) {
                    MimeBodyPart text = new MimeBodyPart();
                    text.setText(textBody, "UTF-8");
                    multipart.addBodyPart(text);
                }
                for (Attachment a : attachments) {
                    multipart.addBodyPart(a.toBodyPart());
                }
                msg.setContent(multipart);
            }
            msg.saveChanges();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            msg.writeTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
