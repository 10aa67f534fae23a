package app.lorvivex.ui;

import org.junit.Test;

import app.lorvivex.Accounts;
import app.lorvivex.Screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 23 and 24: main's drawer, and leaving main. */
public class DrawerTest extends Screens {

    @Test
    public void backTwiceLeavesMain() throws Exception {
        main screen = Accounts.signedIn();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
