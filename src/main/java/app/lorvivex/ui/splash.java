/*
 * Decides which screen follows the splash and opens it after a pause. Each onStart loads the
 * database helper, copies the connection mode from preferences into DataGlobal, updates the
 * database, and stores a new RepoDB in DataGlobal. With no user row it opens wizard. An inactive
 * user goes to validation, and the updateprofile flag leads to wizardconfig3. Otherwise news and
 * publicity are preloaded into DataGlobal and main is opened. A worker thread waits, starts the
 * chosen screen and finishes the splash.
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.lorvivex.R;
import app.lorvivex.tables.ProfileOpenHelper;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.ProcessMessage;

import java.io.IOException;

public class splash extends AppCompatActivity {

    private ProfileOpenHelper mDBHelper = null;
    private SharedPreferences settings;
    public static final String MYPREFS = "mySharedPreferences";
    private SQLiteDatabase mDb;
    private int state = 0;
    private Thread thread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onStart() {
        super.onStart();

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        mDBHelper = ProfileOpenHelper.getInstance(this);
        settings = getApplicationContext().getSharedPreferences(MYPREFS, 0);
        // A missing connMode key gives mode 0.
        DataGlobal.setConnMode(settings.getInt("connMode", 0));
        try {
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            // An IOException from the update ends the app with an Error instead of going on to
            // read the database.
            throw new Error("UnableToUpdateDatabase");
        }

        final RepoDB repository = new RepoDB(this);
        DataGlobal.setRepository(repository);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) state = 1;
        else state = 1;

        final Intent nextIntent;
        // Only a count above zero counts as a stored user; zero or less sends a first run to the
        // wizard.
        if (repository.ReadTableUserInfo() > 0) {

            // The model goes into DataGlobal before Active is checked, so validation and
            // wizardconfig3 can read it too.
            DataGlobal.setUserinfoModel(repository.getUserinfoModel());

            if (repository.getUserinfoModel().Active == 0) {
                nextIntent = new Intent(this, validation.class);
            } else {
                if (settings.getBoolean("updateprofile", false))
                    nextIntent = new Intent(this, wizardconfig3.class);
                else {
                    // Only the path to main preloads news, publicity and publicity categories; the
                    // other screens start without them.
                    DataGlobal.setNewsHome(repository.ReadTableNews());
                    DataGlobal.setPublicityModel(repository.ReadTablePublicity());
                    DataGlobal.setPublicityCatModel(repository.ReadTablePublicityCat());
                    nextIntent = new Intent(this, main.class);
                }
            }

        } else {
            nextIntent = new Intent(this, wizard.class);
        }

        // The wait runs off the UI thread so onStart returns at once. It lasts at least 1500 ms,
        // and finish() in finally closes the splash even when the sleep is interrupted. A splash
        // shown again while it waits starts no second wait, so the next screen opens once.
        if (thread != null) return;
        thread = new Thread() {
            public void run() {
                try {
                    sleep(1500);
                    while (state == 0) sleep(2000);
                    if (state == 1) startActivity(nextIntent);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        };
        thread.start();
    }
}
