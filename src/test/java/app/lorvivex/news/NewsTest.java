/*
 * Drives the main, newsdetail and splash screens against the backend and checks what the user sees
 * together with what RepoDB then holds. Most tests start from Accounts.fromSplash(), fetch the
 * account's news with refresh, change stored rows through repo, and reopen splash so that main is
 * built again from the stored news. The answer helper waits for each result dialog the app shows,
 * reads its text and closes it. It keeps the last closed dialog in a static field so that the next
 * call waits for a new one. The list, row and at helpers find a news by id in the lists of main's
 * tabs.
 */
package app.lorvivex.news;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.model.NewsFavLikedModel;
import app.lorvivex.model.NewsModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.downParams;
import app.lorvivex.task.downloadTask;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.ProcessMessage;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.ui.main;
import app.lorvivex.ui.newsdetail;
import app.lorvivex.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-14: the news in main's tabs, refresh, reading, marks and pictures. */
public class NewsTest extends Screens {

    /**
     * Reads and writes the rows the app itself stores, both to set up a case and to check what a
     * screen did.
     */
    private final RepoDB repo = new RepoDB(RuntimeEnvironment.getApplication());

    /** Main from splash again, after the account's news were fetched once. */
    main withNews() throws Exception {
        // The pictures of the fetched news are downloaded in the background after the refresh, so
        // the test waits until every stored news has Pic1.
        refresh(Accounts.fromSplash());
        waitUntil("the pictures", () -> {
            for (NewsModel n : repo.ReadTableNews()) if (n.Pic1 == null) return false;
            return true;
        });
        // Going through splash again makes main rebuild its tabs from the stored news; next waits
        // for splash to start it.
        open(splash.class);
        return next(main.class);
    }

    /** Taps btn_refresh and closes the answer's dialog; returns its text. */
    static String refresh(main screen) throws Exception {
        // Screens' click first waits 1.1 s, so the tap is not dropped as too close to a previous
        // one.
        click(screen, R.id.btn_refresh);
        return answer();
    }

    /** The text of the dialog the app shows next, after closing it with its button. */
    static String answer() throws Exception {
        // A one-element array lets the lambda hand the dialog it found back out.
        Dialog[] shown = new Dialog[1];
        // ShadowDialog keeps returning the latest dialog even after it is closed. Skipping the one
        // closed last and requiring isShowing makes each call wait for a fresh dialog.
        waitUntil("a dialog", () -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0] != answered && shown[0].isShowing());
        answered = shown[0];
        // The app's result dialogs are SweetAlert dialogs, so the text and the button are found by
        // that library's ids.
        String text = ((TextView) shown[0].findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
        shown[0].findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Idling runs whatever the confirm button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /**
     * Static because answer is static; it only has to differ from the next dialog, so a value left
     * from an earlier test does no harm.
     */
    private static Dialog answered;

    static ListView list(main screen, int tab) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Each tab's page is a fragment with its own listNews, reached through the pager's
        // FragmentPagerItemAdapter.
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(tab).getView().findViewById(R.id.listNews);
    }

    /** Taps the news with that id in tab 0: its detail screen opens. */
    static newsdetail read(main screen, int id) throws Exception {
        ListView list = list(screen, 0);
        // The click goes through the ListView with the row's view and position, as a real tap on
        // that row would.
        list.performItemClick(row(list, id), at(list, id), 0);
        return next(newsdetail.class);
    }

    /** A stored news without its text, as the news-header mode leaves it. */
    void withoutText(int id) {
        NewsModel n = repo.ReadRecordNews(id);
        // An empty Detail makes the detail screen fetch the text instead of showing a stored one.
        n.Detail = "";
        repo.UpdateTableNews(n);
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static List<String> headers(ListView list) {
        List<String> shown = new ArrayList<>();
        // The adapter items are the NewsModel rows, so their headers are exactly what the tab
        // lists.
        for (int i = 0; i < list.getCount(); i++) shown.add(((NewsModel) list.getItemAtPosition(i)).Header);
        return shown;
    }

    static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list, because the tests check which news a tab
        // shows, not their order.
        java.util.Collections.sort(list);
        return list;
    }

    static int at(ListView list, int id) {
        for (int i = 0; i < list.getCount(); i++) if (((NewsModel) list.getItemAtPosition(i)).NewsId == id) return i;
        // Fails the test with the missing id instead of returning -1.
        throw new AssertionError("news " + id + " not listed");
    }

