/*
 * Handles the validation code, either right after registering or for a password reset. bRegister
 * chooses the mode: it is true when the screen opens with no extras, as splash opens it. onCreate
 * loads the stored user row if there is one and shows the saved e-mail. It also wires the resend,
 * validate and back actions, each of which goes through ComService or moves to register or login.
 * Every edit of the code field runs CheckData, which strips spaces and enables the validate button
 * only for four or more characters.
 */
package app.lorvivex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class validation extends AppCompatActivity {

    public static final String MYPREFS = "mySharedPreferences";
    private Typeface mRobotoBold, mRobotoMedium;
    /**
     * A bundle without the bRegister key reads as false, so the screen works in password-reset
     * mode.
     */
    boolean bRegister;
    /**
     * Re-entry guard: setText inside CheckData fires the text watcher again, and the nested call
     * must return at once.
     */
    private boolean bCheckData = false;
    /**
     * Holds the text CheckData last read, which is what the validate click sends.
     */
    private String validCode = "";
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private EditText editValidation;
    private ProgressBar progressBar;
    private Button btn_validated = null;
    private RepoDB mRepoDB = null;
    private UserinfoModel userinfoModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessMessage.adjustFontScale(getResources().getConfiguration(), this);
        setContentView(R.layout.activity_validation);

        ProcessMessage.ChangeColorStatusBar(this);
        ProcessMessage.transparentStatusAndNavigation(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"), android.graphics.PorterDuff.Mode.SRC_IN);
        if (mRepoDB == null) mRepoDB = new  RepoDB(this);
        // userinfoModel stays null when there is no user row, and both click handlers check for
        // that.
        if (mRepoDB.ReadTableUserInfo() > 0) userinfoModel = mRepoDB.getUserinfoModel();

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            bRegister = true;
        } else {
            bRegister = extras.getBoolean("bRegister");
        }
        mRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Medium.ttf");
        ((TextView) findViewById(R.id.textStatus)).setTypeface(mRobotoBold);
        ((TextView) findViewById(R.id.textTitle1)).setTypeface(mRobotoMedium);
        ((TextView) findViewById(R.id.textTitle2)).setTypeface(mRobotoMedium);
        TextView textEmail = findViewById(R.id.textEmail);
        textEmail.setTypeface(mRobotoMedium);
        settings = getApplicationContext().getSharedPreferences(MYPREFS, 0);
        // Shows an empty text when no user is stored.
        textEmail.setText(settings.getString("user", ""));

        TextView textResendCode = findViewById(R.id.textResendCode);
        textResendCode.setTypeface(mRobotoMedium);
        textResendCode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String sEmail;
                if (userinfoModel != null) {
                    sEmail = userinfoModel.Nick;
                    // pos > 0 needs at least one character before '@'. For "abc@x" pos is 3 and
                    // localPart is "abc". A nick with no '@', or one starting with it, is sent as
                    // is.
                    int pos = sEmail.indexOf('@');
                    if (pos > 0) {
                        String localPart = sEmail.substring(0, pos);
                        // a nick built from the device id is replaced by the stored user e-mail
                        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (deviceId.equals(localPart)) sEmail = settings.getString("user", "");
                    }
                } else {
                    sEmail = settings.getString("user", "");
                }
                ComService comService = new ComService(validation.this, progressBar, mRepoDB);
                String[] param = {sEmail};
                // Resend carries a single parameter, the address chosen above.
                comService.SendBackend(ComService.TypeCommand.eSendValidCode, param, null);
            }
        });
        TextView textEmailQuestion = findViewById(R.id.textEmailQuestion);
        textEmailQuestion.setTypeface(mRobotoMedium);

        OnSingleClickListener click = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intentLink;
                if (bRegister) {
                    intentLink = new Intent(validation.this, register.class);
                    Bundle b = new Bundle();
                    // Tells register it was opened from validation and not from main.
                    b.putBoolean("FromMain", false);
                    b.putBoolean("FromValidation", true);
                    intentLink.putExtras(b);
                } else {
                    intentLink = new Intent(validation.this, login.class);
                }
                startActivity(intentLink);
                // finish() removes validation from the back stack, so Back on register or login
                // does not return here.
                finish();
            }
        };
        textEmailQuestion.setOnClickListener(click);

        btn_validated = findViewById(R.id.btn_validated);
        btn_validated.setTypeface(mRobotoMedium);
        btn_validated.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ComService comService = new ComService(validation.this, progressBar, mRepoDB);
                // bRegister picks the call. A new account is validated with its nick and the code.
                // Otherwise the code resets the password, using the stored user and password.
                // While registering with no user row, a click sends nothing.
                if (bRegister) {
                    if (userinfoModel != null) {
                        // Sends validCode as CheckData last read it; the field is not read again
                        // here.
                        String[] param = {userinfoModel.Nick, validCode};
                        comService.SendBackend(ComService.TypeCommand.eValidated, param, null);
                    }
                } else {
                    // The stored password is kept encrypted and decoded just before sending. The
                    // order is user, password, code.
                    String[] param = {settings.getString("user", ""), ProcessMessage.decryptSecret(settings.getString("password", "")), validCode};
                    comService.SendBackend(ComService.TypeCommand.eResetPassword, param, null);
                }
            }
        });

        editValidation = findViewById(R.id.editValidation);
        editValidation.setTypeface(mRobotoMedium);
        TextWatcher textWatcher = new TextWatcher() {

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
        editValidation.addTextChangedListener(textWatcher);
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The keyboard is hidden as soon as the field loses focus.
                if (!hasFocus) ProcessMessage.hideSoftKeyboard(validation.this, view);
            }
        };
        editValidation.setOnFocusChangeListener(focusChangeListener);

        // No dialog is shown on an activity that is already finishing.
        if (bRegister && !isFinishing()) {
            new SweetAlertDialog(validation.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("Información").setContentText("Se le ha enviado un correo con el código de validación" + ". Revise su buzón").show();
        }

        AppCompatImageView btn_back = findViewById(R.id.btn_back);
        // Both back controls share click, so they go to register or login just as the e-mail
        // question does.
        btn_back.setOnClickListener(click);
        Button btn_back_extra = findViewById(R.id.btn_back_extra);
        btn_back_extra.setOnClickListener(click);
    }

    private void CheckData() {
        if (bCheckData) return;
        bCheckData = true;
        validCode = editValidation.getText().toString();
        // Empty text returns early and leaves the button state and any error as they were.
        if (validCode.length() == 0) {
            // The guard is cleared before returning, so later edits are checked again.
            bCheckData = false;
            return;
        } else {
            // a typed space is dropped wherever it was typed
            if (validCode.contains(" ")) {
                // This setText fires the watcher again. The nested CheckData sees bCheckData set
                // and returns.
                editValidation.setText(validCode.replace(" ", ""));
                // the cursor goes to the end of the shortened text
                editValidation.setSelection(editValidation.length());
            }
        }
        // More than 3 means four or more characters, and there is no upper limit. "123" disables
        // the button and shows the error; "1234" enables it and clears the error.
        if (validCode.length() > 3) {
            btn_validated.setEnabled(true);
            editValidation.setError(null);
        } else {
            btn_validated.setEnabled(false);
            Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.vector_drawable_danger);
            if (drawable != null) {
                // setError with a drawable draws it at its current bounds, so the bounds are set
                // to the intrinsic size first.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            editValidation.setError("Debe tener 4 caracteres", drawable);
        }
        bCheckData = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
