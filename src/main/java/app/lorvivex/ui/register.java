/*
 * Runs the sign-up screen, where the user either enters an email and password or continues without
 * an account, and either path sends a register command through ComService. Both text fields feed
 * every edit into CheckData, which strips spaces, flags a bad email or a password under 8
 * characters, and enables the login button only when both pass. On Android 6 and later the two
 * action buttons first ask for storage permissions, and onRequestPermissionsResult resumes the
 * action that bRegister records. After a send, broadcastStep is 1, so the next REGISTER_CLOSE
 * local broadcast saves the dialog's email and password and forwards them to
 * ComService.processByEmail.
 */
package app.lorvivex.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.lorvivex.R;
import app.lorvivex.dialog.NautaDialog;
import app.lorvivex.dialog.TerminosDialog;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.registerData;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.CustomTypefaceSpan;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class register extends AppCompatActivity {

    private EditText editUser;
    private EditText editPass;
    private Button btn_login;
    private TextView btn_changepass;
    private TextView btn_sinregistrar;
    private ProgressBar progressBar;
    /**
     * Re-entrancy guard for CheckData: it rewrites the fields' text, which fires the watchers
     * again, and this flag makes that nested call return at once.
     */
    private boolean bCheckData = false;
    /**
     * True while the password is shown as plain text; flipped by the eye icon.
     */
    private boolean bPassView;
    private String user;
    private String pass;
    private ImageView imageViewArroba2;

    public static final String MYPREFS = "mySharedPreferences";
    public static final String BROADCAST_REGISTER_CLOSE = "app.lorvivex.ui.REGISTER_CLOSE_BROADCAST";
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Typeface mRobotoRegular;
    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;
    /**
     * Key of the stored user-info row, sent in every registerData; stays 0 when that table is
     * empty.
     */
    private int Id = 0;
    private RepoDB mRepoDB = null;
    private UserinfoModel userinfoModel = null;
    private ImageButton btn_google = null;
    private boolean bNautaActive = false;
    private NautaDialog nautaDialog = null;
    /**
     * Set to 1 after a register command is sent, so the receiver handles the next close broadcast
     * once and then resets it to 0; other values make the receiver do nothing beyond the reset for
     * 3.
     */
    private int broadcastStep = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_register);
        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"), PorterDuff.Mode.SRC_IN);


        if (mRepoDB == null) {

            mRepoDB = new RepoDB(this);
        }

        userinfoModel = null;
        // Loads the saved user row, if any, and shares it through ProcessMessage, so later
        // register requests carry its Id.
        if (mRepoDB.ReadTableUserInfo() > 0) {
            userinfoModel = mRepoDB.getUserinfoModel();
            ProcessMessage.SetUserinfoModel(userinfoModel);
            Id = userinfoModel.Id;
        }


        settings = getApplicationContext().getSharedPreferences(register.MYPREFS, 0);

        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");

        // The receiver is registered here and unregistered in finish and onDestroy, so it lives
        // only as long as this screen.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(register.BROADCAST_REGISTER_CLOSE);
        broadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);

        editUser = findViewById(R.id.editUser);
        editUser.setTypeface(mRobotoRegular);
        editPass = findViewById(R.id.editPass);
        editPass.setTypeface(mRobotoRegular);

        imageViewArroba2 = findViewById(R.id.imageViewArroba2);


        // One watcher serves both fields, so an edit in either re-validates the whole form.
        TextWatcher addTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CheckData();
            }
        };

        editUser.addTextChangedListener(addTextChangedListener);
        editPass.addTextChangedListener(addTextChangedListener);

        // Hides the keyboard when either field loses focus.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    ProcessMessage.hideSoftKeyboard(register.this, view);
                }
            }
        };
        editUser.setOnFocusChangeListener(onFocusChangeListener);
        editPass.setOnFocusChangeListener(onFocusChangeListener);


        TextView textTerminoa = findViewById(R.id.textTerminoa);
        SpannableString spanString = new SpannableString(textTerminoa.getText());
        // Alternates regular and bold faces over the fixed ranges 0–25, 25–47, 47–53 and 53 to the
        // end; the layout text must be at least 53 characters long, or setSpan throws.
        spanString.setSpan(new CustomTypefaceSpan("", mRobotoRegular), 0, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new CustomTypefaceSpan("", mRobotoBold), 25, 47, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new CustomTypefaceSpan("", mRobotoRegular), 47, 53, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new CustomTypefaceSpan("", mRobotoBold), 53, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        textTerminoa.setText(spanString);
        textTerminoa.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                StringBuffer stringBuffer = new StringBuffer();
                // Reads the privacy text asset line by line into the dialog; on an IOException the
                // dialog shows whatever was read before the failure, possibly nothing.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("privacidad.txt")))) {
                    String sLine;
                    while ((sLine = bufferedReader.readLine()) != null) {
                        stringBuffer.append(sLine).append('\n');
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                new TerminosDialog(register.this).setTerminosText(stringBuffer.toString()).show();
            }
        });

        btn_login = findViewById(R.id.btn_login);
        btn_login.setTypeface(mRobotoMedium);
        btn_changepass = findViewById(R.id.btn_changepass);
        btn_changepass.setTypeface(mRobotoRegular);
        btn_sinregistrar = findViewById(R.id.btn_sinregistrar);
        btn_sinregistrar.setTypeface(mRobotoRegular);
        btn_back = findViewById(R.id.btn_back);
        Button btn_back_extra = findViewById(R.id.btn_back_extra);


        // Extras decide which controls show. With no extras both back buttons are hidden; FromMain
        // true hides the password-change and no-account links; FromMain false shows them and, when
        // FromValidation is also true, hides the back buttons.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            if (!bundle.getBoolean("FromMain")) {
                btn_changepass.setVisibility(View.VISIBLE);
                btn_sinregistrar.setVisibility(View.VISIBLE);
                FromValidation = bundle.getBoolean("FromValidation");
                if (FromValidation) {
                    btn_back.setVisibility(View.GONE);
                    btn_back_extra.setVisibility(View.GONE);
                }

            } else {
                btn_changepass.setVisibility(View.GONE);
                btn_sinregistrar.setVisibility(View.GONE);
            }


            // Both back controls open main and close this screen.
            OnSingleClickListener onBackListener = new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {

                    Intent intent = new Intent(register.this, main.class);
                    startActivity(intent);
                    finish();

                }
            };
            btn_back.setOnClickListener(onBackListener);
            btn_back_extra.setOnClickListener(onBackListener);

        } else {
            btn_back.setVisibility(View.GONE);
            btn_back_extra.setVisibility(View.GONE);
        }

        btn_login.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // On Android 6+ the permission request is asynchronous. If both storage
                // permissions are already granted, insertPermission sets state to 1 and the action
                // runs now. Otherwise, unless an earlier success left state at 1, this returns and
                // onRequestPermissionsResult runs the action once the permissions are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    bRegister = true;
                    insertPermission();
                } else {
                    // Pre-Marshmallow
                    state = 1;
                }

                if (state != 1) return;

                withRegister();

            }
        });

        btn_sinregistrar.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // Same permission gate as the login button, with bRegister false so the permission
                // callback resumes the no-account path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    bRegister = false;
                    insertPermission();
                } else {
                    // Pre-Marshmallow
                    state = 1;
                }

                if (state != 1) return;

                withoutRegister();

            }
        });


        btn_google = findViewById(R.id.btn_google);

        btn_google.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

            }
        });


        // Opens the login screen in place of this one.
        btn_changepass.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                Intent intent = new Intent(register.this, login.class);
                startActivity(intent);
                finish();

            }
        });

        final ImageView imageViewEje = findViewById(R.id.imageViewEje);

        imageViewEje.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Switches between the visible-password and password input types and swaps the eye
                // icon to match.
                bPassView = !bPassView;
                if (bPassView) {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Drawable drawable = AppCompatResources.getDrawable(register.this, R.drawable.vector_drawable_logo_ejefill);
                    imageViewEje.setBackground(drawable);
                } else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Drawable drawable = AppCompatResources.getDrawable(register.this, R.drawable.vector_drawable_logo_eje);
                    imageViewEje.setBackground(drawable);
                }
                // Changing the input type moves the cursor and can replace the typeface, so the
                // cursor goes back to the end and the regular face is re-applied.
                editPass.setSelection(editPass.length());
                editPass.setTypeface(mRobotoRegular);

            }
        });

    }


    /**
     * When the screen was opened from validation and the entered email and password equal the
     * saved email and decrypted password, this skips the backend and goes straight to the
     * validation screen. Otherwise it overwrites the saved credentials (password encrypted), marks
     * the account as registered, and sends an email/password register command carrying the stored
     * Id.
     */
    private void withRegister() {

        if (FromValidation) {
            String currentEmail = settings.getString("user", "");
            String currentPass = ProcessMessage.decryptSecret(settings.getString("password", ""));
            if (currentEmail.equals(user) && currentPass.equals(pass)) {
                startActivity(new Intent(this, validation.class));

                finish();
                return;
            }
        }

        editor = settings.edit();
        editor.putString("user", user);
        editor.putString("password", ProcessMessage.encryptSecret(pass));
        editor.putBoolean("register", true);
        editor.apply();

        // A new ComService for each send; the receiver later reads its dialog, so this field must
        // be set before broadcastStep becomes 1.
        comService = new ComService(this, progressBar, mRepoDB);
        registerData regdat = new registerData(this.Id,ComService.RegMode.eUsrPass, user, pass);
        comService.SendBackend(ComService.TypeCommand.eRegister, regdat, null);

        // Arms the receiver for the close broadcast that follows this send.
        broadcastStep = 1;


    }

    /**
     * Registers in free mode with the device's ANDROID_ID as the password and, with a fixed domain
     * appended, as the email; nothing is written to preferences on this path.
     */
    private void withoutRegister() {

        comService = new ComService(this, progressBar, mRepoDB);
        String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        registerData regdat = new registerData(this.Id,ComService.RegMode.eFree, androidId + "@mail.example", androidId);
        comService.SendBackend(ComService.TypeCommand.eRegister, regdat, null);

        broadcastStep = 1;

    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    private void CheckData() {

        if (bCheckData) return;
        bCheckData = true;

        // The setText below fires the watchers again; bCheckData makes that nested call return
        // immediately.
        user = editUser.getText().toString();
        if (user.contains(" ")) {
            user = user.replace(" ", "");
            editUser.setText(user);
            editUser.setSelection(user.length());
        }

        if (editUser.getText().length() > 0) {

            if (ProcessMessage.validateEmail(editUser.getText().toString())) {
                imageViewArroba2.setVisibility(View.VISIBLE);
                editUser.setError(null);
            } else {
                imageViewArroba2.setVisibility(View.GONE);
                Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.vector_drawable_danger);
                if (drawable != null)
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                editUser.setError("Formato correo@dominio.com", drawable);
            }

        }

        //Analiza el password
        pass = editPass.getText().toString();
        // An empty password disables the button and returns early without showing the length
        // error, clearing the guard flag before it leaves.
        if (pass.length() == 0) {
            btn_login.setEnabled(false);
            bCheckData = false;
            return;
        }

        if (pass.length() > 0) {
            if (pass.contains(" ")) {
                pass = pass.replace(" ", "");
                editPass.setText(pass);
                editPass.setSelection(pass.length());
            }
        }

        // More than 7 means at least 8 characters, so a 1 to 7 character password gets the length
        // error.
        if (pass.length() > 7) {
            editPass.setError(null);
        } else {
            Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.vector_drawable_danger);
            if (drawable != null)
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            editPass.setError("Debe tener 8 o más caracteres", drawable);
        }

        // user here is the space-stripped text read above, not the raw field content.
        if (pass.length() > 7 && ProcessMessage.validateEmail(user)) {
            btn_login.setEnabled(true);
        } else {
            btn_login.setEnabled(false);
        }

        bCheckData = false;
    }

    @Override
    public void finish() {
        super.finish();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private boolean doubleBackToExitPressedOnce = false;

    /**
     * When the back arrow is visible, back returns to main. Otherwise a first press shows a toast
     * and arms doubleBackToExitPressedOnce; a second press within 2000 ms performs the default
     * back action, and once that delay passes the flag resets.
     */
    @Override
    public void onBackPressed() {
        if (btn_back.isShown()) {
            Intent intent = new Intent(register.this, main.class);
            startActivity(intent);
            finish();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Pulse otra vez para salir de QBolá?!", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    //Obtiene permiso para almacenamiento
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * 0 before any decision, 1 once both storage permissions are granted (or directly on pre-6
     * devices), -1 after a denial; the click handlers proceed only when it is 1.
     */
    private int state = 0;

    /**
     * Which action to resume after the permission dialog: true for the email/password path, false
     * for the no-account path.
     */
    private boolean bRegister;

    /**
     * Requests only the storage permissions not yet granted; when none are missing it sets state
     * to 1 so the caller proceeds at once.
     */
    private void insertPermission() {
        List<String> permissions = new ArrayList<>();
        addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
        addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else {
            state = 1;
        }
    }

    /**
     * Adds the permission to the list when it is not granted and then returns false unless a
     * rationale should be shown; a granted permission returns true.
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

    //Toma decisión de permiso a almacenamiento
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Both permissions start as granted and each returned result overwrites its entry,
                // so only a reported denial blocks the action; with empty result arrays both stay
                // granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // If both are granted, the saved action resumes; any denial sets state to -1 and
                // nothing is sent.
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    state = 1;
                    if (bRegister) withRegister();
                    else withoutRegister();
                } else {
                    state = -1;

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean FromValidation = false;
    private LocalBroadcastManager broadcastManager = null;
    private AppCompatImageView btn_back = null;
    private ComService comService = null;

    /**
     * Handles REGISTER_CLOSE only while broadcastStep is 1. It resets the step so a repeated
     * broadcast is ignored, saves the email and the encrypted password taken from ComService's
     * dialog, and passes them to processByEmail. Step 3 only resets the step.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_REGISTER_CLOSE)) {
                switch (broadcastStep) {
                    case 1:
                        broadcastStep = 0;
                        // comService was created by the send that set step 1, so it is non-null
                        // here.
                        nautaDialog = comService.getNautaDialog();
                        String passnauta = nautaDialog.getPassnauta();
                        String correo = nautaDialog.getCorreo();
                        editor = settings.edit();
                        editor.putString("emailnauta", correo);
                        editor.putString("passnauta", ProcessMessage.encryptSecret(passnauta));
                        editor.apply();
                        comService.processByEmail(ComService.TypeCommand.eRegister, correo, passnauta);
                        break;
                    case 3:
                        broadcastStep = 0;
                        break;
                }
            }
        }
    };

}
