/*
 * Robolectric tests that open the splash class and then call next with the wizard class: once with
 * nothing stored, and once with a profile.db left at schema version 49 that holds only a
 * subcategory table.
 */
package app.lorvivex.ui;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.lorvivex.Screens;

/** Job 1: splash routes the launch. */
public class StartTest extends Screens {

    @Test
    public void firstRunOpensTheIntro() throws Exception {
        open(splash.class);
        next(wizard.class);
    }

    @Test
    public void anInstallFromBeforeVersion50StartsAsAFirstRun() throws Exception {
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("profile.db", 0, null);
        old.execSQL("create table subcategory(_id integer primary key, name text)");
        old.setVersion(49);
        old.close();
        open(splash.class);
        next(wizard.class);
    }
}
