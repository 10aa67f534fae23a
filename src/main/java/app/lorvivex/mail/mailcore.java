/*
 * Runs a request/reply exchange over email. A request goes out over SMTP with the operation as its
 * subject, and the reply is polled from the IMAP INBOX as a message whose subject is "Ret_" plus
 * that operation. processMessages starts a poll from the UID saved in SharedPreferences, process
 * fetches messages from that UID onward, and responseMessage then sends the request, schedules
 * another poll after mail_sleep, gives up after mail_loops attempts, or downloads the reply. The
 * reply's first attachment is a zip: its .json entry becomes the result and its other entries are
 * kept as images. The outcome goes to the OnReadMessagesListener, and reply messages are then
 * deleted over POP3.
 */
package app.lorvivex.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.lorvivex.R;
import app.lorvivex.model.serviceResult;
import app.lorvivex.tools.ProcessMessage;

import com.libmailcore.Address;
import com.libmailcore.Attachment;
import com.libmailcore.AuthType;
import com.libmailcore.IMAPFetchContentOperation;
import com.libmailcore.IMAPFetchMessagesOperation;
import com.libmailcore.IMAPFolderInfo;
import com.libmailcore.IMAPFolderInfoOperation;
import com.libmailcore.IMAPMessage;
import com.libmailcore.IMAPSession;
import com.libmailcore.IndexSet;
import com.libmailcore.MailException;
import com.libmailcore.MessageBuilder;
import com.libmailcore.MessageParser;
import com.libmailcore.OperationCallback;
import com.libmailcore.POPSession;
import com.libmailcore.Range;
import com.libmailcore.SMTPSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * One instance holds a single IMAP session plus the uid, read and messages fields, which every
 * asynchronous callback of an exchange reads and writes.
 */
public class mailcore {

    public static final String MYPREFS = "mySharedPreferences";
    /**
     * Lowest UID that the next fetch starts at. It is loaded from the "uid" preference or derived
     * from the folder's next UID.
     */
    long uid;
    public boolean bDataError = false; // indica si hay problemas con los
                                        // datos.
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    String mail_server, mail_hostname, mail_user, mail_pass;
    int mail_port, mail_connect;
    /**
     * mail_sleep is the delay in milliseconds given to postDelayed between polls, and mail_loops
     * is the highest value of read at which polling still retries.
     */
    long mail_sleep, mail_loops;
    private List<IMAPMessage> messages;
    private boolean isDebug;
    boolean sent_request;
    Context context;
    private IMAPSession imapSession = null;
    OnReadMessagesListener readMessagesHandler;
    private IMAPFetchMessagesOperation fetchMessagesOp;
    /**
     * Number of fetch attempts in the current exchange. process increments it, and the failure and
     * give-up paths reset it to 0. Its value decides between sending the request, polling again
     * and giving up.
     */
    long read;
    /**
     * Non-JSON zip entries taken from replies, paired by position with lstName. Nothing in this
     * class clears them, so they accumulate across replies.
     */
    private List<byte[]> lstImage = null;
    private List<String> lstName = null;

