// Stand-in for the app's backend, written from the app's own requests: its mail side (mail mode),
// on GreenMail, answering through the same handler as the HTTPS side.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The backend's mail side: an in-process mail server on 127.0.0.1 (SMTPS 465, POP3S 995, IMAPS 993: TLS with
 * the HTTPS side's certificate, relayed to GreenMail's clear ports 3025, 3110 and 3143, as GreenMail's own
 * TLS needs the JDK's provider, which Robolectric puts behind Conscrypt) and a poller that answers every request mail delivered to server@localhost.
 *
 * Accounts: server@localhost (password "server"); any other login is accepted with any password and its
 * mailbox is created on first use (login = address). A request mail has Subject = command and a text body =
 * the signed JSON. The reply goes to the request's sender with Subject "Ret_&lt;cmd&gt;" and one attachment,
 * &lt;cmd&gt;.zip, holding "&lt;cmd&gt;.json" (the backend's reply) and the pictures named by the "med" strings of
 * bdy.news, bdy.pubs and bdy.agen (news pictures in low quality). Entries are deflated as a streaming zip writer
 * leaves them, their sizes in data descriptors after the data. The mailbox is polled every 100 ms, so a reply is normally in the sender's INBOX well under a second
 * after the request was sent.
 */
public final class MailSide {
    public static final String SERVER = "server@localhost";
    private static final long POLL_MS = 100;

    private static GreenMail mail;
    private static Thread poller;
    private static volatile boolean running;
    private static final List<ServerSocket> relays = new ArrayList<ServerSocket>();

    private MailSide() {
    }

    public static synchronized void start(final Backend backend, SSLServerSocketFactory tls) throws IOException {
        if (mail != null) {
            return;
        }
        GreenMail gm = new GreenMail(new ServerSetup[] {
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) })
                .withConfiguration(GreenMailConfiguration.aConfig()
                        .withDisabledAuthentication()
                        .withUser(SERVER, SERVER, "server"));
        gm.start();
        mail = gm;
        relay(tls, 465, 3025);
        relay(tls, 995, 3110);
        relay(tls, 993, 3143);
        running = true;
        final UserManager users = gm.getUserManager();
        poller = new Thread(() -> {
            while (running) {
                try {
                    for (MimeMessage request : takeRequests(users)) {
                        answer(backend, users, request);
                    }
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "mail-side");
        poller.setDaemon(true);
        poller.start();
    }

    public static synchronized void stop() {
        running = false;
        if (poller != null) {
            poller.interrupt();
            try {
                poller.join(5000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            poller = null;
        }
        for (ServerSocket s : relays) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        relays.clear();
        if (mail != null) {
            mail.stop();
            mail = null;
        }
    }

    /** Accepts TLS connections on port and passes each one's bytes to and from GreenMail's clear port. */
    private static void relay(SSLServerSocketFactory tls, int port, final int clear) throws IOException {
        final ServerSocket server = tls.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        relays.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket in = server.accept();
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), clear);
                    pipe(in, out);
                    pipe(out, in);
                } catch (IOException e) {
                    // closed by stop, or one connection failed
                }
            }
        }, "mail-tls-" + port);
        t.setDaemon(true);
        t.start();
    }

    private static void pipe(final Socket from, final Socket to) {
        Thread t = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
                // the other side went away
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        }, "mail-tls-pipe");
        t.setDaemon(true);
        t.start();
    }

    /** Removes and returns every message in the server's INBOX. */
    private static List<MimeMessage> takeRequests(UserManager users) throws Exception {
        List<MimeMessage> out = new ArrayList<MimeMessage>();
        GreenMailUser server = users.getUserByEmail(SERVER);
        MailFolder inbox = users.getImapHostManager().getInbox(server);
        for (StoredMessage m : inbox.getNonDeletedMessages()) {
            out.add(new MimeMessage(m.getMimeMessage()));
            m.setFlag(Flags.Flag.DELETED, true);
        }
        if (!out.isEmpty()) {
            inbox.expunge();
        }
        return out;
    }

    private static void answer(Backend backend, UserManager users, MimeMessage request) {
        try {
            String cmd = request.getSubject() == null ? "" : request.getSubject().trim();
            Address[] from = request.getReplyTo() != null ? request.getReplyTo() : request.getFrom();
            if (from == null || from.length == 0) {
                return;
            }
            String to = ((InternetAddress) from[0]).getAddress();
            String reply = backend.handle(cmd, textOf(request).trim());

            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
            msg.setFrom(new InternetAddress(SERVER));
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to, false));
            msg.setSubject("Ret_" + cmd, "UTF-8");
            MimeBodyPart zipPart = new MimeBodyPart();
            zipPart.setDataHandler(new DataHandler(new ByteArrayDataSource(zip(backend, cmd, reply), "application/zip")));
            zipPart.setFileName(cmd + ".zip");
            zipPart.setDisposition(Part.ATTACHMENT);
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(zipPart);
            msg.setContent(mp);
            msg.saveChanges();

            GreenMailUser user = users.getUserByEmail(to);
            if (user == null) {
                user = users.getUser(to);
            }
            if (user == null) {
                user = users.createUser(to, to, to);
            }
            user.deliver(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String textOf(Part part) throws Exception {
        if (part.isMimeType("text/*")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = textOf(mp.getBodyPart(i));
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return "";
    }

    /** "&lt;cmd&gt;.json" with the reply, then each picture named in the reply's bdy that the backend has. */
    private static byte[] zip(Backend backend, String cmd, String reply) throws Exception {
        Map<String, String> pictures = new LinkedHashMap<String, String>(); // entry name -> image path
        try {
            JsonObject bdy = JsonParser.parseString(reply).getAsJsonObject()
                    .getAsJsonObject("ret").getAsJsonObject("bdy");
            if (bdy != null) {
                addMeds(bdy.get("news"), "news/low/", pictures);
                addMeds(bdy.get("pubs"), "publicities/", pictures);
                JsonElement agen = bdy.get("agen");
                if (agen != null && agen.isJsonObject()) {
                    addMeds(agen.getAsJsonObject().get("upd"), "agencies/", pictures);
                    addMeds(agen.getAsJsonObject().get("add"), "agencies/", pictures);
                } else {
                    addMeds(agen, "agencies/", pictures);
                }
            }
        } catch (RuntimeException e) {
            // not the expected shape: send the JSON alone
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            put(zos, cmd + ".json", reply.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> p : pictures.entrySet()) {
                byte[] bytes = backend.image(p.getValue());
                if (bytes != null && !p.getKey().equals(cmd + ".json")) {
                    put(zos, p.getKey(), bytes);
                }
            }
        }
        return out.toByteArray();
    }

    private static void addMeds(JsonElement list, String prefix, Map<String, String> pictures) {
        if (list == null || !list.isJsonArray()) {
            return;
        }
        for (JsonElement item : list.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonElement med = item.getAsJsonObject().get("med");
            JsonArray names = new JsonArray();
            if (med != null && med.isJsonArray()) {
                names = med.getAsJsonArray();
            } else if (med != null && med.isJsonPrimitive()) {
                names.add(med);
            }
            for (JsonElement n : names) {
                String name = n.isJsonPrimitive() ? n.getAsString() : "";
                if (name.indexOf('.') >= 0 && !pictures.containsKey(name)) {
                    pictures.put(name, prefix + name);
                }
            }
        }
    }

    private static void put(ZipOutputStream zos, String name, byte[] bytes) throws Exception {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(bytes);
        zos.closeEntry();
    }
}