    /** The row of the news with that id, scrolled into view. */
    static View row(ListView list, int id) {
        int pos = at(list, id);
        // setSelection scrolls the row into view, and idling lays it out. The child index is
        // relative to the first visible row: position 5 with row 3 first visible is child 2.
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    @Test
    public void tabsListTheStoredNewsOfEachCategory() throws Exception {
        main screen = withNews();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Three pages: "Todas" plus the two categories of the account.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Todas", pager.getAdapter().getPageTitle(0));
        assertEquals("Tecnociencia", pager.getAdapter().getPageTitle(2)); // Tecnología's category
        assertEquals(Arrays.asList("Abre el nuevo mercado del barrio", "Nuevas rutas de autobús", "Un teléfono que se carga con luz"),
                sorted(headers(list(screen, 0))));
        SmartTabLayout tabs = screen.findViewById(R.id.viewpagertab);
        // Tapping the third tab is expected to move the pager to page 2.
        tabs.getTabAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList("Un teléfono que se carga con luz"), headers(list(screen, 2)));
        assertEquals(Arrays.asList("Abre el nuevo mercado del barrio", "Nuevas rutas de autobús"), sorted(headers(list(screen, 1))));
        // The row shows the name of its subcategory, not an id.
        assertEquals("Nacional", ((TextView) row(list(screen, 1), 9).findViewById(R.id.text_subcatego)).getText().toString());
    }

    @Test
    public void pullingTheListFetchesNewsAndTheirPictures() throws Exception {
        main screen = Accounts.fromSplash();
        ListView list = list(screen, 0);
        // A fresh account has no stored news, so the list starts empty.
        assertEquals(0, list.getCount());
        // A pull runs the same fetch as btn_refresh; its result dialog reports the 3 news
        // received.
        pull(screen.findViewById(R.id.swiperefresh));
        assertEquals("Se descargaron 3 Noticias", answer());
        assertEquals(3, list.getCount());
        // Pictures arrive after the list does, so the test waits for news 3's first one.
        waitUntil("the pictures", () -> repo.ReadRecordNews(3).Pic1 != null);
    }

    @Test
    public void aRefreshBringsOnlyTheNewsNotYetReceived() throws Exception {
        main screen = Accounts.fromSplash();
        assertEquals("Se descargaron 3 Noticias", refresh(screen));
        // Deleting news 9 locally must not bring it back: the next refresh is expected to report
        // nothing new.
        NewsModel deleted = repo.ReadRecordNews(9);
        deleted.IsDelete = "Y";
        repo.UpdateTableNews(deleted);
        assertEquals("¡No hay Noticias Nuevas!", refresh(screen));
        // The backend's news list is private, so reflection reaches it to add news 50, a copy of
        // the first news with a new header.
        java.lang.reflect.Field data = backend.Backend.class.getDeclaredField("data");
        data.setAccessible(true);
        JsonArray news = ((JsonObject) data.get(backend)).getAsJsonArray("news");
        JsonObject added = news.get(0).getAsJsonObject().deepCopy();
        added.addProperty("id", 50);
        added.addProperty("hder", "Llega la feria del libro");
        news.add(added);
        // The backend runs for the whole test run, so the added news is removed even if the
        // assertion fails.
        try {
            assertEquals("Se descargaron 1 Noticias", refresh(screen));
        } finally {
            news.remove(added);
        }
        open(splash.class);
        // After a rebuild, tab 0 shows news 50 and still leaves out the deleted news 9.
        assertEquals(Arrays.asList("Abre el nuevo mercado del barrio", "Llega la feria del libro", "Un teléfono que se carga con luz"),
                sorted(headers(list(next(main.class), 0))));
    }

    @Test
    public void twoPictureDownloadsMadeAtOnceEachSaveTheirOwn() throws Exception {
        main screen = withNews();
        // Two tasks on one screen ask at once for picture 2 of news 3 and of news 1. Each news is
        // expected to end up with its own Pic2.
        downloadTask first = new downloadTask(screen, 0, ComService.MediaQuality.eLow);
        downloadTask second = new downloadTask(screen, 0, ComService.MediaQuality.eLow);
        first.execute(new downParams(3, "n3_2.png", 2));
        second.execute(new downParams(1, "n1_2.png", 2));
        for (int id : new int[]{3, 1})
            waitUntil("picture 2 of news " + id, () -> repo.ReadTablePicsEntity(id) != null && repo.ReadTablePicsEntity(id).Pic2 != null);
    }

