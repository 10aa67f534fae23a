/*
 * Signs a user in with an email and password, and also runs a password-change flow. onCreate loads
 * the stored user row, wires the fields, validation and buttons, and registers a local receiver
 * for BROADCAST_LOGIN_CLOSE. CheckData enables the login button only when the email is valid and
 * the password has at least eight characters. A login click first passes the storage permission
 * check; login() then saves the credentials and sends a register command through ComService. The
 * field broadcastStep is shared by the click handlers and the receiver, so what each broadcast
 * does depends on which action last set the step.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class login extends AppCompatActivity {

    /**
     * Whether the password is shown as plain text; the eye icon flips it.
     */
    private boolean bPassView;
    private ProgressBar progressBar;

    private Typeface mRobotoRegular;
    private Typeface mRobotoBold;
    private Typeface mRobotoMedium;

    private EditText editUser;
    private EditText editPass;
    private ImageView imageViewArroba2;

    private Button btn_login;
    private TextView btn_changepass;
    private TextView btn_sinregistrar;
    public static final String MYPREFS = "mySharedPreferences";
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Lets other code choose which branch the next BROADCAST_LOGIN_CLOSE runs in the receiver.
     */
    public void setBroadcastStep(int i) {
        broadcastStep = i;
    }

    /**
     * 0 means idle. The change-password flow moves 1 → 2 → 3 → 0 with one broadcast per step, and
     * login() sets 5 for the single post-login step.
     */
    private int broadcastStep = 0;

    /**
     * Filled only by CheckData from the fields, with spaces removed; login() sends these values,
     * not the raw field text.
     */
    private String user;
    private String pass;
    private String passnauta;
    private String email;
    /**
     * Re-entry guard for CheckData. Its own setText calls fire the TextWatcher again, and the
     * guard makes that nested call return at once.
     */
    private boolean bCheckData = false;
    /**
     * Id of the stored user row, or 0 when the table is empty. It is sent with the register
     * request.
     */
    private int Id = 0;

    private RepoDB mRepoDB = null;
    private UserinfoModel userinfoModel = null;
    private ImageButton btn_google = null;
    private NautaDialog nautaDialog = null;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's storage
     * permission request.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Stores the user and the encrypted password under "user"/"password" before sending. It builds
     * a fresh ComService each time and sets step 5, so the next broadcast reads the NautaDialog
     * held by that service.
     */
    private void login(){
        settings.edit().putString("user", user).putString("password", ProcessMessage.encryptSecret(pass)).apply();
        comService = new ComService(this,progressBar, mRepoDB);
        registerData datos = new registerData(Id, ComService.RegMode.eUsrPass, user, pass);
        comService.SendBackend(ComService.TypeCommand.eRegister, datos, null);
        broadcastStep = 5;
    }

    /**
     * Opens the registration screen and closes this one, so Back from there does not return here.
     */
    private void BackRegister() {
        startActivity(new Intent(login.this, register.class));
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_login);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"),
                PorterDuff.Mode.SRC_IN);

        if (mRepoDB == null)
            mRepoDB = new RepoDB(this);

        userinfoModel = null;
        // A positive count means a user row exists; its model is shared through ProcessMessage and
        // its Id is kept for login().
        if (mRepoDB.ReadTableUserInfo() > 0) {
            userinfoModel = mRepoDB.getUserinfoModel();
            ProcessMessage.SetUserinfoModel(userinfoModel);
            Id = userinfoModel.Id;
        }

        // Mode 0 is private preferences. The same file holds both the login keys and the nauta
        // keys written by the receiver.
        settings = getApplicationContext().getSharedPreferences(MYPREFS, 0);

        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");

        editUser = findViewById(R.id.editUser);
        editUser.setTypeface(mRobotoRegular);
        editPass = findViewById(R.id.editPass);
        editPass.setTypeface(mRobotoRegular);

        imageViewArroba2 = findViewById(R.id.imageViewArroba2);

        // Every edit in either field reruns CheckData, which keeps the login button state in step
        // with the input.
        TextWatcher textWatcher = new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CheckData();
            }
        };

        editUser.addTextChangedListener(textWatcher);
        editPass.addTextChangedListener(textWatcher);

        // Hides the soft keyboard when a field loses focus.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    ProcessMessage.hideSoftKeyboard(login.this, v);
                }
            }
        };
        editUser.setOnFocusChangeListener(onFocusChangeListener);
        editPass.setOnFocusChangeListener(onFocusChangeListener);

        TextView textTerms = findViewById(R.id.textTerminoa);
        SpannableString str = new SpannableString(textTerms.getText());
        // The terms text is styled in four character ranges: 0–25 regular, 25–47 bold, 47–53
        // regular, 53–end bold. setSpan throws when a range passes the end of the text, so the
        // layout string must be at least 53 characters long, and the offsets must change whenever
        // the text changes.
        str.setSpan(new CustomTypefaceSpan("", mRobotoRegular), 0, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", mRobotoBold), 25, 47, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", mRobotoRegular), 47, 53, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", mRobotoBold), 53, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textTerms.setText(str);

        textTerms.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void onSingleClick(View v) {
                // Reads the asset line by line and restores newlines. On IOException the dialog
                // still opens with whatever was read, possibly empty text.
                StringBuffer stringBuffer = new StringBuffer();
                try (BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(getAssets().open("privacidad.txt")))) {
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuffer.append(line).append('\n');
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                new TerminosDialog(login.this).setTerminosText(stringBuffer.toString()).show();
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

        Bundle extras = getIntent().getExtras();
        // Any extras at all switch to back-to-main mode and hide the skip-registration button.
        // Without extras both back buttons are hidden, and onBackPressed checks exactly this
        // visibility.
        if (extras != null) {
            extras.getBoolean("FromMain");
            final OnSingleClickListener onBackListener = new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Intent intent = new Intent(login.this, main.class);
                    startActivity(intent);
                    finish();
                }
            };
            btn_back.setOnClickListener(onBackListener);
            btn_back_extra.setOnClickListener(onBackListener);
            btn_sinregistrar.setVisibility(View.GONE);
        }
        else {
            btn_back.setVisibility(View.GONE);
            btn_back_extra.setVisibility(View.GONE);
        }

        btn_login.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // On M and above, insertPermission sets state to 1 only if both permissions are
                // already granted. Otherwise a request opens, this click returns, and
                // onRequestPermissionsResult calls login() on approval. Below M the state is set
                // directly. Nothing here resets state after it reaches 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    insertPermission();
                } else {
                    state = 1;
                }
                if (state != 1) return;
                login();
            }
        });

        btn_sinregistrar.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                BackRegister();
            }
        });

        btn_google = findViewById(R.id.btn_google);
        btn_google.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(login.this, wizardconfig3.class);
                startActivity(intent);
            }
        });

        btn_changepass.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Step 1 makes the next close broadcast request a validation code for the email
                // typed in this dialog.
                broadcastStep = 1;
                nautaDialog = new NautaDialog(login.this, false)
                        .setTitleText("Introduzca su correo\ny la nueva contraseña")
                        .setHintPassText("Nueva contraseña");
                nautaDialog.show();
            }
        });

        final ImageView imageViewEje = findViewById(R.id.imageViewEje);
        imageViewEje.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Switches the input type between visible and hidden password and swaps the eye
                // icon to match.
                bPassView = !bPassView;
                if (bPassView) {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Drawable drawable = AppCompatResources.getDrawable(login.this,
                            R.drawable.vector_drawable_logo_ejefill);
                    imageViewEje.setBackground(drawable);
                } else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Drawable drawable = AppCompatResources.getDrawable(login.this,
                            R.drawable.vector_drawable_logo_eje);
                    imageViewEje.setBackground(drawable);
                }
                // Changing the input type can move the cursor and reset the typeface. These two
                // lines put the cursor at the end and restore Roboto.
                editPass.setSelection(editPass.length());
                editPass.setTypeface(mRobotoRegular);
            }
        });

        broadcastReceiverLogin = null;
        // Ignores every action except BROADCAST_LOGIN_CLOSE, then branches on broadcastStep. Each
        // handled branch sets the next step first, so a repeated broadcast never runs the same
        // branch twice.
        broadcastReceiverLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BROADCAST_LOGIN_CLOSE)) {
                    switch (broadcastStep) {
                        case 1:
                            // Sends eSendValidCode for the dialog's email; nautaDialog must be the
                            // one opened by btn_changepass.
                            broadcastStep = 2;
                            comService = new ComService(login.this, progressBar, mRepoDB);
                            String[] param = new String[2];
                            param[0] = nautaDialog.getCorreo();
                            param[1] = "T";
                            comService.SendBackend(ComService.TypeCommand.eSendValidCode, param, null);
                            break;

                        case 2:
                            // Saves the dialog's email and new password under the same keys
                            // login() uses, then opens validation with bRegister false.
                            broadcastStep = 3;
                            passnauta = nautaDialog.getPassnauta();
                            email = nautaDialog.getCorreo();

                            // Store parameters to the SharedPreferences
                            editor = settings.edit();
                            editor.putString("user", email);
                            editor.putString("password", ProcessMessage.encryptSecret(passnauta));
                            editor.apply();

                            Intent i = new Intent(login.this, validation.class);
                            Bundle b = new Bundle();
                            b.putBoolean("bRegister", false);
                            i.putExtras(b);

                            startActivity(i);
                            break;

                        case 3:
                            // Back to idle. Filling both fields fires the TextWatcher, so
                            // CheckData revalidates and can enable the login button.
                            broadcastStep = 0;
                            editUser.setText(email);
                            editPass.setText(passnauta);
                            break;

                        case 5:
                            // Takes the dialog kept by the ComService that login() created and
                            // stores its credentials under separate "emailnauta"/"passnauta" keys
                            // before handing them to processByEmail.
                            broadcastStep = 0;
                            nautaDialog = comService.getNautaDialog();

                            String nautaPass = nautaDialog.getPassnauta();
                            String nautaEmail = nautaDialog.getCorreo();

                            // save to the SharedPreferences
                            editor = settings.edit();
                            editor.putString("emailnauta", nautaEmail);
                            editor.putString("passnauta", ProcessMessage.encryptSecret(nautaPass));
                            editor.apply();

                            comService.processByEmail(ComService.TypeCommand.eRegister, nautaEmail, nautaPass);
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        // The receiver is local to the app process. finish() and onDestroy both unregister it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_LOGIN_CLOSE);
        broadcastManager.registerReceiver(broadcastReceiverLogin, filter);

    }

    @Override
    public void onBackPressed() {
        // The back button is visible only when the activity was opened with extras, so this
        // returns to main; otherwise Back goes to registration.
        if(btn_back.isShown()) {
            Intent intent = new Intent(this, main.class);
            startActivity(intent);
            this.finish();
        }
        else {
            BackRegister();
        }
    }

    @Override
    public void finish() {
        super.finish();
        broadcastManager.unregisterReceiver(broadcastReceiverLogin);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(broadcastReceiverLogin);
    }

    /**
     * Normalises and validates both fields, sets error markers, and enables btn_login only when
     * both checks pass. It writes user and pass as a side effect.
     */
    private void CheckData() {
        if(bCheckData)
            return;

        bCheckData = true;
        user = editUser.getText().toString();
        if(user.contains(" ")) {
            user = user.replace(" ", "");
            editUser.setText(user);
            editUser.setSelection(editUser.length());
        }
        // An empty email disables login and clears the guard early. Without that reset, later
        // edits would be ignored.
        if(editUser.getText().length() == 0) {
            btn_login.setEnabled(false);
            bCheckData = false;
            return;
        }

        if(ProcessMessage.validateEmail(editUser.getText().toString())) {
            imageViewArroba2.setVisibility(View.VISIBLE);
            editUser.setError(null);
        }
        else {
            imageViewArroba2.setVisibility(View.GONE);
            // The danger icon needs bounds set before setError, or it has no size.
            Drawable errorDrawable = AppCompatResources.getDrawable(this,
                    R.drawable.vector_drawable_danger);
            if(errorDrawable != null) {
                errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(),
                        errorDrawable.getIntrinsicHeight());
            }
            editUser.setError("Formato correo@dominio.com", errorDrawable);
        }

        pass = editPass.getText().toString();
        if(pass.length() > 0 && pass.contains(" ")) {
            pass = pass.replace(" ", "");
            editPass.setText(pass);
            editPass.setSelection(pass.length());

        }

        // More than 7 means at least 8: "abcdefg" (7 characters) shows the error and "abcdefgh"
        // clears it.
        if(pass.length() > 7)
            editPass.setError(null);
        else {
            Drawable errorDrawable = AppCompatResources.getDrawable(this,
                    R.drawable.vector_drawable_danger);
            if(errorDrawable != null) {
                errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(),
                        errorDrawable.getIntrinsicHeight());
            }
            editPass.setError("Debe tener 8 o más caracteres", errorDrawable);
        }

        // Both conditions are needed, so a long password with an invalid email still leaves the
        // button disabled.
        if(pass.length() > 7 && ProcessMessage.validateEmail(user))
            btn_login.setEnabled(true);
        else
            btn_login.setEnabled(false);

        bCheckData = false;
    }

    private LocalBroadcastManager broadcastManager = null;
    private BroadcastReceiver broadcastReceiverLogin = null;
    private AppCompatImageView btn_back = null;
    private ComService comService = null;

    /**
     * Action string that senders must use for their broadcast to reach this activity's receiver.
     */
    public static final String BROADCAST_LOGIN_CLOSE = "app.lorvivex.ui.LOGIN_CLOSE_BROADCAST";

    /**
     * 0 = not yet known, 1 = storage permissions granted, -1 = denied in the last request.
     */
    private int state = 0;

    /**
     * Collects only the storage permissions not yet granted. Any missing ones are requested in one
     * dialog; if none are missing, state is set to 1 straight away.
     */
    private void insertPermission() {
        final List<String> permissionsList = new ArrayList<String>();
        addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE);
        addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
        else {
            state = 1;
        }
    }

    /**
     * Adds the permission to the list when it is not granted and then returns the rationale flag.
     * It returns true when the permission is already held.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Both permissions default to granted, because a permission granted earlier was left
            // out of the request. The actual results then overwrite the defaults. For example, if
            // only WRITE was requested and granted, READ stays at its default and login() runs.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                state = 1;
                login();
            }
            else {
                state = -1;
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
