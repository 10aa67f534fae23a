/*
 * Lets the user pick how many news items to load from five radio buttons and reports the count to
 * an OnConfirmListener. The Wi-Fi flag chooses between two value sets: the buttons' layout tags,
 * or 10 to 50 set in code. onCreate checks the button that matches the incoming count. One shared
 * checked-change listener copies the checked button's tag into cantNoticias, which confirm passes
 * on and getCantNoticias returns.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.lorvivex.R;

public class NewsQuantDialog extends Dialog {
    private Context context;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoMedium;
    private RadioButton rb5, rb10, rb15, rb20, rb30;
    private OnConfirmListener onConfirmListener;

    private Button confirm_button = null;

    /**
     * Current count: the constructor value until a button becomes checked, and after that the
     * checked button's tag.
     */
    private int cantNoticias = 30;
    private boolean bWifi = false;


    public NewsQuantDialog(Context context, int cantNoticias, boolean bWifi, OnConfirmListener onConfirmListener) {
        super(context, R.style.news_dialog_style);
        this.context = context;
        this.cantNoticias = cantNoticias;
        this.bWifi = bWifi;
        this.onConfirmListener = onConfirmListener;

        setCancelable(true);
        // Back and outside touches both close the dialog without calling the listener.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_quant_dialog);

        LinearLayout linearDialog = (LinearLayout) findViewById(R.id.linearPubDialog);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        int widthdp = configuration.smallestScreenWidthDp;
        int widthOffset;

        // The pixel offset is chosen by the smallest width in dp. For example, 600 dp on a 1200 px
        // display gives 1200 - 186 = 1014 px for the panel.
        if (widthdp >= 800) {
            widthOffset = 280;
        } else if (widthdp >= 600) {
            widthOffset = 186;
        } else if (widthdp >= 405) {
            widthOffset = 252;
        } else if (widthdp >= 360) {
            widthOffset = 168;
        } else {
            widthOffset = 112;
        }

        int screenWidth = dm.widthPixels - widthOffset;

        ViewGroup.LayoutParams linearParams = linearDialog.getLayoutParams();
        // Edits the existing params in place before the first layout, so the new width takes
        // effect without setLayoutParams.
        linearParams.width = screenWidth;

        // set fonts
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Medium.ttf");

        RadioButton.OnCheckedChangeListener onCheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Each tag must be an integer as text, or Integer.valueOf throws
                    // NumberFormatException.
                    cantNoticias = Integer.valueOf(buttonView.getTag().toString());
                    buttonView.setTextColor(Color.parseColor("#3927D0"));
                } else {
                    buttonView.setTextColor(Color.parseColor("#87868A"));
                }
            }
        };

        TextView textHeaderPublic = (TextView) findViewById(R.id.textHeaderPublic);
        textHeaderPublic.setTypeface(mRobotoMedium);

        rb5 = (RadioButton) findViewById(R.id.rb5);
        rb5.setTypeface(mRobotoRegular);
        rb10 = (RadioButton) findViewById(R.id.rb10);
        rb10.setTypeface(mRobotoRegular);
        rb15 = (RadioButton) findViewById(R.id.rb15);
        rb15.setTypeface(mRobotoRegular);
        rb20 = (RadioButton) findViewById(R.id.rb20);
        rb20.setTypeface(mRobotoRegular);
        rb30 = (RadioButton) findViewById(R.id.rb30);
        rb30.setTypeface(mRobotoRegular);

        rb5.setOnCheckedChangeListener(onCheckedChangeListener);
        rb10.setOnCheckedChangeListener(onCheckedChangeListener);
        rb15.setOnCheckedChangeListener(onCheckedChangeListener);
        rb20.setOnCheckedChangeListener(onCheckedChangeListener);
        rb30.setOnCheckedChangeListener(onCheckedChangeListener);

        // In Wi-Fi mode the five buttons are relabeled 10 to 50 and retagged. This must run before
        // the checks below so the listener reads the new tags. The Integer tags parse through
        // toString() in the listener.
        if (bWifi) {
            rb5.setText("10 noticias");
            rb5.setTag(10);
            rb10.setText("20 noticias");
            rb10.setTag(20);
            rb15.setText("30 noticias");
            rb15.setTag(30);
            rb20.setText("40 noticias");
            rb20.setTag(40);
            rb30.setText("50 noticias");
            rb30.setTag(50);
        }

        // A count with no matching case falls to default and checks rb30, whose listener then
        // replaces cantNoticias with that button's tag. In Wi-Fi mode, for example, a stored 25
        // becomes 50.
        if(bWifi) {
            switch (cantNoticias){
                case 10:
                    rb5.setChecked(true);
                    break;
                case 20:
                    rb10.setChecked(true);
                    break;
                case 30:
                    rb15.setChecked(true);
                    break;
                case 40:
                    rb20.setChecked(true);
                    break;
                default:
                    rb30.setChecked(true);
            }
        } else {
            // Uses the layout tags; any value other than 5, 10, 15 or 20, such as 30 or 0, checks
            // rb30 and takes its tag.
            switch (cantNoticias){
                case 5:
                    rb5.setChecked(true);
                    break;
                case 10:
                    rb10.setChecked(true);
                    break;
                case 15:
                    rb15.setChecked(true);
                    break;
                case 20:
                    rb20.setChecked(true);
                    break;
                default:
                    rb30.setChecked(true);
            }
        }

        //*******confirm button
        confirm_button = (Button)findViewById(R.id.confirm_button);
        confirm_button.setTypeface(mRobotoBold);

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirmListener must be non-null.
                onConfirmListener.onConfirm(cantNoticias);
                // Dismissed only after the listener returns, so the caller's handler runs while
                // the dialog is still showing.
                NewsQuantDialog.super.dismiss();
            }
        });
    }

    /**
     * Can be read before confirm; it reflects the button checked now, not a confirmed value.
     */
    public int getCantNoticias() {
        return cantNoticias;
    }

    public interface OnConfirmListener {
        void onConfirm(int cantNoticias);
    }
}
