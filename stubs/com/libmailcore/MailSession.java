// Stand-in for the mail library, written from the app's calls (app.lorvivex.mail.mailcore and
// com.lanlerex.procmail.mailcore); the mail work itself is done through the jakarta.mail API.
package com.libmailcore;

import jakarta.mail.Service;
import jakarta.mail.Session;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Settings shared by the three sessions; a session runs its operations one at a time, in order. */
abstract class MailSession {
    String hostname;
    String username;
    String password;
    int port;
    int connectionType; // 1 = clear text; any other value = TLS from the start

    private final ExecutorService queue;

    MailSession() {
        final ClassLoader loader = MailSession.class.getClassLoader();
        queue = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "mail-operation");
            t.setDaemon(true);
            t.setContextClassLoader(loader);
            return t;
        });
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    void enqueue(Runnable r) {
        queue.execute(r);
    }

    /** Protocol name: base ("imap", "smtp", "pop3") or its TLS form. */
    String protocol(String base) {
        return connectionType == 1 ? base : base + "s";
    }

    Session session(Properties props) {
        String p = protocol(protocolBase());
        props.put("mail." + p + ".connectiontimeout", "15000");
        props.put("mail." + p + ".timeout", "30000");
        return Session.getInstance(props);
    }

    abstract String protocolBase();

    void connect(Service service) throws Exception {
        service.connect(hostname, port, username, password);
    }
}
