/*
 * Shows and edits the single stored user record. onCreate loads it from RepoDB and fills a nick
 * label, a masked password label, an editable password field and an e-mail field, then wires the
 * visibility toggles, the live e-mail check and the OK save. A photo can be taken or picked once
 * camera and storage permissions are held. onActivityResult crops it square, scales it to 200x200,
 * shows it and stores its JPEG bytes in the model. userinfoModel is shared by the e-mail watcher,
 * the OK button and the photo result. The back path writes it only when a photo changed.
 */
package app.lorvivex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.dialog.PhotoDialog;
import app.lorvivex.model.ProfileModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class editprofile extends AppCompatActivity {

    /**
     * Request code sent by insertPermission and matched in onRequestPermissionsResult so other
     * results go to the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Permission gate for the photo dialog: 0 at start, 1 once both permissions are held, -1 after
     * a request result denied either; onPickImage opens the dialog only at 1.
     */
    private int state = 0;

    private ImageButton imageViewEdit;
    private ImageView imgUser;
    private Button btn_Ok, btn_Cancel;

    private ProgressBar progressBar;

    /**
     * JPEG bytes of the last chosen photo, also assigned to userinfoModel.Pic.
     */
    private byte[] pic;
    private String base64;
    /**
     * The 200x200 bitmap last produced in onActivityResult, which onResume shows again instead of
     * decoding the stored bytes.
     */
    private Bitmap bmp;

    /**
     * True while textPassword shows the stored password in plain text rather than asterisks.
     */
    private boolean bPassView;
    private ImageView imageViewEje, imageViewDanger, imageViewArroba2, imageViewEjeNauta;

    private Typeface mRobotoMedium;
    private Typeface mRobotoBold;
    private Typeface mRobotoRegular;

    private Uri imageFileUri;
    private long[] category;

    /**
     * True while editPass uses a visible-password input type.
     */
    private boolean bPassViewNauta;

    private EditText editPass, editCorreoNauta;
    private Gson gson;
    private String jsonData;

    private RepoDB mRepoDB = null;

    /**
     * Stays null when the user table yields no rows, and then onCreate returns before wiring any
     * view.
     */
    private UserinfoModel userinfoModel = null;
    /**
     * Set only by a successful photo result; processBack writes the record to the database only
     * when this is true.
     */
    private boolean bUpdatePhoto = false;
    private List<ProfileModel> profileModelList = null;
    private Map<String, String> stated;
    private boolean http_ssl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessMessage.adjustFontScale( getResources().getConfiguration(),this );
        setContentView(R.layout.activity_editprofile);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);
        // True only when the resource string is exactly "S".
        http_ssl = getText(R.string.http_ssl).toString().equals("S");

        // Reuses the shared repository, pointing it at this activity, or creates one when none
        // exists yet.
        mRepoDB = DataGlobal.getRepository();
        if (mRepoDB == null) {
            mRepoDB = new RepoDB(this);
        } else {
            mRepoDB.setContext(this);
        }

        if (mRepoDB.ReadTableUserInfo() > 0) {
            userinfoModel = mRepoDB.getUserinfoModel();
        }
        // Returning here leaves the layout on screen with no listeners, so the buttons do nothing;
        // onResume still runs but skips its work because bmp and userinfoModel are both null.
        if (userinfoModel == null) return;

        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");

        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setTypeface(mRobotoBold);
        TextView textTitle2 = findViewById(R.id.textTitle2);
        textTitle2.setTypeface(mRobotoBold);
        TextView textTitle3 = findViewById(R.id.textTitle3);
        textTitle3.setTypeface(mRobotoBold);

        TextView textUser = findViewById(R.id.textUser);
        textUser.setTypeface(mRobotoMedium);

        textUser = findViewById(R.id.textUser);
        textUser.setTypeface(mRobotoMedium);

        final TextView textNick = findViewById(R.id.textNick);
        textNick.setTypeface(mRobotoRegular);
        textNick.setText("");

        final TextView textPassword = findViewById(R.id.textPassword);
        textPassword.setTypeface(mRobotoRegular);
        textPassword.setText("");

        editCorreoNauta = findViewById(R.id.editCorreoNauta);
        editCorreoNauta.setTypeface(mRobotoRegular);

        final Button btnBackExtra = findViewById(R.id.btn_back_extra);

        final AppCompatImageButton btnBack = this.findViewById(R.id.btn_back);
        // One listener serves both back buttons so each takes the same save-then-finish path as
        // the system back key.
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                processBack();
            }
        };

        btnBack.setOnClickListener(listener);
        btnBackExtra.setOnClickListener(listener);

        editPass = findViewById(R.id.editPassNauta);
        editPass.setTypeface(mRobotoRegular);
        // getTextSize is in pixels; dividing by density gives a density-independent size, e.g. 32
        // px at density 2.0 gives 16.
        fPassSize = editPass.getTextSize() / getResources().getDisplayMetrics().density;

        imageViewDanger = findViewById(R.id.imageViewDanger);
        imageViewArroba2 = findViewById(R.id.imageViewArroba2);
        // The stored address is set before the watcher is attached, so checkEmail is called
        // directly once to validate it.
        editCorreoNauta.setText(userinfoModel.EmailNauta);
        checkEmail();
        // Every edit is revalidated; a valid address goes straight into userinfoModel, even before
        // OK is pressed.
        editCorreoNauta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEmail();
            }
        });

        editPass.setText(userinfoModel.Passnauta);
        // Hides the soft keyboard when either field loses focus.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    ProcessMessage.hideSoftKeyboard(editprofile.this,view);
                }
            }
        };

        editCorreoNauta.setOnFocusChangeListener(focusListener);
        editPass.setOnFocusChangeListener(focusListener);

        imageViewEjeNauta = findViewById(R.id.imageViewEjeNauta);
        imageViewEjeNauta.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                bPassViewNauta = !bPassViewNauta;
                if (bPassViewNauta) {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Drawable img = AppCompatResources.getDrawable(editprofile.this, R.drawable.vector_drawable_logo_ejefill);
                    imageViewEjeNauta.setBackground(img);
                } else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Drawable img = AppCompatResources.getDrawable(editprofile.this, R.drawable.vector_drawable_logo_eje);
                    imageViewEjeNauta.setBackground(img);
                }
                // Changing the input type can switch the field's typeface and move the cursor, so
                // the font is set again and the cursor placed after the last character.
                editPass.setTypeface(mRobotoRegular);
                editPass.setSelection(editPass.length());
            }
        });

        imageViewEje = findViewById(R.id.imageViewEje);
        imageViewEje.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                // Alternates between the plain stored password and a mask of the same length, e.g.
                // "abcd" becomes "****".
                bPassView = !bPassView;
                if (bPassView) {
                    textPassword.setText(userinfoModel.Password);
                    Drawable img = AppCompatResources.getDrawable(editprofile.this, R.drawable.vector_drawable_logo_ejefill);
                    imageViewEje.setBackground(img);
                } else {
                    textPassword.setText(getChainAster(userinfoModel.Password.length()));
                    Drawable img = AppCompatResources.getDrawable(editprofile.this, R.drawable.vector_drawable_logo_eje);
                    imageViewEje.setBackground(img);
                }
                textPassword.setTypeface(mRobotoRegular);
            }
        });

        imgUser = findViewById(R.id.imageUser);
        if (userinfoModel != null) {
            if (userinfoModel.Pic != null && userinfoModel.Pic.length > 0) {
                Bitmap bitMap = BitmapFactory.decodeByteArray(userinfoModel.Pic, 0, userinfoModel.Pic.length);
                imgUser.setImageBitmap(bitMap);
            }
            // An Rmod of 1 shows a placeholder nick and an empty password label; any other value
            // shows the nick and a masked password.
            if (userinfoModel.Rmod == 1) {
                textNick.setText("Sin registro");
                textPassword.setText("");
            } else {
                textNick.setText(userinfoModel.Nick);
                textPassword.setText(getChainAster(userinfoModel.Password.length()));
            }
        }

        btn_Ok = findViewById(R.id.btn_Ok);
        btn_Ok.setTypeface(mRobotoMedium);
        btn_Ok.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // An empty field leaves its stored value unchanged; the record is then written to
                // the database and handed to both global holders, and the confirmation dialog is
                // skipped if the activity is finishing.
                if (userinfoModel != null) {
                    //save model
                    if (editPass.getText().toString().length() > 0) {
                        userinfoModel.Passnauta = editPass.getText().toString();
                    }
                    if (editCorreoNauta.getText().length() > 0) {
                        userinfoModel.EmailNauta = editCorreoNauta.getText().toString();
                    }
                    mRepoDB.UpdateTableUserInfo(userinfoModel);
                    DataGlobal.setUserinfoModel(userinfoModel);
                    ProcessMessage.SetUserinfoModel(userinfoModel);
                    if (!isFinishing()) {
                        new SweetAlertDialog(editprofile.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Información")
                                .setContentText("Se guardaron los cambios")
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Builds a string of len asterisks by repeated concatenation; 0 gives an empty string, e.g. 3
     * gives "***".
     */
    private String getChainAster(int len) {
        String out = "";
        for (int i = 0; i < len; i++) {
            out += "*";
        }
        return out;
    }

    /**
     * fPassSize receives the password field's density-independent text size in onCreate.
     */
    private float fPassSize = 0f,fPassScale = 1.9f;

    private void checkEmail() {
        // An empty field changes nothing, so the icons, error and model value from the last check
        // stay as they were.
        if (editCorreoNauta.getText().length() == 0) return;

        // A valid address hides the danger icon, shows the at-sign icon, stores the address in the
        // model and clears any error.
        if (ProcessMessage.validateEmail(editCorreoNauta.getText().toString())) {
            imageViewDanger.setVisibility(View.GONE);
            imageViewArroba2.setVisibility(View.VISIBLE);
            userinfoModel.EmailNauta = editCorreoNauta.getText().toString();
            editCorreoNauta.setError(null);
        } else {
            imageViewArroba2.setVisibility(View.GONE);
            Drawable dr = AppCompatResources.getDrawable(editprofile.this, R.drawable.vector_drawable_danger);
            // setError draws its icon only when the drawable has bounds, so they are set to its
            // intrinsic size.
            if (dr != null) dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            editCorreoNauta.setError("Formato correo@dominio.com", dr);
        }
    }

    /**
     * Request codes for the two photo sources; onActivityResult treats any code other than GALLERY
     * as a camera result.
     */
    private int GALLERY = 1, CAMERA = 2;
    private Intent photoIntent = null;
    private PhotoDialog photoDialog = null;

    /**
     * From API 23 insertPermission sets state to 1 only if both permissions are already granted;
     * otherwise it requests them and the dialog is opened from onRequestPermissionsResult instead.
     * Below API 23 permissions need no runtime grant, so state is set to 1 directly.
     */
    public void onPickImage(View view ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            insertPermission();
        } else {
            state=1;
        }
        if (state != 1) {
            return;
        }
        callPhotoDialog();
    }
    private void callPhotoDialog(){
        photoDialog = new PhotoDialog(this, new PhotoDialog.OnPhotoTypeListener() {
            @Override
            public void onPhotoType(int typePhoto) {

                // Type 1 launches the camera and type 2 the gallery picker; any other value starts
                // nothing.
                switch (typePhoto){
                    case 1://TAKE PHOTO
                        photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(photoIntent, CAMERA);
                        break;
                    case 2://PICK IMAGE/GALERY

                        photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoIntent, GALLERY);
                        break;
                }

            }
        });
        photoDialog.show();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves the picture and model untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        Bitmap bitmap = null;
        if (data != null) {
            // The gallery path decodes the full-size image from the content URI and shows it at
            // once; an IOException leaves bitmap null, so nothing is stored.
            if (GALLERY == requestCode) {
                Uri contentURI = data.getData();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
                    if (bitmap != null)imgUser.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // The camera path reads the bitmap returned in the "data" extra.
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            if (bitmap != null) {

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap squareImg = bitmap;
                // Only non-square images are cropped, using the shorter side, e.g. 480 for a
                // 640x480 image.
                if ( height!=width ){
                    // crop to a square using the shorter side
                    int side = height;
                    if (height>width){
                        side = width;
                    }
                    squareImg = ProcessMessage.getCropBitmap(bitmap,side,false);
                }
                // This recycles squareImg. When no crop took place, that is the decoded bitmap itself,
                // which the gallery branch already showed. The view must be set to bmp right
                // after, so it never draws a recycled bitmap.
                bmp = getResizedBitmap(squareImg, 200, 200, false);
                imgUser.setImageBitmap(bmp);

                // The bytes go into the model here but reach the database only through OK or the
                // back path.
                pic = convertBitmapToArray(bmp);
                userinfoModel.Pic = pic;

                bUpdatePhoto = true;
            }

        }
    }

    /**
     * Compresses at JPEG quality 100 into an in-memory stream and returns its bytes.
     */
    private byte[] convertBitmapToArray(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Scales to exactly bitmapWidth x bitmapHeight, so non-square input is distorted. For example,
     * 480x480 to 200x200 uses a scale of about 0.4167 on both axes. Filtering is always off;
     * keepImage false means the input is recycled, so the caller must not use image
     * afterwards.
     */
    private static Bitmap getResizedBitmap(Bitmap image, int bitmapWidth, int bitmapHeight, boolean keepImage) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The float cast avoids integer division, which would give 0 for 200/480 instead of about
        // 0.4167.
        float scaleWidth = ((float) bitmapWidth) / width;
        float scaleHeight = ((float) bitmapHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
        if (!keepImage) {
            image.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Prefers the bitmap from the last photo result so a new picture survives a pause; otherwise
     * the stored bytes are decoded again when present.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bmp != null) {
            imgUser.setImageBitmap(bmp);
        } else {
            if (userinfoModel != null) {
                if (userinfoModel.Pic != null && userinfoModel.Pic.length > 0) {
                    Bitmap bitMap = BitmapFactory.decodeByteArray(userinfoModel.Pic, 0, userinfoModel.Pic.length);
                    imgUser.setImageBitmap(bitMap);
                }
            }
        }
    }


    /**
     * Shows an error dialog only while the activity is not finishing, and in every case re-enables
     * the OK button.
     */
    private void ShowErrors(String vError, Context ctx) {
        Activity act = (Activity) ctx;
        if (act != null) {
            if (!act.isFinishing()) {
                new SweetAlertDialog(ctx, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Error")
                        .setContentText(vError)
                        .show();
            }
        }

        btn_Ok.setEnabled(true);

    }

    private void insertPermission() {

        // Collects only the permissions not yet granted.
        List<String> permissionsNeeded = new ArrayList<String>();
        addPermission(permissionsNeeded, android.Manifest.permission.CAMERA);
        addPermission(permissionsNeeded, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // When anything is missing the request is made and state keeps its current value until
        // onRequestPermissionsResult sets it.
        if (permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }
        state = 1;

    }

    /**
     * Adds the permission to the list when it is not granted; returns false only when it was added
     * and no rationale is to be shown.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        ContextCompat.checkSelfPermission(this, permission);
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Both permissions default to granted so one already held and absent from this
                // request still counts; the results then override, e.g. only CAMERA requested and
                // granted gives both granted and the dialog opens.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    state = 1;
                    callPhotoDialog();
                } else {
                    // A denial leaves the dialog closed; the next onPickImage asks for the
                    // permissions again.
                    state = -1;
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back buttons.
        processBack();
    }

    private void processBack(){
        // Only a photo change triggers the write, but the whole model is written, so an e-mail
        // already stored by checkEmail is saved with it.
        if (bUpdatePhoto){
            mRepoDB.UpdateTableUserInfo(userinfoModel);
            // Publishes the repository's model rather than the local object.
            DataGlobal.setUserinfoModel(mRepoDB.getUserinfoModel());
        }
        finish();
    }
}