    /**
     * Reads the host, port, connection type, server address, polling delay and loop count from
     * string resources. parseInt throws on a non-numeric value, and the outer catch only prints
     * it, leaving the later fields unset.
     */
    public mailcore(Context p_context, String p_usr, String p_pwd) {

        try {
            sent_request = false;
            context = p_context;
            isDebug = context.getText(R.string.mail_debug).toString().equals("S");
            mail_hostname = context.getText(R.string.mail_hostname).toString();
            mail_user = p_usr;
            mail_pass = p_pwd;
            mail_port = Integer.parseInt(context.getText(R.string.mail_port).toString());
            mail_connect = Integer.parseInt(context.getText(R.string.mail_connect).toString());
            mail_server = context.getText(R.string.mail_server).toString();
            mail_sleep = Integer.parseInt(context.getText(R.string.mail_sleep).toString());
            mail_loops = Integer.parseInt(context.getText(R.string.mail_loops).toString());
            read = 0;

            try {
                imapSession = new IMAPSession();
            } catch (Exception ex) {
                // If the session cannot be created the constructor stops here, so settings and
                // both lists stay null.
                mail_pass = ex.getMessage();
                return;
            }
            // The debug flag replaces the IMAP host with the shared debug hostname.
            imapSession.setHostname(context.getText(R.string.mail_imap_hostname).toString());
            if (isDebug) {
                imapSession.setHostname(mail_hostname);
            }
            imapSession.setUsername(mail_user);
            imapSession.setPassword(mail_pass);
            imapSession.setPort(mail_port);
            imapSession.setConnectionType(mail_connect);

            lstImage = new ArrayList<byte[]>();
            lstName = new ArrayList<String>();

            // Holds the "uid" key, which getAllMessage writes and processMessages reads.
            settings = context.getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setOnReadMessagesListener(OnReadMessagesListener messagesHandler) {
        this.readMessagesHandler = messagesHandler;
    }

    /**
     * Receives the result of an exchange. The result is null when polling gives up, when sending
     * fails, or when the reply cannot be fetched or read.
     */
    public interface OnReadMessagesListener {
        void onEvent(serviceResult result);
    }

    protected void fireReadMessages(serviceResult result) {
        if (readMessagesHandler != null) {
            readMessagesHandler.onEvent(result);
        }
    }

    /**
     * Starts one poll. With a saved UID the fetch resumes from it; otherwise the INBOX folder info
     * is queried first to find where to start.
     */
    public void processMessages(final String operation, final String body) {
        uid = settings.getLong("uid", 0);
        if (uid > 0) {
            process(operation, body, uid);
        } else {
            final IMAPFolderInfoOperation infoOp = imapSession.folderInfoOperation("INBOX");
            infoOp.start(new OperationCallback() {

                @Override
                public void succeeded() {
                    IMAPFolderInfo info = infoOp.info();
                    // uidNext is the UID the next arriving message will get, so subtracting one
                    // starts at the newest existing message. For example, uidNext 42 makes the
                    // fetch cover UID 41 upward.
                    uid = info.uidNext() - 1;
                    process(operation, body, uid);
                }

                @Override
                public void failed(MailException e) {
                    serviceResult result = null;
                    messages = null;
                    // A folder-info failure ends the exchange with an error result built from the
                    // library's error code.
                    result = new serviceResult("error", errorMessage(e.errorCode()),null);
                    read = 0;
                    fireReadMessages(result);
                }
            });

        }
    }

    /**
     * Counts this attempt and fetches the INBOX messages whose UID runs from seq_ini to the
     * highest UID. On success the list is handed to responseMessage, which picks the next step.
     */
    public void process(final String operation, final String body, long seq_ini) {

        try {
            sent_request = false;
            read++;
            fetchMessagesOp = imapSession.fetchMessagesByUIDOperation(
                    "INBOX", 6, IndexSet.indexSetWithRange(new Range(seq_ini, Range.RangeMax)));

            fetchMessagesOp.start(new OperationCallback() {
                @Override
                public void succeeded() {
                    Log.e("IMAP", "Success");
                    messages = fetchMessagesOp.messages();
                    responseMessage(operation, body, messages);
                }
                @Override
                public void failed(MailException e) {
                    Log.e("IMAP", "failed");
                    int iError = e.errorCode();
                    serviceResult result = null;
                    messages = null;
                    // Code 5 gets its own wrong-user-or-password text; every other code goes
                    // through errorMessage.
                    if (iError == 5){ //ErrorAuthentication
                        result = new serviceResult("error", "El usuario o la contraseña están incorrectos",null);
                    } else {
                        result = new serviceResult("error", errorMessage(iError), null);
                    }
                    // Resetting read lets the next exchange begin by sending a request again.
                    read = 0;
                    fireReadMessages(result);
                }
            });
        } catch (Exception ex) {
            read = 0;
            ex.printStackTrace();
        }
    }

    public List<byte[]> getListImage() {
        return lstImage;
    }

    public int getListImageLength() {
        // The lists stay null if the constructor stopped early, so this reports 0 instead of
        // failing.
        if (lstImage == null) return 0;
        return lstImage.size();
    }
    public List<String> getListName() {
        return lstName;
    }

    /**
     * Wraps a reply with its sequence number. That number is both the sort key and the POP3 index
     * used later when deleting.
     */
    public class message implements Comparable<message> {
        public long index;
        public String subject;
        public IMAPMessage imapMessage;

        @Override
        public int compareTo(message o) {
            if (index > o.index) {
                return -1;
            } else if (index < o.index) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Keeps only messages whose subject starts with "Ret_". It also records the largest UID among
     * all fetched messages, not just replies, so the next poll starts there and skips older mail.
     */
    private List<message> getAllMessage(List<IMAPMessage> messages) {
        List<message> ret_messages = new ArrayList<message>();
        // Starting at 1 means the preference is written only when some fetched UID exceeds 1.
        long max_uid = 1;
        try {
            Iterator<IMAPMessage> iter = messages.iterator();
            while (iter.hasNext()) {
                IMAPMessage msg = iter.next();
                if (msg == null)
                    continue;
                String subject = msg.header().extractedSubject();
                long l = msg.uid();
                if (l > max_uid)
                    max_uid = l;
                if (subject != null && subject.startsWith("Ret_")) {
                    long m = msg.sequenceNumber();
                    message inmsg = new message();
                    inmsg.index = m;
                    inmsg.subject = subject;
                    inmsg.imapMessage = msg;
                    ret_messages.add(inmsg);
                }
            }
        } catch (Exception ex) {
            // An exception partway through keeps the replies gathered so far; the UID save and the
            // sort still run.
            ex.printStackTrace();
        }
        if (max_uid > 1) {
            editor = settings.edit();
            editor.putLong("uid", max_uid);
            editor.commit();
        }
        Collections.sort(ret_messages);
        return ret_messages;
    }

    /**
     * Returns the first exact subject match or null. Because the list is sorted descending, this
     * is the matching reply with the highest sequence number.
     */
    private message find(String subject, List<message> ret_messages) {
        Iterator<message> iter = ret_messages.iterator();
        while (iter.hasNext()) {
            message msg = iter.next();
            if (msg.subject.equals(subject)) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Sends a plain-text mail from the user to mail_server, with the operation as subject and body
     * as text. After a successful send it waits mail_sleep milliseconds and polls again through
     * processMessages, which raises read.
     */
    private void requestMessage(final String operation, final String body) {
        final SMTPSession smtpSession = new SMTPSession();
        smtpSession.setHostname(context.getText(R.string.mail_smtp_hostname).toString());
        // In debug mode the debug host and SASL LOGIN auth type are used; otherwise only the
        // password is set here.
        if (isDebug) {
            smtpSession.setHostname(mail_hostname);
            smtpSession.setAuthType(AuthType.AuthTypeSASLLogin);
        } else {
            smtpSession.setPassword(mail_pass);
        }
        smtpSession.setUsername(mail_user);
        // SMTP over TLS, so that the password and the request never travel in clear
        smtpSession.setPort(465);
        smtpSession.setConnectionType(4);

        MessageBuilder msgBuilder = new MessageBuilder();

        Address toAddr = new Address();
        toAddr.setDisplayName(mail_server);
        toAddr.setMailbox(mail_server);
        List<Address> toList = Arrays.asList(toAddr);
        msgBuilder.header().setTo(toList);

        Address fromAddr = new Address();
        fromAddr.setDisplayName(mail_user);
        fromAddr.setMailbox(mail_user);
        msgBuilder.header().setFrom(fromAddr);
        msgBuilder.header().setSubject(operation);

        msgBuilder.setTextBody(body);

        smtpSession.sendMessageOperation(msgBuilder.data()).start(new OperationCallback() {
            @Override
            public void succeeded() {
                Log.e("SMTP", "succeeded");
                // new Handler() binds to the calling thread's Looper, so this callback must run on
                // a thread that has one.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        processMessages(operation, body);
                    }

                }, mail_sleep);
            }

            @Override
            public void failed(MailException e) {
                Log.e("SMTP", "failed");
                read = 0;
                // A send failure ends the exchange with a null result.
                fireReadMessages(null);
            }
        });

    }

    /**
     * Decides the next step from the fetched messages and the attempt counter, or downloads and
     * decodes the matching reply.
     */
    private void responseMessage(final String operation, final String body, final List<IMAPMessage> msgs) {
        try {
            List<message> all_messages = getAllMessage(msgs);
            // With mail_loops at 5, the first poll has read 1, so the request is sent. The poll
            // after sending has read 2, and polls with read 2 to 5 retry after mail_sleep. When
            // read reaches 6 the exchange ends with a null result.
            if (all_messages.size() == 0) {
                if (read < 2) {  // primer intento: se envía la solicitud
                    requestMessage(operation, body);
                } else if (read <= mail_loops) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            processMessages(operation, body);
                        }
                    }, mail_sleep);
                } else {
                    read = 0;
                    fireReadMessages(null);
                }
                return;
            }
            // A "Ret_" message for a different operation counts as no reply, so the same send,
            // retry or give-up choice applies.
            message to_read = find("Ret_" + operation, all_messages);
            if (to_read == null) {
                if (read < 2) {
                    requestMessage(operation, body);
                } else if (read <= mail_loops) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            processMessages(operation, body);
                        }
                    }, mail_sleep);
                } else {
                    read = 0;
                    fireReadMessages(null);
                }
                return;
            }
            // fetch data
            final IMAPFetchContentOperation imapFetchContentOperation
                    = imapSession.fetchMessageByUIDOperation("INBOX", to_read.imapMessage.uid());
            // Downloads the full raw message of the chosen reply by UID so its attachments can be
            // parsed.
            imapFetchContentOperation.start(new OperationCallback() {
                @Override
                public void succeeded() {
                    final MessageParser messageData = MessageParser.messageParserWithData(imapFetchContentOperation.data());
                    Object[] parts = messageData.attachments().toArray();
                    try {
                        // Only the first attachment is read. If there is none, parts[0] throws and
                        // the catch reports a null result.
                        Attachment attachment = (Attachment) parts[0];
                        byte[] buf = attachment.data();
                        String sInfo = unzip(buf);
                        JSONObject jObject = new JSONObject(sInfo);
                        JSONObject jRet = jObject.getJSONObject("ret");
                        serviceResult result = null;
                        // The error code is read as a string, so the switch compares string
                        // values. A missing "ret" or "err" throws into the catch.
                        String sErr = jRet.getString("err");
                        String sErrDesc = "";
                        JSONObject jBdy = new JSONObject();
                        // Errores propios del servicio se ponen como 1000
                        switch (sErr){
                            // Codes 0, 1 and 2 carry a "sign" value, which must equal
                            // ProcessMessage.replySignature computed over the whole unzipped JSON
                            // text. A mismatch turns the code into 1000 with a signature message.
                            case "1":
                            case "2":
                            case "0":
                                String sSign = jRet.getString("sign");
                                if (!sSign.equals(ProcessMessage.replySignature(context, sInfo))) {
                                    sErr = "1000";
                                    sErrDesc = "La firma del mensaje no pudo ser verificada";
                                }
                                jBdy = jRet.getJSONObject("bdy");
                                break;
                            // Any other code gets a Spanish description when it is known; unknown
                            // codes keep an empty description.
                            default:
                                switch (sErr){
                                    case "1001":
                                        // La firma del mensaje no pudo ser verificada.
                                        sErrDesc = "La firma del mensaje no pudo ser verificada";
                                        break;
                                    case "1002":
                                        //"El nombre de usuario no es una dirección de correo válida
                                        sErrDesc = "El nombre de usuario no es una dirección de correo válida";
                                        break;
                                    case "1003":
                                        //"Código de validación incorrecto
                                        sErrDesc = "Código de validación incorrecto";
                                        break;
                                    case "1004":
                                        // "Ya existe un usuario registrado con ese correo. Intente con uno diferente."
                                        sErrDesc = "Ya existe un usuario registrado con ese correo. Intente con uno diferente.";
                                        break;
                                    case "1005":
                                        // "Código de activación necesario"
                                        sErrDesc = "Código de activación necesario";
                                        break;
                                    case "1006":
                                        sErrDesc = "No se pudo enviar el código de activación";
                                        break;
                                    case "1007":
                                        // El usuario no está habilitado para usar el sistema
                                        sErrDesc = "El usuario no está habilitado para usar el sistema";
                                        break;
                                    case "1008":
                                        sErrDesc ="Usuario ó contraseña incorrecto";
                                        break;
                                    case "1009":
                                        sErrDesc = "Este servicio solo está permitido para usuarios pendientes de confirmación";
                                        break;
                                    case "1010":
                                        sErrDesc = "Este servicio solo está permitido para usuarios registrados con la plataforma QBolá?! que no son anónimos";
                                        break;
                                    case "1011":
                                        sErrDesc = "El usuario no tiene permitido ver noticias publicadas para el staff";
                                        break;
                                    case "1014":
                                        sErrDesc = "El Anónimo ha expirado el # de descarga de noticias permitidas";
                                        break;
                                }
                                // Every code other than 1005 reaches the listener as 1000, so only
                                // the activation-code case stays distinguishable. For example,
                                // 1003 arrives as 1000 with the validation-code text.
                                if (!sErr.equals("1005")) sErr = "1000";
                                break;
                        }
                        // respuesta
                        result = new serviceResult(sErr,sErrDesc,jObject);
                        // The result carries the whole parsed JSON, not only the body. After the
                        // listener returns, every "Ret_" message fetched in this poll is deleted,
                        // including replies for other operations.
                        fireReadMessages(result);
                        deleteMessages(all_messages);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fireReadMessages(null);
                    }
                }

                @Override
                public void failed(MailException e) {
                    // A content download failure ends the exchange with a null result.
                    read = 0;
                    fireReadMessages(null);
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses a separate POP3 session and issues one delete per reply, with its IMAP sequence number
     * as the POP3 message index. Each delete runs on its own, and its outcome is only logged.
     */
    private void deleteMessages(List<message> msg_list) {
        final POPSession popSession = new POPSession();
        popSession.setHostname(context.getText(R.string.mail_pop_hostname).toString());
        if (isDebug) {
            popSession.setHostname(mail_hostname);
        }
        popSession.setUsername(mail_user);
        popSession.setPassword(mail_pass);
        // POP3 over TLS, so that the password never travels in clear
        popSession.setPort(995);
        popSession.setConnectionType(4);
        Iterator<message> iter = msg_list.iterator();
        while (iter.hasNext()) {
            message msg = iter.next();
            popSession.deleteMessagesOperation(IndexSet.indexSetWithIndex(msg.index))
                    .start(new OperationCallback() {
                        @Override
                        public void succeeded() {
                            Log.e("POP3", "succeeded");
                        }
                        @Override
                        public void failed(MailException e) {
                            Log.e("POP3", "Error");
                        }

                    });
        }
    }

    /**
     * Reads each zip entry fully. The text of the entry ending in ".json" is returned (the last
     * one if there are several), and other entries with an extension are appended to lstImage and
     * lstName. Entries without a dot in their name are skipped unread.
     */
    private String unzip(byte[] zipEntry) {
        String sInfo = "";
        try {
            InputStream is = new ByteArrayInputStream(zipEntry);
            ZipInputStream zis = new ZipInputStream(is);

            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {

                String sName = ze.getName();
                // The extension keeps the dot: "a/b.png" gives ".png".
                String sExt = sName.lastIndexOf('.') < 0 ? "" : sName.substring(sName.lastIndexOf('.'));

                if (sExt.length() == 0)
                    continue;

                // the entry's size may be unknown (-1) until it is read
                ByteArrayOutputStream entryOut = new ByteArrayOutputStream();
                while ((size = zis.read(buffer)) != -1) {
                    entryOut.write(buffer, 0, size);
                }
                byte content[] = entryOut.toByteArray();
                zis.closeEntry();

                if (sExt.equals(".json")) {
                    sInfo = new String(content, "UTF-8");
                } else {
                    if (lstImage != null && lstName != null) {
                        lstImage.add(content);
                        lstName.add(sName);
                    }
                }
            }
            zis.close();
        } catch (IOException e) {
            // A read error stops unzipping and returns whatever JSON text was found before it.
            e.printStackTrace();
        }
        return sInfo;
    }

    /**
     * Maps libmailcore error codes to Spanish user text: 1 to a server connection failure, 5 to
     * bad credentials, and any other code to a generic connection error.
     */
    private String errorMessage(int iErr)
    {
        String psErrCode = "Error de conexión";
        if (iErr == 1){
            psErrCode = "No se pudo establecer conexión con el servidor";
        }
        else if (iErr == 5){
            psErrCode = "No se pudo conectar con esas credenciales";
        }
        return psErrCode;
    }
}
