/*
 * Shows a modal choice of three image quality levels and hands the chosen level to a callback when
 * confirm is pressed. The level given to the constructor picks the starting button. After that,
 * every check change stores the tagged level in calidadImagen and switches that button's text
 * color. Width is sized from the system screen width less a margin chosen by smallest screen width
 * in dp. Back cancels without reporting, and outside touches do nothing.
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

public class ImageQltyDialog extends Dialog {
    private Context context;
    private Button confirm_button = null;
    private RadioButton rbLow,rbMedium,rbHigh;

    /**
     * Holds 1 for low, 2 for medium or 3 for high, as the switch below maps them. The constructor
     * argument replaces the default.
     */
    private int calidadImagen = 1;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoMedium;

    public interface OnConfirmListener {
        void onConfirm(int calidadImagen);
    }

    private OnConfirmListener onConfirmListener;


    public ImageQltyDialog(Context context, int calidadImagen, OnConfirmListener onConfirmListener) {
        super(context, R.style.news_dialog_style);
        this.context = context;
        this.calidadImagen = calidadImagen;
        this.onConfirmListener = onConfirmListener;
        setCancelable(true);
        // Cancelling by back skips onConfirm, so the caller's value stays as it was. Touches
        // outside the dialog are ignored.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_qlty_dialog);

        // Ajusta ancho de dialog a partir del ancho de pantalla
        LinearLayout myLinearLayout = findViewById(R.id.linearPubDialog);
        // These are full-screen pixel metrics of the system, not of the dialog's own window.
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
        // Example: smallestScreenWidthDp 600 with widthPixels 1200 takes offSet 186, giving 1014
        // px; a 405 dp screen instead takes 252.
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
                    // The tag of rbLow, rbMedium and rbHigh must parse as an integer, and that
                    // value becomes calidadImagen directly.
                    calidadImagen = Integer.valueOf(buttonView.getTag().toString());
                    buttonView.setTextColor(Color.parseColor("#3927D0"));
                }else {
                    buttonView.setTextColor(Color.parseColor("#87868A"));
                }
            }
        };

        // Establece fuente de texto e identifica variables
        TextView text_header = findViewById(R.id.textHeaderPublic);
        text_header.setTypeface(mRobotoMedium);

        rbLow = findViewById(R.id.rbLow);
        rbLow.setTypeface(mRobotoRegular);

        rbMedium = findViewById(R.id.rbMedium);
        rbMedium.setTypeface(mRobotoRegular);

        rbHigh = findViewById(R.id.rbHigh);
        rbHigh.setTypeface(mRobotoRegular);

        // Asigna el listener a cada opción
        rbLow.setOnCheckedChangeListener(listener);
        rbMedium.setOnCheckedChangeListener(listener);
        rbHigh.setOnCheckedChangeListener(listener);

        // Marca checked el que usuario eligió en variable
        switch (calidadImagen) {
            // The listeners are already attached, so this check runs them, which colors the
            // starting button and sets calidadImagen again from its tag. A value outside 1 to 3
            // leaves every button unchecked.
            case 1 :
                rbLow.setChecked(true);
                break;
            case 2 :
                rbMedium.setChecked(true);
                break;
            case 3 :
                rbHigh.setChecked(true);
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
                // onConfirmListener must be non-null. It receives the last checked quality.
                onConfirmListener.onConfirm(calidadImagen);
                // Closing happens only after onConfirm returns, so the listener sees the dialog
                // still showing.
                ImageQltyDialog.super.dismiss();
            }
        });
    }

}
