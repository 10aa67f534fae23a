/*
 * Robolectric tests of what main offers beyond the list: sharing, letter size, search, favourite
 * and to-read lists, publicity banners with their statistics, and the sync of agencies, categories
 * and subcategories. Setup goes through withNews(), which refreshes and waits until news, pictures
 * and the new agency's logo are in and every download notification is gone; reopened() then
 * restarts from splash so the tabs show the stored banner. page() and list() find a tab's fragment
 * view. openNews() and tap() open a detail. enter(), popupItem(), drawer() and tapTab() simulate
 * input and idle the main looper, so posted work runs before the assertions. withText() and find()
 * walk view trees, and shared() unwraps the chooser intent.
 */
package app.lorvivex.ui;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Date;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.dialog.LetterSizeDialog;
import app.lorvivex.dialog.PublicityDialog;
import app.lorvivex.fragments.NewsTabsFragment;
import app.lorvivex.model.AgencyModel;
import app.lorvivex.model.CategoryModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.SubcategoryModel;
import app.lorvivex.model.downAgencyParams;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.task.downpicsAgencyTask;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.DataGlobal;
import cn.pedant.SweetAlert.SweetAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-20: share, letter size, search, favourites, publicity and sync, from main. */
public class NewsExtrasTest extends Screens {

    /**
     * Headers of two news the backend serves; openNews() matches rows against them exactly.
     */
    private static final String MARKET = "Abre el nuevo mercado del barrio", PHONE = "Un teléfono que se carga con luz";

    @Test
    public void sharesTheAppLinkAndANews() throws Exception {
        main home = withNews();
        click(home, R.id.imageShare);
        // The app link shared from main must carry the package id.
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains("id=app.lorvivex"));

        click(openNews(home, PHONE), R.id.imageShare);
        Intent news = shared();
        // (?s) lets .* run across line breaks: the text is the header, whitespace, then a body
        // starting with "El prototipo lleva".
        assertTrue(news.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)" + PHONE + "\\s+El prototipo lleva .*"));
        assertEquals("image/*", news.getType());
        Uri picture = news.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertTrue((news.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = home.getContentResolver().openInputStream(picture)) {
            assertTrue(IOUtils.toByteArray(in).length > 0);
        }
    }

    @Test
    public void letterSizeAppliesToDetailAndList() throws Exception {
        main home = withNews();
        // Baseline size of the first row's header on tab 0, taken before any size is chosen.
        float row = header(list(home, 0)).getTextSize();
        newsdetail detail = openNews(home, MARKET);
        TextView body = detail.findViewById(R.id.textDetail);
        float text = body.getTextSize();
        click(detail, R.id.btn_menu);
        popupItem("Tamaño de letra");
        Dialog sizes = ShadowDialog.getLatestDialog();
        assertTrue(sizes instanceof LetterSizeDialog);
        sizes.findViewById(R.id.rb3).performClick();
        sizes.findViewById(R.id.confirm_button).performClick();
        // Choosing rb3 stores 3 under textsizeDet, and the open detail's body grows at once.
        assertEquals(3, detail.getSharedPreferences("mySharedPreferences", 0).getInt("textsizeDet", 0));
        assertTrue(body.getTextSize() > text);

        // The list only picks up the new size when main is rebuilt from splash.
        open(splash.class);
        assertTrue(header(list(next(main.class), 0)).getTextSize() > row);
    }

