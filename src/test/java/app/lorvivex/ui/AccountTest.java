package app.lorvivex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.dialog.NautaDialog;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tables.RepoDB;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.dev.sacot41.scviewpager.SCViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-7: launch, intro, sign up, validation, log in and password reset, then the rules they rest on. */
public class AccountTest extends Screens {

    /** The backend keeps its accounts for the whole run, so each test has its own address. */
    private final String user = "ana" + System.nanoTime() + "@mail.example";

    /** A device id, as every device has: validation compares nicks with it. */
    @Before
    public void device() {
        Accounts.device();
    }

    // ------------------------------------------------------------------ the jobs

    /** Job 2 (after job 1's first-run route): three pages with their dots; "listo" acts on the last one only. */
    @Test
    public void introPagesEndInSignUp() throws Exception {
        open(splash.class);
        wizard intro = next(wizard.class);
        SCViewPager pager = intro.findViewById(R.id.viewpager_main_activity);
        ViewGroup dots = intro.findViewById(R.id.dotsview_main);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        click(intro, R.id.textview_listo);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertEquals(R.drawable.drawable_dot_selected,
                shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        click(intro, R.id.textview_listo);
        next(register.class);
    }

    /** Job 3: a valid address and 8+ characters enable sign up; the terms and the eye; a new account goes to validation. */
    @Test
    public void signUpOpensValidation() throws Exception {
        register screen = open(register.class);
        EditText pass = screen.findViewById(R.id.editPass);
        type(screen, R.id.editUser, user);
        type(screen, R.id.editPass, "1234567");
        assertFalse(screen.findViewById(R.id.btn_login).isEnabled());
        type(screen, R.id.editPass, "12345678");
        assertTrue(screen.findViewById(R.id.btn_login).isEnabled());
        type(screen, R.id.editPass, "");
        assertFalse(screen.findViewById(R.id.btn_login).isEnabled());
        type(screen, R.id.editPass, "12345678");
        click(screen, R.id.imageViewEje);
        assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(screen, R.id.imageViewEje);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(screen, R.id.textTerminoa);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(text(terms.findViewById(R.id.html_text)).contains("Al registrarse acepta estos términos de uso."));
        terms.dismiss();
        click(screen, R.id.btn_login);
        next(validation.class);
        assertNotNull(backend.activationCode(user));
    }

    /** Job 5: a new code on request; 4+ characters enable the button; the mailed code activates the account. */
    @Test
    public void mailedCodeActivatesTheAccount() throws Exception {
        validation screen = signUp(user, "12345678");
        click(screen, R.id.textResendCode);
        alert("nuevo código de validación");
        type(screen, R.id.editValidation, "123");
        assertFalse(screen.findViewById(R.id.btn_validated).isEnabled());
        type(screen, R.id.editValidation, backend.activationCode(user));
        assertTrue(screen.findViewById(R.id.btn_validated).isEnabled());
        click(screen, R.id.btn_validated);
        next(wizardconfig3.class);
        assertEquals(1, savedUser().Active);
    }

    /** Job 6: an existing account logs in and goes on to setup. */
    @Test
    public void logInOpensSetup() throws Exception {
        accountOnServer(user, "12345678");
        login screen = loginScreen();
        enter(screen, user, "12345678");
        type(screen, R.id.editUser, "");
        assertFalse(screen.findViewById(R.id.btn_login).isEnabled());
        enter(screen, user, "12345678");
        next(wizardconfig3.class);
    }

    /** Job 7: the new password and address in NautaDialog, the mailed code in validation; then it logs in, the password kept sealed. */
    @Test
    public void resetPasswordThenLogIn() throws Exception {
        accountOnServer(user, "12345678");
        resetAndLogIn(loginScreen(), "abcdefgh");
        assertFalse(Accounts.keptInClear("abcdefgh"));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Job 1, the other routes: an inactive user row opens validation, a pending profile setup, otherwise main. */
    @Test
    public void launchRoutesBySavedUser() throws Exception {
        RepoDB repo = new RepoDB(RuntimeEnvironment.getApplication());
        UserinfoModel row = new UserinfoModel();
        row.Id = 7;
        row.Nick = row.Password = row.Version = row.Model = row.So = user;
        repo.UpdateTableUserInfo(row);
        open(splash.class);
        next(validation.class);
        row.Active = 1;
        repo.UpdateTableUserInfo(row);
        prefs().edit().putBoolean("updateprofile", true).commit();
        open(splash.class);
        next(wizardconfig3.class);
        prefs().edit().remove("updateprofile").commit();
        open(splash.class);
        next(main.class);
    }

    /** eRegister from sign up: an existing active account goes to setup; one not validated yet to validation (1005). */
    @Test
    public void signUpWithAnExistingAccount() throws Exception {
        backend.handle("u_reg", "{\"bdy\":{\"rmod\":2,\"usr\":\"new" + user + "\",\"pwd\":\"12345678\"}}");
        signUp("new" + user, "12345678");
        accountOnServer(user, "12345678");
        register screen = open(register.class);
        enter(screen, user, "12345678");
        next(wizardconfig3.class);
    }

    /** Error codes turn into their Spanish messages: a wrong password (1008), a reset for an unknown address (1003). */
    @Test
    public void logInErrorsAreTold() throws Exception {
        accountOnServer(user, "12345678");
        login screen = loginScreen();
        enter(screen, user, "87654321");
        alert("Usuario ó contraseña incorrecto").dismiss();
        askForCode(screen, "nadie" + user, "abcdefgh");
        alert("No existe el usuario");
    }

    /** Logging in with a new address signs it up: validation names the address, rejects a wrong code, takes the mailed one. */
    @Test
    public void logInWithNewAddressValidatesIt() throws Exception {
        login screen = loginScreen();
        enter(screen, user, "12345678");
        validation code = next(validation.class);
        assertEquals(user, text(code.findViewById(R.id.textEmail)));
        type(code, R.id.editValidation, "x" + backend.activationCode(user));
        click(code, R.id.btn_validated);
        alert("Código de validación incorrecto").dismiss();
        type(code, R.id.editValidation, backend.activationCode(user));
        click(code, R.id.btn_validated);
        next(wizardconfig3.class);
    }

    /** A reset after a sign up on the same install still resets the password (the screen's own flag picks the call). */
    @Test
    public void resetAfterSignUpOnThisInstall() throws Exception {
        accountOnServer(user, "12345678");
        validation code = signUp("new" + user, "12345678");
        click(code, R.id.textEmailQuestion);
        click(next(register.class), R.id.btn_changepass);
        resetAndLogIn(next(login.class), "abcdefgh");
    }

    /** A space typed or pasted into a field is dropped and the rest kept: register, login, NautaDialog, validation. */
    @Test
    public void typedSpacesAreDropped() throws Exception {
        register signUp = open(register.class);
        type(signUp, R.id.editPass, "  12345678");
        assertEquals("12345678", text(signUp.findViewById(R.id.editPass)));
        assertEquals(user, typeSpace(signUp.findViewById(R.id.editUser), user, 3));
        click(signUp, R.id.btn_changepass);
        login logIn = next(login.class);
        assertEquals(user, typeSpace(logIn.findViewById(R.id.editUser), user, 3));
        assertEquals("abcdefg", typeSpace(logIn.findViewById(R.id.editPass), "abcdefg", 4));
        assertFalse(logIn.findViewById(R.id.btn_login).isEnabled());
        click(logIn, R.id.btn_changepass);
        assertEquals("abcdefgh", typeSpace(ShadowDialog.getLatestDialog().findViewById(R.id.editPassNauta), "abcdefgh", 4));
        validation code = open(validation.class);
        assertEquals("1234", typeSpace(code.findViewById(R.id.editValidation), "1234", 2));
    }

    /** NautaDialog asking for the address alone (bChangePass) takes it without a password; a null title is no crash. */
    @Test
    public void nautaDialogForTheAddressAlone() {
        NautaDialog mail = new NautaDialog(open(login.class), true).setTitleText(null);
        mail.show();
        ((TextView) mail.findViewById(R.id.editCorreoNauta)).setText(user);
        assertTrue(mail.findViewById(R.id.btn_Ok).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** An account made and validated earlier, on another device. */
    private static void accountOnServer(String usr, String pwd) {
        backend.handle("u_reg", "{\"bdy\":{\"rmod\":2,\"usr\":\"" + usr + "\",\"pwd\":\"" + pwd + "\"}}");
        backend.handle("u_sacod", "{\"bdy\":{\"usr\":\"" + usr + "\",\"acod\":\"" + backend.activationCode(usr) + "\"}}");
    }

    /** The address and password typed into sign up or log in, then btn_login. */
    private static void enter(Activity screen, String usr, String pwd) {
        type(screen, R.id.editUser, usr);
        type(screen, R.id.editPass, pwd);
        click(screen, R.id.btn_login);
    }

    private static validation signUp(String usr, String pwd) throws Exception {
        register screen = open(register.class);
        enter(screen, usr, pwd);
        return next(validation.class);
    }

    /** Login as the app reaches it from sign up. */
    private static login loginScreen() throws Exception {
        click(open(register.class), R.id.btn_changepass);
        return next(login.class);
    }

    /** btn_changepass, then the address and the new password in NautaDialog. */
    private static void askForCode(login screen, String usr, String pwd) {
        click(screen, R.id.btn_changepass);
        Dialog mail = ShadowDialog.getLatestDialog();
        ((TextView) mail.findViewById(R.id.editCorreoNauta)).setText(usr);
        ((TextView) mail.findViewById(R.id.editPassNauta)).setText(pwd);
        tap(mail.findViewById(R.id.btn_Ok));
    }

    private void resetAndLogIn(login screen, String pwd) throws Exception {
        askForCode(screen, user, pwd);
        tap(alert("nuevo código de validación").findViewById(R.id.confirm_button));
        validation code = next(validation.class);
        type(code, R.id.editValidation, backend.activationCode(user));
        click(code, R.id.btn_validated);
        waitUntil("login filled in", () -> pwd.equals(text(screen.findViewById(R.id.editPass))));
        click(screen, R.id.btn_login);
        next(wizardconfig3.class);
    }

    /** Types a space at the cursor position, as a user would, and returns what the field then holds. */
    private static String typeSpace(EditText field, String text, int at) {
        field.setText(text);
        field.setSelection(at);
        field.getText().insert(at, " ");
        shadowOf(Looper.getMainLooper()).idle();
        return field.getText().toString();
    }

    /** Waits for the app's alert with this text. */
    private static SweetAlertDialog alert(String text) throws Exception {
        waitUntil("alert: " + text, () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText().contains(text));
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static UserinfoModel savedUser() {
        RepoDB repo = new RepoDB(RuntimeEnvironment.getApplication());
        repo.ReadTableUserInfo();
        return repo.getUserinfoModel();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mySharedPreferences", 0);
    }
}
