/*
 * Robolectric tests of the main screen's navigation drawer, its header counters and its
 * double-press back exit, built on the Screens helpers and the Accounts fixtures. drawer() skips
 * the drawer UI and hands a menu item straight to main's listener. sent() pops the next intent
 * started on the application. withNews() and mark() prepare a main screen with listed news and
 * mark rows through the selection toolbar. EditProfileTest statically imports drawer().
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23 and 24: main's drawer, and leaving main. */
public class DrawerTest extends Screens {

    /** Taps a drawer item of main. */
    static void drawer(main screen, int item) {
        // The item is looked up by id in the NavigationView's menu and passed straight to
        // onNavigationItemSelected, so the drawer never has to be opened or laid out.
        screen.onNavigationItemSelected(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** The intent last sent to another app. */
    static Intent sent() {
        // getNextStartedActivity removes the intent it returns from the application shadow's
        // queue, so each call yields the next start in order, or null once none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Main, from the splash of a signed-in account, with the backend's news listed. */
    static main withNews() throws Exception {
        main home = Accounts.fromSplash();
        click(home, R.id.btn_refresh);
        ListView list = home.findViewById(R.id.listNews);
        // More than one row is needed because mark() is later called on rows 0 and 1.
        waitUntil("news listed", () -> list.getCount() > 1);
        // The wait reads the repository rather than the list, and holds only once every stored
        // news has its Pic1 set.
        waitUntil("their pictures", () -> home.getRepoDB().ReadTableNews().stream().allMatch(news -> news.Pic1 != null));
        return home;
    }

    /** Long-presses a listed news and taps a button of the selection toolbar, then leaves the selection. */
    static void mark(main home, int row, int button) {
        ListView list = home.findViewById(R.id.listNews);
        // getChildAt counts visible children, so row is a list position only while the list is
        // scrolled to its top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        click(home, button);
        // The toolbar action is expected to leave a dialog showing; it is dismissed before
        // btn_back closes the selection, and this throws if no dialog was shown.
        ShadowDialog.getLatestDialog().dismiss();
        click(home, R.id.btn_back);
    }

    @Test
    public void drawerOpensHelpAboutChatRatingLogInAndRegister() throws Exception {
        main home = Accounts.signedIn();
        drawer(home, R.id.nav_ayuda);
        TextView help = ShadowDialog.getLatestDialog().findViewById(R.id.html_text);
        // The help dialog's html_text must begin with "Ayuda".
        assertTrue(help.getText().toString().startsWith("Ayuda"));
        drawer(home, R.id.nav_acerca);
        click(next(about.class), R.id.imageview_facebook);
        // The about screen is consumed with next() before its Facebook image is clicked; the link
        // then shows up as the data of the intent sent to another app.
        assertEquals("https://www.facebook.com/sampleapp", sent().getDataString());
        drawer(home, R.id.nav_atencionuser);
        next(chat.class);
        drawer(home, R.id.nav_eval);
        // The rating item starts no screen of the app and only sends the store link carrying the
        // package id.
        assertEquals("https://play.google.com/store/apps/details?id=app.lorvivex", sent().getDataString());

        drawer(home, R.id.nav_login);
        assertTrue(home.isFinishing());
        login signIn = next(login.class);
        // When login is reached from the drawer, its without-account button is hidden.
        assertEquals(View.GONE, signIn.findViewById(R.id.btn_sinregistrar).getVisibility());
        click(signIn, R.id.btn_back);
        home = next(main.class);
        drawer(home, R.id.nav_register);
        assertTrue(home.isFinishing());
        register signUp = next(register.class);
        assertEquals(View.GONE, signUp.findViewById(R.id.btn_sinregistrar).getVisibility());
        signUp.onBackPressed();
        next(main.class);
    }

    /** The header counts the news marked favourite and to read. */
    @Test
    public void headerCountsFavouritesAndToRead() throws Exception {
        main home = withNews();
        TextView favourites = home.findViewById(R.id.textFavorite), toRead = home.findViewById(R.id.textNotification);
        assertEquals("0", favourites.getText().toString());
        mark(home, 0, R.id.btn_favorite);
        mark(home, 1, R.id.btn_favorite);
        mark(home, 1, R.id.btn_porleer);
        assertEquals("2", favourites.getText().toString());
        assertEquals("1", toRead.getText().toString());
    }

    @Test
    public void backTwiceLeavesMain() throws Exception {
        main home = Accounts.signedIn();
        home.onBackPressed();
        // after 2 s the first back is forgotten
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        // One press inside a fresh window does not finish the activity; the second press inside
        // that window does.
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