    @Test
    public void searchListsMatchingNewsAndOpensOne() throws Exception {
        click(withNews(), R.id.btn_search);
        search screen = next(search.class);
        enter(screen, "Leones"); // a news of a subcategory the user did not choose, so not stored
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeSearchNone).getVisibility());
        enter(screen, "mercado");
        assertEquals(View.GONE, screen.findViewById(R.id.relativeSearchNone).getVisibility());
        ListView found = screen.findViewById(R.id.listNewsSearch);
        // "mercado" matches exactly one stored news, which opens to MARKET.
        assertEquals(1, found.getCount());
        tap(found, 0);
        assertEquals(MARKET, text(next(newsdetail.class), R.id.textHeaderDet));
    }

    /** Search matches the brief as well as the header, whatever the case; nothing typed finds none. */
    @Test
    public void searchMatchesBriefsInAnyCase() throws Exception {
        click(withNews(), R.id.btn_search);
        search screen = next(search.class);
        ListView found = screen.findViewById(R.id.listNewsSearch);
        // "PANEL SOLAR" does not appear in PHONE's header, so the single hit comes from the brief,
        // matched regardless of case.
        enter(screen, "PANEL SOLAR");
        assertEquals(1, found.getCount());
        assertEquals(PHONE, ((NewsModel) found.getAdapter().getItem(0)).Header);
        // An empty search shows the no-result panel and hides the results.
        enter(screen, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeSearchNone).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.relativeNewsFrag).getVisibility());
    }

    @Test
    public void favouritesAndToReadListsOpenTheirNews() throws Exception {
        main home = withNews();
        // Favourite and to-read are set from the detail's own buttons, one news each.
        click(openNews(home, MARKET), R.id.imageFav);
        click(openNews(home, PHONE), R.id.imageLeer);
        drawer(home, "Favoritos");
        profile lists = next(profile.class);
        ListView news = lists.findViewById(R.id.listNewsFav);
        assertEquals(1, news.getCount());
        assertEquals(MARKET, ((NewsModel) news.getAdapter().getItem(0)).Header);
        // The to-read list is shown in the same ListView, which again holds exactly one news.
        click(lists, R.id.imageBtnNotification);
        assertEquals(1, news.getCount());
        tap(news, 0);
        newsdetail detail = next(newsdetail.class);
        assertEquals(PHONE, text(detail, R.id.textHeaderDet));
        // A detail opened from the to-read list shows its status as "Por Leer".
        assertEquals("Por Leer", text(detail, R.id.textStatus));
    }

    @Test
    public void publicityShowsOpensClosesAndItsCountsGoWithTheNextRefresh() throws Exception {
        main home = reopened();
        View tab = page(home, 0);
        // On a reopened main, tab 0 shows the banner, and tapping it opens a PublicityDialog.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.relativeDown).getVisibility());
        assertEquals("Panadería La Espiga", text(tab, R.id.textHeaderPublic));
        tab.findViewById(R.id.relativeDown).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PublicityDialog);
        ShadowDialog.getLatestDialog().dismiss();
        tab.findViewById(R.id.btn_close).performClick();
        // btn_close hides the banner on this tab only.
        assertEquals(View.GONE, tab.findViewById(R.id.relativeDown).getVisibility());

        newsdetail detail = openNews(home, MARKET);
        assertEquals("Panadería La Espiga", text(detail, R.id.textHeaderPublic));
        click(detail, R.id.relativeDown);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PublicityDialog);
        ShadowDialog.getLatestDialog().dismiss();

        RepoDB repo = home.getRepoDB();
        assertArrayEquals(new int[]{3}, repo.ReadCountOfPubClick("P")); // shown on tabs 0 and 1 and in the detail
        assertArrayEquals(new int[]{2}, repo.ReadCountOfPubClick("V"));
        // Takes the date of the first "C" record and checks that the ids stored under it are just
        // {1}.
        assertArrayEquals(new int[]{1}, repo.ReadIdOfPub(repo.ReadDateOfPub("C")[0], "C", 0));
        click(home, R.id.btn_refresh);
        // The refresh sends the statistics; the test ends only once none of the three kinds has a
        // stored date left.
        waitUntil("statistics sent", () -> repo.ReadDateOfPub("P") == null && repo.ReadDateOfPub("V") == null
                && repo.ReadDateOfPub("C") == null);
    }

    /** A closed banner stays away for 10 minutes on its own tab, even when the tab is made again. */
    @Test
    public void closedBannerStaysAwayTenMinutesOnItsTab() throws Exception {
        main home = reopened();
        page(home, 0).findViewById(R.id.btn_close).performClick();
        // Closing stamps tab 0's entry with now plus 600000 ms (10 minutes); the 1 s margin allows
        // for the time between the click and this read.
        long away = DataGlobal.getLastPubCloseList().get(0).getTime() - System.currentTimeMillis();
        assertTrue(away > 599000 && away <= 600000);
        assertTrue(DataGlobal.getLastPubCloseList().get(1).before(new Date()));
        tapTab(home, 2);
        tapTab(home, 0);
        // After switching to tab 2 and back, tab 0's banner is still hidden, because it follows
        // the stamp rather than the old view's state.
        assertEquals(View.GONE, page(home, 0).findViewById(R.id.relativeDown).getVisibility());
        assertEquals(View.VISIBLE, page(home, 1).findViewById(R.id.relativeDown).getVisibility());
    }

    @Test
    public void firstRefreshSyncsAgenciesAndFetchesTheNewLogo() throws Exception {
        main home = Accounts.fromSplash();
        RepoDB repo = home.getRepoDB();
        // Agency 6 is absent until the first refresh brings it.
        assertNull(repo.ReadRecordAgency(6));
        click(home, R.id.btn_refresh);
        NotificationManager notes = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("download notification", () -> !shadowOf(notes).getAllNotifications().isEmpty());
        waitUntil("logo of the new agency", () -> repo.ReadRecordAgencyPic(6) != null);
        assertEquals("Agencia Litoral", repo.ReadRecordAgency(6).Name);
        // After the sync, the "A" sync object is at version 2.
        assertEquals(2, repo.ReadTableSyncObject("A").Version);
        waitUntil("downloads done", () -> shadowOf(notes).getAllNotifications().isEmpty());
    }

    @Test
    public void twoLogoDownloadsMadeAtOnceEachSaveTheirOwn() throws Exception {
        main home = Accounts.signedIn();
        RepoDB repo = home.getRepoDB();
        // Two task instances run at the same time; each must store the logo under its own agency
        // id.
        downpicsAgencyTask first = new downpicsAgencyTask(home), second = new downpicsAgencyTask(home);
        first.execute(new downAgencyParams(1, "ag1.png", true));
        second.execute(new downAgencyParams(2, "ag2.png", true));
        waitUntil("both logos", () -> repo.ReadRecordAgencyPic(1) != null && repo.ReadRecordAgencyPic(2) != null);
    }

    /** What s_all answers: changed items updated, new ones added (logos fetched), unknown ones deleted. */
    @Test
    public void syncAddsUpdatesAndDeletes() throws Exception {
        main home = Accounts.signedIn();
        RepoDB repo = home.getRepoDB();
        CategoryModel sports = new CategoryModel();
        sports.Id = 2; sports.Name = "Viejo"; sports.Version = 7; sports.IsActive = 1;
        // Category 2 is stored with a stale name and version, so the sync must rename it to
        // "Deportes".
        repo.UpdateTableCategory(sports, false);
        repo.DeleteSubCategory(19);
        SubcategoryModel gone = new SubcategoryModel();
        gone.Id = 40; gone.Name = "Cerrada"; gone.Version = 1; gone.IsActive = 1; gone.CategoryId = 1;
        // Subcategory 19 is removed and an unknown 40 added, so the sync must bring 19 back and
        // delete 40.
        repo.UpdateTableSubCategory(gone, true);
        AgencyModel north = repo.ReadRecordAgency(1);
        north.Name = "Vieja"; north.Version = 0;
        // Agency 1 gets a stale name and version 0, so the sync updates it and fetches its logo
        // again.
        repo.UpdateTableAgency(north, false);
        AgencyModel closed = new AgencyModel();
        closed.Id = 9; closed.Name = "Cerrada"; closed.Logo = "ag9.png"; closed.Version = 1; closed.IsActive = 1;
        repo.UpdateTableAgency(closed, true);

        repo.ReadTableUserInfo();
        // Sends the sync command directly, with the user's Id and 7 as its int arguments.
        new ComService(home, null, repo).SendBackend(ComService.TypeCommand.eSyncAll,
                new int[]{repo.getUserinfoModel().Id, 7}, null);
        waitUntil("logos of the new and changed agencies", () -> repo.ReadRecordAgencyPic(6) != null
                && repo.ReadRecordAgencyPic(1) != null);
        // The alert's text must match the app's wording exactly.
        assertEquals("Se agregró una Subcategoría", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals("Deportes", repo.ReadTableCategory().stream().filter(c -> c.Id == 2).findFirst().get().Name);
        assertEquals("Belleza", repo.GetSubCategory(19).Name);
        assertNull(repo.GetSubCategory(40));
        assertEquals("Agencia Norte", repo.ReadRecordAgency(1).Name);
        assertEquals("Agencia Litoral", repo.ReadRecordAgency(6).Name);
        assertNull(repo.ReadRecordAgency(9));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * main from splash after a refresh has brought the news, their pictures and the new agency's logo
     * (the downloads are over, so none is left running for the next test).
     */
    private static main withNews() throws Exception {
        main home = Accounts.fromSplash();
        click(home, R.id.btn_refresh);
        RepoDB repo = home.getRepoDB();
        NotificationManager notes = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // All three must hold together: tab 0 has rows, agency 6 has its logo, and no download
        // notification is left.
        waitUntil("news, pictures and logo", () -> list(home, 0).getCount() > 0
                && repo.ReadRecordAgencyPic(6) != null && shadowOf(notes).getAllNotifications().isEmpty());
        // A dialog is expected after the refresh and is dismissed; this throws if none was shown.
        ShadowDialog.getLatestDialog().dismiss();
        return home;
    }

    /** main opened again from splash once the news and publicity are stored: its tabs show the banner. */
    private static main reopened() throws Exception {
        withNews();
        open(splash.class);
        return next(main.class);
    }

    private static View page(main home, int tab) {
        // Only NewsTabsFragments with a view are considered, matched by the position stored in
        // their arguments; the first match wins.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof NewsTabsFragment && FragmentPagerItem.getPosition(f.getArguments()) == tab && f.getView() != null)
                return f.getView();
        // No tab fragment with a view at that position fails the test.
        throw new AssertionError("no tab " + tab);
    }

    private static ListView list(main home, int tab) {
        return page(home, tab).findViewById(R.id.listNews);
    }

    private static newsdetail openNews(main home, String header) throws Exception {
        ListView list = list(home, 0);
        for (int row = 0; row < list.getCount(); row++)
            if (((NewsModel) list.getAdapter().getItem(row)).Header.equals(header)) {
                tap(list, row);
                return next(newsdetail.class);
            }
        throw new AssertionError("not listed: " + header);
    }

    private static void tap(ListView list, int row) {
        // Idling first lets the list lay out its children.
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed by visible position, so the row is offset by the first visible one;
        // for example row 5 with first visible 3 is child 2.
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        // An off-screen row has no child, so a view is built from the adapter for the click.
        if (view == null) view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, 0);
        // Lets work posted by the click handler, such as starting the detail, run before next() is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView header(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // The first visible child's header; the idle before it ensures the row has been laid out.
        return list.getChildAt(0).findViewById(R.id.textHeader);
    }

    private static String text(Object screen, int id) {
        // Works with either a View or an Activity; anything else throws ClassCastException.
        View v = screen instanceof View ? ((View) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Types the text and presses Enter on the keyboard. */
    private static void enter(search screen, String text) {
        type(screen, R.id.editSearch, text);
        View edit = screen.findViewById(R.id.editSearch);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Both key-down and key-up are sent, then the looper idles so the search runs before the
        // caller's assertions.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the popup menu now shown. */
    private static void popupItem(String title) {
        View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a view holding one; titles are
        // compared exactly.
        ListView items = menu instanceof ListView ? (ListView) menu : find(menu, ListView.class);
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                tap(items, i);
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the drawer and taps the item with the title. */
    private static void drawer(main home, String title) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idle();
        // The CheckedTextView holding the title is not itself clickable, so the code climbs its
        // parents up to the first clickable one, the menu row.
        View item = withText(home.findViewById(R.id.nav_view), title);
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapTab(main home, int tab) {
        // The first child of viewpagertab holds the tab title views in tab order.
        ViewGroup titles = (ViewGroup) ((ViewGroup) home.findViewById(R.id.viewpagertab)).getChildAt(0);
        titles.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's menu entry with the text. */
    private static View withText(View v, String text) {
        // Depth-first search; the first CheckedTextView with exactly this text wins, and null
        // means none.
        if (v instanceof CheckedTextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> kind) {
        // Depth-first search, returning the first view of the kind, or null when none is found.
        if (kind.isInstance(v)) return kind.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }

    /** The intent sent through the chooser the app started. */
    private static Intent shared() {
        // Pops the next start on the application, which must be a chooser wrapping an ACTION_SEND
        // intent under EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
