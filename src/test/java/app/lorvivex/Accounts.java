package app.lorvivex;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;

import app.lorvivex.tables.ProfileOpenHelper;
import app.lorvivex.ui.main;
import app.lorvivex.ui.register;
import app.lorvivex.ui.splash;
import app.lorvivex.ui.validation;
import app.lorvivex.ui.wizardconfig;
import app.lorvivex.ui.wizardconfig2;
import app.lorvivex.ui.wizardconfig3;
import app.lorvivex.ui.wizardconfig4;
import app.lorvivex.ui.wizardconfig5;

import static app.lorvivex.Screens.click;
import static app.lorvivex.Screens.next;
import static app.lorvivex.Screens.open;
import static org.robolectric.Shadows.shadowOf;

/** Accounts made through the app's own screens, for the tests that need a signed-in user. */
public final class Accounts {

    private Accounts() {
    }

    /**
     * A free account (register's btn_sinregistrar), set up as a user does with the profiles as
     * offered and the subcategories Nacional and Tecnología (ids 1 and 6, two categories, which the
     * backend's news cover): returns the main screen shown at the end.
     */
    public static main signedIn() throws Exception {
        device();
        click(open(register.class), R.id.btn_sinregistrar);
        click(next(wizardconfig3.class), R.id.btn_siguiente);
        click(next(wizardconfig4.class), R.id.btn_siguiente);
        click(next(wizardconfig5.class), R.id.btn_siguiente);
        wizardconfig subcategories = next(wizardconfig.class);
        choose(subcategories, "Nacional", "Tecnología");
        click(subcategories, R.id.btn_siguiente);
        click(next(wizardconfig2.class), R.id.btn_siguiente);
        return next(main.class);
    }

    /** main reached from splash on a registered account, as the app is started again. */
    public static main fromSplash() throws Exception {
        signedIn();
        open(splash.class);
        return next(main.class);
    }

    /** Whether the preferences or the user row hold this password as it was typed. */
    public static boolean keptInClear(String secret) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.getSharedPreferences(validation.MYPREFS, 0).getAll().containsValue(secret)) return true;
        try (Cursor row = ProfileOpenHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT password, passint FROM userinfo", null)) {
            while (row.moveToNext()) if (secret.equals(row.getString(0)) || secret.equals(row.getString(1))) return true;
        }
        return false;
    }

    /** A device id of its own, as a real device has (Robolectric has none): free accounts use it. */
    public static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
    }

    /**
     * Taps the subcategory buttons of the setup list, scrolling it as a user does, so that just the
     * named ones stay chosen; ends with the list scrolled to its "Siguiente" row.
     */
    public static void choose(wizardconfig screen, String... names) {
        List<String> wanted = Arrays.asList(names);
        ListView list = screen.findViewById(R.id.listCatego);
        // choose first, then drop the rest, as the screen keeps at least one chosen
        for (boolean picking : new boolean[]{true, false})
            for (int pos = 0; pos < list.getCount(); pos++) {
                list.setSelection(pos);
                shadowOf(Looper.getMainLooper()).idle();
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                if (row == null || row.findViewById(R.id.parent_linearlayout) == null) continue;
                android.view.ViewGroup fields = row.findViewById(R.id.parent_linearlayout);
                for (int i = 0; i < fields.getChildCount(); i++) {
                    View field = fields.getChildAt(i);
                    if (field.findViewById(R.id.text_subcatego) == null) continue;
                    boolean want = wanted.contains(((TextView) field.findViewById(R.id.text_subcatego)).getText().toString());
                    boolean on = field.findViewById(R.id.checkMark).getVisibility() == View.VISIBLE;
                    if (want == picking && want != on) field.findViewById(R.id.btn_subcatego).performClick();
                }
            }
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
