package app.lorvivex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import android.support.v4.util.Pair;

import androidx.test.platform.app.InstrumentationRegistry;

import com.woxthebox.draglistview.BoardView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.dialog.ConnModeDialog;
import app.lorvivex.model.NewsModel;
import app.lorvivex.tables.RepoDB;
import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: settings. */
public class SettingsTest extends Screens {

    /** Taps the settings item of the given number (1 to 8). */
    static void item(config screen, int number) {
        ListView list = screen.findViewById(R.id.listConfig);
        list.performItemClick(list.getAdapter().getView(number - 1, null, list), number - 1, 0);
    }

    /** Answers the alert shown last with its confirm or cancel button; returns its text. */
    static String answer(boolean confirm) {
        SweetAlertDialog alert = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) alert.findViewById(R.id.content_text)).getText().toString();
        alert.findViewById(confirm ? R.id.confirm_button : R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** The user comes back to a screen left for another. */
    static void backTo(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** Picks a connection mode in the settings' ConnModeDialog (item 7). */
    static void connectionMode(config settings, int mode) {
        item(settings, 7);
        ConnModeDialog modes = (ConnModeDialog) ShadowDialog.getLatestDialog();
        modes.findViewById(mode).performClick();
        modes.findViewById(R.id.confirm_button).performClick();
    }

    /** Changes the mail profile in its setup screen and comes back to the settings. */
    static void change(config settings) throws Exception {
        item(settings, 5);
        wizardconfig3 mail = next(wizardconfig3.class);
        boolean full = ((RadioButton) mail.findViewById(R.id.radioCompleta)).isChecked();
        click(mail, full ? R.id.radioTitulares : R.id.radioCompleta);
        mail.onBackPressed();
        backTo(settings);
    }

    /** Changes the mail profile in its setup screen and sends on leaving the settings. */
    static void changeAndSend(config settings) throws Exception {
        change(settings);
        settings.onBackPressed();
        answer(true);
    }

    /** Chooses just the named topics in the settings (item 1) and sends them; returns main, shown again. */
    static main topics(main home, String... names) throws Exception {
        DrawerTest.drawer(home, R.id.nav_ajuste);
        config settings = next(config.class);
        item(settings, 1);
        wizardconfig chosen = next(wizardconfig.class);
        Accounts.choose(chosen, names);
        chosen.onBackPressed();
        backTo(settings);
        settings.onBackPressed();
        answer(true);
        return next(main.class);
    }

    /** Lets the looper's time pass with the clock (mail is polled with delays) until the condition holds. */
    static void passTime(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void setupScreensSaveOnBackAndSendUpdatesTheProfile() throws Exception {
        DrawerTest.drawer(Accounts.signedIn(), R.id.nav_ajuste);
        config settings = next(config.class);
        Class<?>[] setup = {wizardconfig.class, wizardconfig2.class, wizardconfig5.class, wizardconfig4.class};
        for (int i = 0; i < setup.length; i++) {
            item(settings, i + 1);
            assertTrue(next(setup[i].asSubclass(Activity.class)).getIntent().getBooleanExtra("Save", false));
        }
        changeAndSend(settings);
        next(main.class);
        assertTrue(settings.isFinishing());
        assertEquals(1, new RepoDB(settings).ReadTableProfile(1).get(0).News_Mode);
    }

    /**
     * Topics sent from the settings are stored: new ones in place of all the old ones, new ones
     * beside an old one the server withdrew (as a sync's subc.del does), and the order then given.
     */
    @Test
    public void changedAndReorderedTopicsAreStored() throws Exception {
        main home = topics(Accounts.signedIn(), "Futbol");               // in place of Nacional and Tecnología
        RepoDB repo = home.getRepoDB();
        assertArrayEquals(new int[]{7}, repo.ReadTableCategoryUser());
        repo.DeleteSubCategory(7);                                       // the server withdrew Futbol
        home = topics(home, "Beisbol", "Baloncesto");
        assertArrayEquals(new int[]{7, 9, 8}, repo.ReadTableCategoryUser());   // in the list's order

        DrawerTest.drawer(home, R.id.nav_ajuste);
        config settings = next(config.class);
        item(settings, 2);
        wizardconfig2 order = next(wizardconfig2.class);
        SetupTest.drag(order, "Beisbol", "Baloncesto");
        order.onBackPressed();
        backTo(settings);
        settings.onBackPressed();
        answer(true);
        DrawerTest.drawer(next(main.class), R.id.nav_ajuste);
        item(next(config.class), 2);
        List<Object> shown = new ArrayList<>();
        for (Object row : ((BoardView) next(wizardconfig2.class).findViewById(R.id.board_view)).getAdapter(0).getItemList())
            shown.add(((Pair<?, ?>) row).second);
        assertEquals(Arrays.asList("Beisbol", "Baloncesto"), shown);
    }

    /** A settings screen left before takes no part in a later one's failed send: the resend question shows once. */
    @Test
    public void aFailedSendAsksAgainOnlyInTheOpenSettings() throws Exception {
        main home = Accounts.signedIn();
        DrawerTest.drawer(home, R.id.nav_ajuste);
        config left = next(config.class);
        change(left);
        left.onBackPressed();
        answer(false);                                                  // ¡Salir!: the change is dropped
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(left);
        DrawerTest.drawer(home, R.id.nav_ajuste);
        config settings = next(config.class);
        connectionMode(settings, R.id.rbNauta);                         // with no mail account the send fails
        changeAndSend(settings);
        assertTrue(answer(true).contains("Editar Perfil"));
        int asked = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof SweetAlertDialog && "¡Reenviar!".equals(((SweetAlertDialog) shown).getConfirmText())) asked++;
        assertEquals(1, asked);
    }

    /** Item 8 deletes the stored news but the favourite and to-read ones, once confirmed. */
    @Test
    public void deletingNewsKeepsFavouritesAndToRead() throws Exception {
        main home = DrawerTest.withNews();
        ListView list = home.findViewById(R.id.listNews);
        int[] ids = new int[3];
        for (int row = 0; row < 3; row++) ids[row] = ((NewsModel) list.getItemAtPosition(row)).NewsId;
        DrawerTest.mark(home, 0, R.id.btn_favorite);
        DrawerTest.mark(home, 1, R.id.btn_porleer);
        DrawerTest.drawer(home, R.id.nav_ajuste);
        config settings = next(config.class);
        RepoDB repo = home.getRepoDB();
        item(settings, 8);
        answer(false);
        assertEquals(3, repo.ReadTableNews().size());
        item(settings, 8);
        answer(true);
        assertNotNull(repo.ReadRecordNews(ids[0]));
        assertNotNull(repo.ReadRecordNews(ids[1]));
        assertNull(repo.ReadRecordNews(ids[2]));
        settings.onBackPressed();
        backTo(home);
        assertEquals(0, list.getCount());
    }

    /** Mail mode, set in the settings, sends by mail with the account of the edited profile, and asks for one when there is none. */
    @Test
    public void mailModeUsesTheProfilesMailAccount() throws Exception {
        main home = Accounts.signedIn();
        DrawerTest.drawer(home, R.id.nav_ajuste);
        config settings = next(config.class);
        connectionMode(settings, R.id.rbNauta);
        assertEquals(2, settings.getSharedPreferences(config.MYPREFS, 0).getInt("connMode", 0));
        changeAndSend(settings);
        assertTrue(answer(true).contains("Editar Perfil"));
        assertEquals("¡Reenviar!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button)).getText());
        answer(false);
        assertTrue(settings.isFinishing());

        DrawerTest.drawer(home, R.id.nav_editarperfil);
        editprofile profile = next(editprofile.class);
        type(profile, R.id.editCorreoNauta, "pepe@nauta.cu");
        type(profile, R.id.editPassNauta, "clave1234");
        click(profile, R.id.btn_Ok);
        profile.onBackPressed();
        DrawerTest.drawer(home, R.id.nav_ajuste);
        settings = next(config.class);
        changeAndSend(settings);
        passTime("main", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(main.class);
        assertTrue(settings.isFinishing());
    }
}
