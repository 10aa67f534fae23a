/*
 * Shows a modal choice of three connection modes as radio buttons and reports the chosen number to
 * a callback when the confirm button is pressed. The mode given to the constructor decides which
 * button starts checked. Each later check change overwrites connmode from the button's tag and
 * recolors its text. The dialog width is the screen width minus a margin picked by the smallest
 * screen width in dp. The back key cancels without calling the callback, and touches outside are
 * ignored.
 */
package app.lorvivex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.lorvivex.R;

public class ConnModeDialog extends Dialog {
    private Context context;
    private Button confirm_button = null;
    private RadioButton rbAuto,rbInternet,rbNauta;

    /**
     * Holds 0 for auto, 1 for internet or 2 for nauta. The constructor argument replaces the
     * default, and each checked button then replaces that value.
     */
    private int connmode = 1;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoMedium;

    public interface OnConfirmListener {
        void onConfirm(int connmode);
    }

    private OnConfirmListener onConfirmListener;


    public ConnModeDialog(Context context, int connmode, OnConfirmListener onConfirmListener) {
        super(context, R.style.news_dialog_style);
        this.context = context;
        this.connmode = connmode;
        this.onConfirmListener = onConfirmListener;
        // Back dismisses without onConfirm. Outside touches do not close the dialog, so pressing
        // confirm is the only way a choice is reported.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conn_mode_dialog);

        // Ajusta ancho de dialog a partir del ancho de pantalla
        LinearLayout myLinearLayout = findViewById(R.id.linearPubDialog);
        // System metrics give the full screen width in pixels, while the offset below is a raw
        // pixel count chosen by dp bucket.
        DisplayMetrics mymetrics = Resources.getSystem().getDisplayMetrics();

        int offSet=112;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.smallestScreenWidthDp>=800) {
            offSet = 280;
        }
        else
        if (configuration.smallestScreenWidthDp>=600) {
            offSet = 186;
        }
        else
        if (configuration.smallestScreenWidthDp>=405) {
            offSet = 252;
        }
        else
        if (configuration.smallestScreenWidthDp>=360) {
            offSet = 168;
        }
        // Example: smallestScreenWidthDp 380 and widthPixels 1080 give offSet 168 and a width of
        // 912 px; below 360 dp the default 112 applies.
        myLinearLayout.getLayoutParams().width =  mymetrics.widthPixels - offSet;

        // Carga fuentes de Roboto
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Medium.ttf");

        // Establece los listener
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Each button's tag must hold an integer string, since it is parsed straight
                    // into connmode. Checked text turns blue and unchecked text turns gray.
                    connmode = Integer.valueOf(buttonView.getTag().toString());
                    buttonView.setTextColor(Color.parseColor("#3927D0"));
                }else {
                    buttonView.setTextColor(Color.parseColor("#87868A"));
                }
            }
        };

        // Establece fuente de texto e identifica variables
        TextView text_header = findViewById(R.id.textHeaderPublic);
        text_header.setTypeface(mRobotoMedium);

        rbAuto = findViewById(R.id.rbAuto);
        rbAuto.setTypeface(mRobotoRegular);

        rbInternet = findViewById(R.id.rbInternet);
        rbInternet.setTypeface(mRobotoRegular);

        rbNauta = findViewById(R.id.rbNauta);
        rbNauta.setTypeface(mRobotoRegular);

        // Asigna el listener a cada opción
        rbAuto.setOnCheckedChangeListener(listener);
        rbInternet.setOnCheckedChangeListener(listener);
        rbNauta.setOnCheckedChangeListener(listener);

        // Marca checked el que usuario eligió en variable
        switch (connmode) {
            // setChecked fires the listeners attached above, which colors the checked button and
            // sets connmode from its tag. A value other than 0, 1 or 2 checks nothing and leaves
            // connmode as it was passed in.
            case 0 : // Auto
                rbAuto.setChecked(true);
                break;
            case 1 : // Internet
                rbInternet.setChecked(true);
                break;
            case 2 : // Nauta
                rbNauta.setChecked(true);
                break;
        }

        // Establece botón e listener
        confirm_button = findViewById(R.id.confirm_button);

        // Establece fuente al botón
        confirm_button.setTypeface(mRobotoBold);

        // Set type face y establece listener
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirmListener must be non-null. It gets the last checked mode, or the value
                // passed in if none was checked.
                onConfirmListener.onConfirm(connmode);
                ConnModeDialog.super.dismiss();
            }
        });
    }

}
