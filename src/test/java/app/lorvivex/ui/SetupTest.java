/*
 * Drives the setup wizard with Robolectric, from skipping registration through the mail, data and
 * wifi screens to the choice and order of subcategories. It then checks the stored profiles and
 * subcategories, the news the backend returns for them, and that settings show those profiles
 * again. It also checks that going back keeps each screen's choices, and that a choice stored
 * right after taking every subcategory off is kept. The helpers answer option dialogs, send real
 * touch events, and query the backend with the same request the app sends.
 */
package app.lorvivex.ui;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.woxthebox.draglistview.BoardView;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.model.ProfileModel;
import app.lorvivex.tables.RepoDB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the setup wizard, one profile per connection, subcategories and their order. */
public class SetupTest extends Screens {

    @Test
    public void setupSavesAndSendsTheProfile() throws Exception {
        Accounts.device();
        click(open(register.class), R.id.btn_sinregistrar);
        wizardconfig3 mail = next(wizardconfig3.class);             // headlines, as offered
        // tap sends touch events instead of calling performClick, so a view that takes no clicks
        // opens nothing; the null check below depends on that.
        tap(mail, R.id.textCantNoticiasNum2);                        // the full news' count is dimmed
        assertNull(ShadowDialog.getLatestDialog());
        click(mail, R.id.switchImgTitular);
        pick(mail, R.id.textCantNoticiasNum, R.id.rb5);
        pick(mail, R.id.textCalidadImgNum, R.id.rbMedium);
        click(mail, R.id.btn_siguiente);
        wizardconfig4 data = next(wizardconfig4.class);             // full news, images on, as offered
        pick(data, R.id.textCantNoticiasNum2, R.id.rb30);           // 10 to 50 here, 5 to 30 by mail
        pick(data, R.id.textCantImgNum, R.id.rb3);
        pick(data, R.id.textCalidadImgNum2, R.id.rbHigh);
        click(data, R.id.btn_siguiente);
        click(next(wizardconfig5.class), R.id.btn_siguiente);
        wizardconfig subcategories = next(wizardconfig.class);
        Accounts.choose(subcategories, "Nacional", "Tecnología");
        click(subcategories, R.id.btn_siguiente);
        wizardconfig2 order = next(wizardconfig2.class);
        drag(order, "Tecnología", "Nacional");
        click(order, R.id.btn_siguiente);
        main home = next(main.class);

        RepoDB db = new RepoDB(home);
        // The expected string lists News_Mode, News_Header_Pic_Mode, News_Detail_Pic_Mode,
        // New_Count and Media_qlt in that order, separated by single spaces.
        assertProfile("0 1 0 5 2", db.ReadTableProfile(1).get(0));
        assertProfile("1 1 3 50 3", db.ReadTableProfile(3).get(0));
        // The stored ids follow the order left by the drag, so Tecnología's 6 comes before
        // Nacional's 1.
        assertArrayEquals(new int[]{6, 1}, db.ReadTableCategoryUser());
        // the backend keeps what was sent: news of those subcategories, as each profile asks
        // (it sends each news once: the mail profile asks for Tecnología alone, data for the rest)
        int user = db.ReadTableUserInfo();
        // The test treats connection 1 as mail and 3 as data; the mail query lists only
        // subcategory 6, and the data query sends an empty list.
        JSONArray byMail = news(user, 1, "[6]"), byData = news(user, 3, "[]");
        // This passes when the id's digits occur in "1 6", which here means subcategory 1 or 6.
        for (int i = 0; i < byData.length(); i++)
            assertEquals(true, "1 6".contains(String.valueOf(byData.getJSONObject(i).getInt("subc"))));
        assertEquals("", byMail.getJSONObject(0).getString("det"));
        // The last data news must carry three media entries, the image count picked on the data
        // screen.
        assertEquals(3, byData.getJSONObject(byData.length() - 1).getJSONArray("med").length());

        // settings show the stored profile again: headlines with images
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ajuste, 0);
        ListView items = next(config.class).findViewById(R.id.listConfig);
        // getChildAt needs the list already laid out; position 4 is the fifth item, which opens
        // the mail screen.
        items.performItemClick(items.getChildAt(4), 4, 4);
        wizardconfig3 shown = next(wizardconfig3.class);
        assertTrue(((Switch) shown.findViewById(R.id.switchImgTitular)).isChecked());
        shown.onBackPressed();
        // Position 3, the fourth item, opens the data screen, which must show the image count of 3
        // stored above.
        items.performItemClick(items.getChildAt(3), 3, 3);
        assertEquals("3", ((TextView) next(wizardconfig4.class).findViewById(R.id.textCantImgNum)).getText().toString());
    }

    @Test
    public void wizardKeepsTheModeChosenAndOneSubcategory() throws Exception {
        Accounts.device();
        click(open(register.class), R.id.btn_sinregistrar);
        wizardconfig3 mail = next(wizardconfig3.class);
        click(mail, R.id.radioCompleta);
        click(mail, R.id.switchImgCompleta);
        pick(mail, R.id.textCantImgNum, R.id.rb3);
        click(mail, R.id.btn_siguiente);
        // Going back from the data screen must bring the mail screen back with its radio and image
        // count as left.
        click(next(wizardconfig4.class), R.id.btn_back);
        mail = next(wizardconfig3.class);
        assertTrue(((RadioButton) mail.findViewById(R.id.radioCompleta)).isChecked());
        assertEquals("3", ((TextView) mail.findViewById(R.id.textCantImgNum)).getText().toString());
        click(mail, R.id.btn_siguiente);
        click(next(wizardconfig4.class), R.id.btn_siguiente);
        wizardconfig5 wifi = next(wizardconfig5.class);
        click(wifi, R.id.radioTitulares);
        click(wifi, R.id.btn_siguiente);
        click(next(wizardconfig.class), R.id.btn_back);
        wifi = next(wizardconfig5.class);
        assertTrue(((RadioButton) wifi.findViewById(R.id.radioTitulares)).isChecked());
        click(wifi, R.id.btn_siguiente);
        wizardconfig subcategories = next(wizardconfig.class);
        Accounts.choose(subcategories);                             // untick them all: the last one stays
        click(subcategories, R.id.btn_siguiente);
        // The board counts one item, since the last subcategory cannot be unticked.
        assertEquals(1, ((BoardView) next(wizardconfig2.class).findViewById(R.id.board_view)).getItemCount());
    }

    /** Settings delete the subcategories taken off, then store the new choice, on one RepoDB. */
    @Test
    public void aChoiceStoredAfterAllWereTakenOffIsKept() {
        // Uses the application's own database, so ids left from earlier tests are deleted first,
        // one by one.
        RepoDB db = new RepoDB(RuntimeEnvironment.getApplication());
        for (int id : db.ReadTableCategoryUser()) db.DeleteSubCategoryUser(id);
        db.UpdateTableSubCategoryUser(new int[]{6, 1});
        assertArrayEquals(new int[]{6, 1}, db.ReadTableCategoryUser());
    }

    /** Opens a dialog from the screen, picks an option and confirms. */
    static void pick(android.app.Activity screen, int opener, int option) {
        click(screen, opener);
        // The dialog opened by the click is taken to be the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        dialog.findViewById(R.id.confirm_button).performClick();
        // Running the main looper lets work posted by the confirm button finish before the caller
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view as a finger does: a disabled one takes no click. */
    static void tap(android.app.Activity screen, int id) {
        View view = screen.findViewById(id);
        // Runs looper work due within 1.1 s, so the touch lands after anything the screen has
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at (1, 1), in the view's own coordinates, make a click only if
        // the view takes clicks.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Long-presses the named item and drags it onto the other, as a finger does. */
    static void drag(wizardconfig2 screen, String item, String onto) {
        View root = screen.getWindow().getDecorView();
        float[] from = centre(root, item), to = centre(root, onto);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // Holding the press for 800 ms without moving turns it into a long press, which starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Ten moves slide the item toward the target; from y 100 to y 300, step 5 reaches 100 +
        // 190 × 5 / 10 = 195.
        for (int step = 1; step <= 10; step++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from[0], from[1] + (to[1] - from[1] - 10) * step / 10, 0));
        // Releasing 10 pixels above the target's centre drops the item just above it.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1] - 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Returns the window coordinates of the centre of the first view showing the text; a view at
     * (20, 40) that is 100 by 30 gives (70, 55). If no view shows the text, get(0) throws.
     */
    private static float[] centre(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /**
     * Joins the five profile fields with spaces so a whole profile is compared in one assertion.
     */
    private static void assertProfile(String expected, ProfileModel p) {
        assertEquals(expected, p.News_Mode + " " + p.News_Header_Pic_Mode + " " + p.News_Detail_Pic_Mode + " "
                + p.New_Count + " " + p.Media_qlt);
    }

    /**
     * For user 5 on connection 1 with "[6]", the request reads
     * {"id":5,"conn":1,"bdy":{"subc":[6]}}, and the news array is taken from the reply's ret.bdy.
     */
    private static JSONArray news(int user, int conn, String subcategories) throws Exception {
        String reply = backend.handle("g_news", "{\"id\":" + user + ",\"conn\":" + conn + ",\"bdy\":{\"subc\":" + subcategories + "}}");
        return new JSONObject(reply).getJSONObject("ret").getJSONObject("bdy").getJSONArray("news");
    }
}
