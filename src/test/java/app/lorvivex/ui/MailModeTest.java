package app.lorvivex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.tables.RepoDB;
import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: in mail mode (set as ConnModeDialog does) sign-up and refresh go by mail and end as over HTTPS. */
public class MailModeTest extends Screens {

    @Test
    public void signUpAndRefreshGoByMail() throws Exception {
        wizard intro = mailMode();
        ((ViewPager) intro.findViewById(R.id.viewpager_main_activity)).setCurrentItem(2);
        click(intro, R.id.textview_listo);
        click(next(register.class), R.id.btn_sinregistrar);
        nauta("ana@nauta.cu");
        click(byMail(wizardconfig3.class), R.id.btn_siguiente);
        click(next(wizardconfig4.class), R.id.btn_siguiente);
        click(next(wizardconfig5.class), R.id.btn_siguiente);
        wizardconfig subcategories = next(wizardconfig.class);
        Accounts.choose(subcategories, "Nacional", "Tecnología");
        click(subcategories, R.id.btn_siguiente);
        click(next(wizardconfig2.class), R.id.btn_siguiente);
        main home = byMail(main.class);
        assertFalse(Accounts.keptInClear("clave"));
        // a mail with no subject that came in since the last reply is passed over
        MimeMessage note = message("ana@nauta.cu");
        note.setText("hola");
        send(note);
        click(home, R.id.btn_refresh);
        assertTrue(answer().startsWith("Se descargaron"));
        assertTrue(new RepoDB(home).ReadTableNews().size() > 0);
    }

    @Test
    public void errorRepliesEndAsOverHttps() throws Exception {
        mailMode();
        // an account still waiting for its code: signing up again opens validation
        for (int time = 0; time < 2; time++) {
            register screen = open(register.class);
            type(screen, R.id.editUser, "eva@mail.example");
            type(screen, R.id.editPass, "password1");
            click(screen, R.id.btn_login);
            nauta("eva@nauta.cu");
            byMail(validation.class);
        }
        // a reply whose error the app does not list is an error, not a sign-up (a reply waiting in
        // the mailbox is taken as the answer)
        reply("eva@nauta.cu", "u_reg", "{\"ret\":{\"err\":\"1012\"}}");
        click(open(register.class), R.id.btn_sinregistrar);
        nauta("eva@nauta.cu");
        assertEquals("", answer());
    }

    /** Connection mode mail, as ConnModeDialog stores it, read by the splash of the next start. */
    private static wizard mailMode() throws Exception {
        Accounts.device();
        RuntimeEnvironment.getApplication().getSharedPreferences("mySharedPreferences", Context.MODE_PRIVATE)
                .edit().putInt("connMode", 2).commit();
        open(splash.class);
        return next(wizard.class);
    }

    /** Fills the mail account in the NautaDialog shown and confirms it. */
    private static void nauta(String account) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editCorreoNauta)).setText(account);
        ((TextView) dialog.findViewById(R.id.editPassNauta)).setText("clave");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        dialog.findViewById(R.id.btn_Ok).performClick();
    }

    /** The text of the next alert shown, once closed; no screen may open instead. */
    private static String answer() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        Dialog[] shown = new Dialog[1];
        await("an answer", () -> (shown[0] = ShadowDialog.getLatestDialog()) != before && shown[0].isShowing()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        String text = ((TextView) shown[0].findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
        shown[0].findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        return text;
    }

    /** Lets the main looper's time pass with the clock (mail is polled with delays) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The next screen, opened once a mail reply has come. */
    private static <T extends Activity> T byMail(Class<T> screen) throws Exception {
        await(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(screen);
    }

    /** Puts a server's reply to the command, as the backend's mail side writes it, in the account's mailbox. */
    private static void reply(String account, String command, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            ZipEntry entry = new ZipEntry(command + ".json");
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
        }
        MimeMessage msg = message(account);
        msg.setSubject("Ret_" + command);
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(zip.toByteArray(), "application/zip")));
        part.setFileName(command + ".zip");
        msg.setContent(new MimeMultipart(part));
        send(msg);
    }

    /** A mail from the backend's address to the account. */
    private static MimeMessage message(String account) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("server@localhost"));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(account));
        return msg;
    }

    /** Delivers the mail through the backend's mail side (SMTP over TLS). */
    private static void send(MimeMessage msg) throws Exception {
        msg.saveChanges();
        Transport smtp = msg.getSession().getTransport("smtps");
        smtp.connect("127.0.0.1", 465, null, null);
        try {
            smtp.sendMessage(msg, msg.getAllRecipients());
        } finally {
            smtp.close();
        }
    }
}
