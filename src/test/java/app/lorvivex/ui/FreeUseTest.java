/*
 * Checks that btn_sinregistrar on a freshly opened register screen leads straight to
 * wizardconfig3.
 */
package app.lorvivex.ui;

import org.junit.Test;

import app.lorvivex.R;
import app.lorvivex.Screens;

/** Job 4: use the app without an account. */
public class FreeUseTest extends Screens {

    @Test
    public void withoutAccountGoesToSetup() throws Exception {
        register screen = open(register.class);
        click(screen, R.id.btn_sinregistrar);
        next(wizardconfig3.class);
    }
}
