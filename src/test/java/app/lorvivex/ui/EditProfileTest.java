/*
 * Robolectric tests of the edit-profile screen: the Nauta mail account with its validation and eye
 * toggle, the profile photo picked through PhotoDialog, and the masked password of a user/password
 * account. Each test checks storage by reopening screens, or by reloading the RepoDB user row
 * after onBackPressed, so it expects the data to be saved by the time the screen is left.
 * pickPhoto() picks a source in the dialog, takes the started pick and answers it with
 * receiveResult.
 */
package app.lorvivex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.lorvivex.Accounts;
import app.lorvivex.R;
import app.lorvivex.Screens;
import app.lorvivex.dialog.PhotoDialog;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tables.RepoDB;

import static app.lorvivex.ui.DrawerTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: edit profile. */
public class EditProfileTest extends Screens {

    static int photoWidth(ImageView view) {
        // Measures the picture through its width; this throws ClassCastException if the view holds
        // anything other than a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** Picks camera or gallery in the PhotoDialog the picture opens, and answers the started pick. */
    static void pickPhoto(editprofile screen, int source, String action, int result, Intent data) {
        click(screen, R.id.imageUser);
        PhotoDialog dialog = (PhotoDialog) ShadowDialog.getLatestDialog();
        // The source radio button must be set before confirm_button, which starts the pick for
        // that source.
        dialog.findViewById(source).performClick();
        dialog.findViewById(R.id.confirm_button).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // Also removes this start from the application's queue, so later reads of that queue do
        // not pick it up.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // to another app
        assertEquals(action, pick.intent.getAction());
        // receiveResult hands the code and data to the screen's onActivityResult; data may be
        // null, as in the cancel case.
        shadowOf(screen).receiveResult(pick.intent, result, data);
    }

    @Test
    public void mailAccountAndPhotoAreSavedAndShownAgain() throws Exception {
        drawer(Accounts.signedIn(), R.id.nav_editarperfil);
        editprofile screen = next(editprofile.class);
        EditText mail = screen.findViewById(R.id.editCorreoNauta);
        type(screen, R.id.editCorreoNauta, "pepe@nauta");
        assertNotNull(mail.getError());
        type(screen, R.id.editCorreoNauta, "pepe@nauta.cu");
        assertNull(mail.getError());
        type(screen, R.id.editPassNauta, "clave1234");
        click(screen, R.id.imageViewEjeNauta);
        // After the eye is tapped, the field must have exactly the visible-password input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) screen.findViewById(R.id.editPassNauta)).getInputType());
        click(screen, R.id.btn_Ok);

        // A 300×300 PNG is registered under a content URI, so the gallery result can be read back
        // through the screen's content resolver.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        pickPhoto(screen, R.id.rbGallery, Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(uri));
        screen.onBackPressed();

        // Starting again from splash shows the data comes from storage and not from the screens
        // still open.
        open(splash.class);
        main again = next(main.class);
        assertEquals(200, photoWidth(again.findViewById(R.id.imageView)));
        drawer(again, R.id.nav_editarperfil);
        screen = next(editprofile.class);
        assertEquals("pepe@nauta.cu", ((TextView) screen.findViewById(R.id.editCorreoNauta)).getText().toString());
        assertEquals("clave1234", ((TextView) screen.findViewById(R.id.editPassNauta)).getText().toString());
        assertEquals(200, photoWidth(screen.findViewById(R.id.imageUser)));
    }

    /** A stored user/password account. */
    static RepoDB account() {
        UserinfoModel user = new UserinfoModel();
        user.Id = 5;
        user.Active = 1;
        user.Rmod = 2;
        user.Nick = "ana@correo.cu";
        user.Password = "secreta12";
        // The chained assignment sets Version, Model and So all to "x".
        user.Version = user.Model = user.So = "x";
        RepoDB repo = new RepoDB(RuntimeEnvironment.getApplication());
        // Stored before the screen opens, so editprofile reads this row.
        repo.UpdateTableUserInfo(user);
        return repo;
    }

    /** A cancelled pick keeps no photo; a camera photo is cut to its centred square. */
    @Test
    public void cameraPhotoIsCutToItsCentreAndCancelKeepsNone() {
        RepoDB repo = account();
        editprofile screen = open(editprofile.class);
        pickPhoto(screen, R.id.rbGallery, Intent.ACTION_PICK, Activity.RESULT_CANCELED, null);
        screen.onBackPressed();
        // ReadTableUserInfo reloads the model returned by getUserinfoModel, so the assertion sees
        // what the screen saved.
        repo.ReadTableUserInfo();
        assertNull(repo.getUserinfoModel().Pic);

        Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // The image is 300×200, red, with columns 50–249 blue; the centred 200×200 square spans
        // exactly those columns, so a centred crop is all blue, while a crop starting at x 0 would
        // be red at the left edge.
        for (int x = 50; x < 250; x++) for (int y = 0; y < 200; y++) shot.setPixel(x, y, Color.BLUE);
        screen = open(editprofile.class);
        pickPhoto(screen, R.id.rbCamera, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        screen.onBackPressed();
        repo.ReadTableUserInfo();
        byte[] pic = repo.getUserinfoModel().Pic;
        Bitmap stored = BitmapFactory.decodeByteArray(pic, 0, pic.length);
        // A height of 200 is the shorter side of the shot, the side of its centred square.
        assertEquals(200, stored.getHeight());
        int edge = stored.getPixel(1, 100);
        // Pixel (1, 100) sits at the stored image's left edge; thresholds rather than exact
        // equality allow for small colour shifts when the image is encoded.
        assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 50);
    }

    /** A user/password account's password shows masked until the eye is on. */
    @Test
    public void passwordShowsOnlyWithTheEye() {
        account();
        editprofile screen = open(editprofile.class);
        TextView password = screen.findViewById(R.id.textPassword);
        // Nine asterisks, the same length as the nine-character "secreta12".
        assertEquals("*********", password.getText().toString());
        click(screen, R.id.imageViewEje);
        assertEquals("secreta12", password.getText().toString());
        click(screen, R.id.imageViewEje);
        assertEquals("*********", password.getText().toString());
    }
}
