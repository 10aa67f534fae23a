package app.lorvivex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.function.BooleanSupplier;

import app.lorvivex.tables.ProfileOpenHelper;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.ProcessMessage;
import backend.Backend;
import backend.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app's screens under Robolectric against the stand-in backend
 * (started once per run on this machine), with helpers that act as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    protected static final Backend backend = Server.start();

    /**
     * Each test is a fresh install, whose user grants the permissions the app asks for: the app's
     * singletons and shared state, the local broadcast receivers too, start empty. The device's
     * keystore is the stand-in of this sandbox.
     */
    @Before
    public void freshInstall() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        for (Class<?> c : new Class<?>[]{ProfileOpenHelper.class, DataGlobal.class, ComService.class, ProcessMessage.class})
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType() == String.class) continue;
                f.setAccessible(true);
                if (f.getType() == int.class) f.setInt(null, 0);
                else if (f.getType() == boolean.class) f.setBoolean(null, false);
                else if (!f.getType().isPrimitive()) f.set(null, null);
            }
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
        receivers.setAccessible(true);
        receivers.set(null, null);
    }

    /**
     * Lets the app's background work (picture downloads, and what their answers start) end before
     * the next test starts: it is over when a task queued behind it runs at once, a second after
     * the last one did.
     */
    @After
    public void settle() throws Exception {
        for (long waited = Long.MAX_VALUE; waited > 300; ) {
            long start = System.currentTimeMillis();
            boolean[] ran = new boolean[1];
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... none) {
                    ran[0] = true;
                    return null;
                }
            }.execute();
            waitUntil("the app's background work", () -> ran[0]);
            waited = System.currentTimeMillis() - start;
            for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates and shows an activity as the system would. */
    public static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The next activity the app starts within the given time, created and shown, or null. */
    public static Activity next(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null)
                return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
        }
        return null;
    }

    /** The next screen the app opens, which must be of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> screen) throws Exception {
        Activity shown = next(20000);
        assertNotNull("no screen opened, expected " + screen.getSimpleName(), shown);
        if (!screen.isInstance(shown))
            fail("opened " + shown.getClass().getSimpleName() + ", expected " + screen.getSimpleName());
        return (T) shown;
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view a little later, as a user would: the app drops a click within 1 s of the last. */
    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view " + id, view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