    /** Drags the list down as a finger does until the spinner lets go. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The finger goes down at y 100, moves in steps of 60 from 120 to 900 (14 moves) and lifts
        // at 900, far enough for the spinner to start.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 60)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the pull lets the spinner go", swipe.isRefreshing());
        // the spinner's end-of-animation tells the listener; Robolectric draws no frames to end it
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void tappingANewsShowsItWholeAndRecordsTheView() throws Exception {
        main home = withNews();
        // News 3 is left at once through back, so no view should be recorded for it.
        read(home, 3).onBackPressed();
        newsdetail detail = read(home, 9);
        assertEquals("Nuevas rutas de autobús", text(detail, R.id.textHeaderDet));
        assertEquals("Noticias Mirador", text(detail, R.id.text_agencia));
        assertEquals("12 Mar", text(detail, R.id.text_fecha));
        assertEquals("Elena Cruz", text(detail, R.id.text_writer));
        assertNotNull(((ImageView) detail.findViewById(R.id.imgHeader)).getDrawable());
        assertTrue(text(detail, R.id.textDetail).contains("tendrán paradas nuevas"));
        // The view mark is stored some time after the screen opens, so the test waits for it. A
        // "C" mark is expected alongside it.
        waitUntil("the view recorded", () -> repo.ReadTableNewsFav(9, "V", null) != null);
        assertNotNull(repo.ReadTableNewsFav(9, "C", null));
        assertNull("a news left at once is not viewed", repo.ReadTableNewsFav(3, "V", null));
    }

    @Test
    public void theMissingTextOfANewsIsFetched() throws Exception {
        refresh(Accounts.fromSplash());
        withoutText(9);
        open(splash.class);
        newsdetail detail = read(next(main.class), 9);
        // The text arrives from the backend after the screen opens, and is then expected to be
        // stored too.
        waitUntil("the text", () -> text(detail, R.id.textDetail).contains("tendrán paradas nuevas"));
        assertTrue(repo.ReadRecordNews(9).Detail.contains("paradas nuevas"));
    }

    /** A news screen left before takes no part when another news' text comes, even once its news is deleted. */
    @Test
    public void aNewsLeftBeforeTakesNoPartInALaterFetch() throws Exception {
        refresh(Accounts.fromSplash());
        withoutText(9);
        withoutText(3);
        // The favourite keeps news 3 stored after DeleteNews below, so it can still be opened and
        // fetched.
        repo.UpdateTableNewsFav(new NewsFavLikedModel(3, "2024-03-12", "F"));
        open(splash.class);
        newsdetail left = read(next(main.class), 9);
        waitUntil("the text", () -> text(left, R.id.textDetail).contains("tendrán paradas nuevas"));
        left.onBackPressed();
        // The left screen is destroyed, so only the new screen should take the later answer.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(left);
        repo.DeleteNews();                                   // as the settings' item 8 does: the favourite stays
        // NewsType 1 opens the detail the way the favourites list does.
        Intent intent = new Intent(left, newsdetail.class).putExtra("NewsId", 3).putExtra("NewsType", 1);
        newsdetail detail = Robolectric.buildActivity(newsdetail.class, intent).setup().get();
        waitUntil("the text", () -> text(detail, R.id.textDetail).contains("carga un tercio"));
    }

    @Test
    public void marksInTheDetailAreStoredAndTakenBack() throws Exception {
        newsdetail detail = read(withNews(), 9);
        // Each tap goes through Screens' click, which waits 1.1 s, so no mark is dropped as too
        // quick.
        for (int mark : new int[]{R.id.imageFav, R.id.imageLeer, R.id.imageLike}) click(detail, mark);
        for (String type : new String[]{"F", "R", "L"}) assertNotNull(type, repo.ReadTableNewsFav(9, type, null));
        // A second tap on the favourite takes it back, while the "R" mark stays.
        click(detail, R.id.imageFav);
        assertNull(repo.ReadTableNewsFav(9, "F", null));
        assertEquals(1, repo.ReadCountNewsFav("R"));
    }

    @Test
    public void multiselectMarksFetchesAndDeletes() throws Exception {
        refresh(Accounts.fromSplash());
        withoutText(9);
        open(splash.class);
        main screen = next(main.class);
        ListView list = list(screen, 0);
        // A long press starts selection; textSelect then shows how many news are selected.
        row(list, 9).performLongClick();
        assertEquals("1", text(screen, R.id.textSelect));
        click(screen, R.id.btn_favorite);
        assertEquals("Noticias agregadas a Favoritos", answer());
        click(screen, R.id.btn_porleer);
        assertEquals("Noticias agregadas a Por Leer", answer());
        click(screen, R.id.btn_get_detail);
        assertEquals("Noticias descargadas", answer());
        assertTrue(repo.ReadRecordNews(9).Detail.contains("paradas nuevas"));
        click(screen, R.id.btn_delete);
        // Delete first asks for confirmation; this answer closes that question, and the next one
        // is the result.
        answer();
        assertEquals("Se eliminaron las Noticias", answer());
        assertEquals(Arrays.asList("Abre el nuevo mercado del barrio", "Un teléfono que se carga con luz"), sorted(headers(list)));
        assertEquals("Y", repo.ReadRecordNews(9).IsDelete);
        // The news is flagged "Y" and leaves the list, but its favourite mark stays.
        assertEquals(1, repo.ReadCountNewsFav("F"));
    }

