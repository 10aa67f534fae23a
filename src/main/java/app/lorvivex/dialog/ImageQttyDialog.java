/*
 * Lets the user pick how many images to use, from 1 up to a total that is clamped to 1 through 6,
 * and passes the count to a callback on confirm. Only buttons for counts up to that total are
 * found, wired to the shared listener and made visible. The starting count checks one button, and
 * later checks overwrite cantImagenes from the button tags. Width comes from the system screen
 * width minus a dp-bucket margin. Back and outside touches both cancel without calling the
 * callback.
 */
package app.lorvivex.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.lorvivex.R;

public class ImageQttyDialog extends AppCompatDialog {
    private Context context;
    private Button confirm_button = null;
    private RadioButton rb6,rb5,rb4,rb3,rb2,rb1;

    private int cantImagenes = 1;
    /**
     * Highest count offered. The constructor clamps it, so 0 becomes 1, 9 becomes 6 and 4 stays 4.
     */
    private int totalImagenes = 6;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoMedium;

    public interface OnConfirmListener {
        void onConfirm(int cantImagenes);
    }

    private OnConfirmListener onConfirmListener;


    public ImageQttyDialog(Context context, int cantImagenes, int totalImagenes, OnConfirmListener onConfirmListener) {
        super(context, R.style.news_dialog_style);

        this.context = context;
        this.cantImagenes = cantImagenes;
        if (totalImagenes<1) this.totalImagenes = 1;
        else
        if (totalImagenes>6) this.totalImagenes = 6;
        else this.totalImagenes = totalImagenes;

        this.onConfirmListener = onConfirmListener;
        setCancelable(true);
        // Unlike the other two dialogs, a touch outside also cancels. Neither way of cancelling
        // calls onConfirm.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_qtty_dialog);

        // Ajusta ancho de dialog a partir del ancho de pantalla
        LinearLayout myLinearLayout = findViewById(R.id.linearPubDialog);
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
        // Example: smallestScreenWidthDp 420 and widthPixels 1440 fall in the 405 bucket, so
        // offSet is 252 and the width is 1188 px.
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
                    // Button tags must be integer strings, since the parsed value is the image
                    // count reported on confirm.
                    cantImagenes = Integer.valueOf(buttonView.getTag().toString());
                    buttonView.setTextColor(Color.parseColor("#3927D0"));
                }else {
                    buttonView.setTextColor(Color.parseColor("#87868A"));
                }
            }
        };

        // Establece fuente de texto e identifica variables
        TextView text_header = findViewById(R.id.textHeaderPublic);
        text_header.setTypeface(mRobotoMedium);

        rb1 = findViewById(R.id.rb1);
        rb1.setTypeface(mRobotoRegular);
        // rb1 is always set up, because the clamped total is at least 1.
        rb1.setOnCheckedChangeListener(listener);

        // Muestra solo las opciones hasta el total de imágenes
        if (totalImagenes>5) {
            // Each check below is separate, so all five pass for a total of 6, and a total of 3
            // enables only rb3 and rb2 besides rb1. Buttons above the total get no listener and
            // keep the visibility the layout gives them.
            rb6 = findViewById(R.id.rb6);
            rb6.setTypeface(mRobotoRegular);
            rb6.setOnCheckedChangeListener(listener);
            rb6.setVisibility(View.VISIBLE);
        }

        if (totalImagenes>4) {
            rb5 = findViewById(R.id.rb5);
            rb5.setTypeface(mRobotoRegular);
            rb5.setOnCheckedChangeListener(listener);
            rb5.setVisibility(View.VISIBLE);
        }

        if (totalImagenes>3) {
            rb4 = findViewById(R.id.rb4);
            rb4.setTypeface(mRobotoRegular);
            rb4.setOnCheckedChangeListener(listener);
            rb4.setVisibility(View.VISIBLE);
        }
        if (totalImagenes>2) {
            rb3 = findViewById(R.id.rb3);
            rb3.setTypeface(mRobotoRegular);
            rb3.setOnCheckedChangeListener(listener);
            rb3.setVisibility(View.VISIBLE);
        }

        if (totalImagenes>1) {
            rb2 = findViewById(R.id.rb2);
            rb2.setTypeface(mRobotoRegular);
            rb2.setOnCheckedChangeListener(listener);
            rb2.setVisibility(View.VISIBLE);
        }

        // Marca checked el que usuario eligió en variable
        switch (cantImagenes) {
            // Checking a button here runs its listener, which colors it and sets cantImagenes from
            // its tag. A count outside 1 to 6 checks nothing, and cantImagenes keeps the value
            // passed in.
            case 1 :
                rb1.setChecked(true);
                break;
            case 2 :
                rb2.setChecked(true);
                break;
            case 3 :
                rb3.setChecked(true);
                break;
            case 4 :
                rb4.setChecked(true);
                break;
            case 5 :
                rb5.setChecked(true);
                break;
            case 6 :
                rb6.setChecked(true);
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
                // onConfirmListener must be non-null. It receives the last checked count, or the
                // value passed in if nothing was checked.
                onConfirmListener.onConfirm(cantImagenes);
                ImageQttyDialog.super.dismiss();
            }
        });
    }

}
