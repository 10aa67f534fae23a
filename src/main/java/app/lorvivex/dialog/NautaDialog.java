/*
 * Collects an email address and, unless the dialog is in change-pass mode, a password, checking
 * both as the user types. The OK button is enabled only when the input passes. onCreate sizes the
 * panel and applies the fonts, title and hint, then attaches one TextWatcher to both fields that
 * calls CheckData. CheckData stores the field values in correo and passnauta, sets error marks and
 * toggles the button. OK dismisses the dialog and sends a local broadcast whose action depends on
 * whether the context is a login instance, and the caller reads the values through getCorreo and
 * getPassnauta.
 */
package app.lorvivex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;
import app.lorvivex.ui.login;
import app.lorvivex.ui.register;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class NautaDialog extends Dialog {
    private Context context;
    private EditText editCorreoNauta, editPass;
    private ImageView imageViewArroba2, imageViewEje;
    /**
     * When true, the password field and its eye toggle are hidden and OK needs only a valid email.
     */
    private boolean bChangePass = false;
    private Button buttonOk;
    private RepoDB repository = null;

    /**
     * The default title also works as a mode flag: CheckData relaxes the password length rule only
     * while the title equals this exact text.
     */
    private String mtextHeader = "Datos del Nauta";
    private String mtextHintPass = "Contraseña";

    private TextView textHeader;
    private Typeface mRobotoRegular, mRobotoMedium, mRobotoBold;

    /**
     * Snapshots taken by the last CheckData call; both stay null until either field's text
     * changes.
     */
    private String correo, passnauta;
    /**
     * Whether the password is currently shown as plain text; flipped on each tap of the eye icon.
     */
    private boolean bPassView = false;

    public NautaDialog(Context context, boolean bChangePass) {
        super(context, R.style.AppThemeDialog);
        this.context = context;
        this.bChangePass = bChangePass;
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Before onCreate the title is only stored and is applied in onCreate. Afterwards it updates
     * the view at once. A null title leaves the view unchanged.
     */
    public NautaDialog setTitleText(String titleText){
        mtextHeader = titleText;

        if(textHeader != null && mtextHeader != null) {
            textHeader.setText(mtextHeader);
        }

        return this;
    }

    /**
     * Follows the same store-then-apply rule as setTitleText, here for the password hint.
     */
    public NautaDialog setHintPassText(String hintPassText){
        mtextHintPass = hintPassText;

        if( editPass != null && mtextHintPass != null) {
            editPass.setHint(mtextHintPass);
        }

        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nauta_dialog);

        // set fonts
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Medium.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");

        LinearLayout linearDialog = findViewById(R.id.linearPubDialog);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        int widthdp = configuration.smallestScreenWidthDp;
        int widthOffset;

        if (widthdp >= 800) {
            // Pixel offsets chosen by the smallest width in dp and taken off the display width.
            // For example, 411 dp on a 1080 px display gives 1080 - 136 = 944 px.
            widthOffset = 198;
        } else if (widthdp >= 600) {
            widthOffset = 132;
        } else if (widthdp >= 405) {
            widthOffset = 136;
        } else if (widthdp >= 360) {
            widthOffset = 90;
        } else {
            widthOffset = 60;
        }

        int screenWidth = dm.widthPixels - widthOffset;

        ViewGroup.LayoutParams linearParams = linearDialog.getLayoutParams();
        linearParams.width = screenWidth;

        editCorreoNauta = findViewById(R.id.editCorreoNauta);
        editCorreoNauta.setTypeface(mRobotoRegular);
        editPass = findViewById(R.id.editPassNauta);
        editPass.setTypeface(mRobotoRegular);

        textHeader = findViewById(R.id.textHeaderPublic);
        textHeader.setTypeface(mRobotoBold);
        // Applies any title and hint stored before the views existed; a title set to null leaves
        // the layout text in place.
        setTitleText(mtextHeader);

        setHintPassText(mtextHintPass);

        try {
            // set cursor color
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(editCorreoNauta, R.drawable.color_cursor);
            f.set(editPass, R.drawable.color_cursor);
        } catch (Exception ignored) {
        }

        imageViewArroba2 = findViewById(R.id.imageViewArroba2);
        imageViewEje = findViewById(R.id.imageViewEje);

        imageViewEje.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                bPassView = !bPassView;
                Drawable img;

                if(bPassView){
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                    img = AppCompatResources.getDrawable(context, R.drawable.vector_drawable_logo_ejefill);
                    imageViewEje.setBackground(img);
                } else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    img = AppCompatResources.getDrawable(context, R.drawable.vector_drawable_logo_eje);
                    imageViewEje.setBackground(img);
                }
                // The typeface and cursor are set again after each input type change, keeping the
                // font and putting the cursor at the end of the text.
                editPass.setTypeface(mRobotoRegular);
                editPass.setSelection(editPass.length());
            }
        });

        // The password views are only hidden, not removed, so CheckData still reads the password
        // field in this mode.
        if (bChangePass) {
            editPass.setVisibility(View.GONE);
            imageViewEje.setVisibility(View.GONE);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Runs on every edit of either field, so the button and the error marks always
                // reflect both fields together.
                CheckData();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        };

        editPass.addTextChangedListener(textWatcher);
        editCorreoNauta.addTextChangedListener(textWatcher);

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    // hide keyboard
                    ProcessMessage.hideSoftKeyboard((Activity) context, v);
                }
            }
        };

        editPass.setOnFocusChangeListener(onFocusChangeListener);
        editCorreoNauta.setOnFocusChangeListener(onFocusChangeListener);

        if (repository == null) {
            repository = new RepoDB(context);
        }

        buttonOk = findViewById(R.id.btn_Ok);
        buttonOk.setTypeface(mRobotoBold);

        buttonOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // The button is disabled just below, so a second click that is already queued
                // returns here.
                if (!buttonOk.isEnabled()) {
                    return;
                }

                buttonOk.setEnabled(false);
                NautaDialog.super.dismiss();
                String mBroadcast;
                // Any context that is not a login instance gets the register close action.
                if (context instanceof login) {
                    mBroadcast = login.BROADCAST_LOGIN_CLOSE;
                } else {
                    mBroadcast = register.BROADCAST_REGISTER_CLOSE;
                }

                Intent intent = new Intent(mBroadcast);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        View.OnClickListener onCloseClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closes without a broadcast; the icon and the second close button share this
                // listener.
                NautaDialog.super.dismiss();
            }
        };

        ImageButton image_close = findViewById(R.id.btn_close);
        image_close.setOnClickListener(onCloseClickListener);

        Button btn_close2 = findViewById(R.id.btn_close2);
        btn_close2.setOnClickListener(onCloseClickListener);

    }

    private boolean validateEmail(String email) {
        if (Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(email).matches()) {
            return true;
        }

        return false;
    }

    private void CheckData() {
        passnauta = editPass.getText().toString();

        // Spaces are removed from the password. setText fires the watcher again, so CheckData runs
        // once more on the cleaned text before this call continues.
        if (passnauta.contains(" ")) {
            editPass.setText(passnauta.replace(" ", ""));
            editPass.setSelection(editPass.length());
        }

        correo = editCorreoNauta.getText().toString();

        Drawable img = null;

        boolean bNautaDatos = false;

        if (validateEmail(correo)) {
            imageViewArroba2.setVisibility(View.VISIBLE);
            editCorreoNauta.setError(null);
        } else {
            imageViewArroba2.setVisibility(View.GONE);
            // The danger icon is loaded only for login or register contexts; for any other context
            // img stays null.
            if (context instanceof login || context instanceof register) {
                img = AppCompatResources.getDrawable(context, R.drawable.vector_drawable_danger);
            }

            if (img != null)
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());

            editCorreoNauta.setError("Formato correo@dominio.com", img);
        }

        // True only while the title is still the default text; any other title turns on the
        // 8-character password rule.
        bNautaDatos = "Datos del Nauta".equals(mtextHeader);

        if(!bNautaDatos) {
            if (passnauta.length() > 7) {
                editPass.setError(null);
            } else {
                if (context instanceof login || context instanceof register) {
                    img = AppCompatResources.getDrawable(context, R.drawable.vector_drawable_danger);
                }

                if (img != null)
                    img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());

                editPass.setError("Debe tener 8 o más caracteres", img);
            }
        } else {
            editPass.setError(null);
        }


        // OK needs a valid email plus one of these: change-pass mode, the default title with at
        // least 2 password characters, or at least 8 password characters. With the default title
        // "ab" is enough; with another title it takes something like "abcdefgh".
        if (validateEmail(correo) && (bChangePass || (bNautaDatos && passnauta.length() > 1) || passnauta.length() > 7)) {
            buttonOk.setEnabled(true);
        } else {
            buttonOk.setEnabled(false);
        }

        // Colors the password text by whether the field is empty.
        if (passnauta.length() < 1) {
            editPass.setTextColor(Color.parseColor("#FF4081"));
        } else {
            editPass.setTextColor(Color.parseColor("#6834D7"));
        }
    }

    /**
     * Returns the email as of the last CheckData call, or null if neither field has changed yet.
     */
    public String getCorreo() {
        return correo;
    }

    /**
     * Returns the password as it was when CheckData last read it, or null before any edit.
     */
    public String getPassnauta() {
        return passnauta;
    }
}