    @Test
    public void morePicturesOfANewsShowInItsGallery() throws Exception {
        newsdetail detail = read(withNews(), 1);
        RecyclerView gallery = detail.findViewById(R.id.horizontal_images);
        // 3 of its 4 pictures are left to fetch: 2, then the last one
        for (int shown = 2; shown <= 3; shown++) {
            click(detail, R.id.btn_menu);
            ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            // Position 1 of the popup menu opens the dialog that asks how many pictures to fetch.
            menu.performItemClick(null, 1, 1);
            Dialog amount = ShadowDialog.getLatestDialog();
            ((RadioButton) amount.findViewById(shown == 2 ? R.id.rb2 : R.id.rb1)).setChecked(true);
            amount.findViewById(R.id.confirm_button).performClick();
            assertEquals("Se descargaron las imágenes", answer());
            // Copied into a local variable so the lambda can use the loop's value.
            int count = shown;
            waitUntil("the gallery", () -> gallery.getAdapter() != null && gallery.getAdapter().getItemCount() == count);
        }
        // Measuring and laying out the gallery makes it create the view holders that the next line
        // looks up.
        gallery.measure(0, 0);
        gallery.layout(0, 0, 1000, 200);
        View second = gallery.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnail_image);
        // Clicks within 1 s of the last one are dropped, so the clock moves on 1.1 s first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        second.performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertEquals("Imagen 2", ((TextView) photo.findViewById(R.id.txt_photo_current_position)).getText().toString());
        View image = photo.findViewById(R.id.img_photo_gallery_detail);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 600 to x 100 in 200 ms is expected to move the photo dialog on from
        // picture 2 to picture 3.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals("Imagen 3", ((TextView) photo.findViewById(R.id.txt_photo_current_position)).getText().toString());
        photo.dismiss();
        detail.onBackPressed();
        assertTrue("back leaves the detail", detail.isFinishing());
    }

    /**
     * A depth-first search that returns the first ListView inside the view, or null when there is
     * none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void withOnlyTheTabAllDeletingNewsRefreshesTheList() throws Exception {
        refresh(Accounts.fromSplash());
        // the server withdrew the account's two categories, as a sync's catg.del does
        repo.DeleteCategory(1);
        repo.DeleteCategory(3);
        open(splash.class);
        main screen = next(main.class);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        row(list(screen, 0), 9).performLongClick();
        click(screen, R.id.btn_delete);
        answer();
        assertEquals("Se eliminaron las Noticias", answer());
        // Three fetched news minus the deleted one leave 2 in the list.
        assertEquals(2, list(screen, 0).getCount());
    }

    @Test
    public void theTextOfANewsOutOfTheListKeepsItStoredAndOut() throws Exception {
        refresh(Accounts.fromSplash());
        withoutText(9);
        NewsModel n = repo.ReadRecordNews(9);
        // News 9 is flagged deleted but kept stored through its favourite mark.
        n.IsDelete = "Y";
        repo.UpdateTableNews(n);
        repo.UpdateTableNewsFav(new NewsFavLikedModel(9, "2024-03-12", "F"));
        open(splash.class);
        main screen = next(main.class);
        // opened as the favourites list opens it
        Intent intent = new Intent(screen, newsdetail.class).putExtra("NewsId", 9).putExtra("NewsType", 1);
        newsdetail detail = Robolectric.buildActivity(newsdetail.class, intent).setup().get();
        waitUntil("the text", () -> text(detail, R.id.textDetail).contains("tendrán paradas nuevas"));
        // Storing the fetched text must keep the news' other columns.
        assertEquals("Nuevas rutas de autobús", repo.ReadRecordNews(9).Header);
        // The news must stay out of the home list even after its text is stored.
        assertFalse(ProcessMessage.checkNews(DataGlobal.getNewsHome(), 9));
    }

    @Test
    public void anErrorAnswerIsShownAndRefreshCanBeTriedAgain() throws Exception {
        main screen = Accounts.fromSplash();
        // ReadTableUserInfo loads the stored user before getUserinfoModel returns it.
        repo.ReadTableUserInfo();
        UserinfoModel user = repo.getUserinfoModel();
        // An id the backend does not know makes it answer with an error instead of news.
        user.Id = 99999;
        repo.UpdateTableUserInfo(user);
        assertEquals("El usuario no está habilitado para usar el sistema", refresh(screen));
        // The same message on a second try shows that refresh still works after an error answer.
        assertEquals("El usuario no está habilitado para usar el sistema", refresh(screen));
    }
}
