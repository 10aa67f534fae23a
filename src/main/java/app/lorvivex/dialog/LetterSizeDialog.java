/*
 * Shows a dialog with three radio buttons for picking a letter size and hands the choice to an
 * OnConfirmListener. onCreate sizes the panel from the screen width and sets the fonts. It then
 * attaches one shared checked-change listener to the buttons, which copies the checked button's
 * integer tag into letterSize, and checks the button that matches the value given to the
 * constructor. The confirm button passes letterSize to the listener and dismisses; any other way
 * of closing reports nothing.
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

public class LetterSizeDialog extends Dialog {
    private Context context;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoMedium;
    private RadioButton rb1, rb2, rb3;
    /**
     * Called once, and only when the confirm button is pressed.
     */
    private OnConfirmListener onConfirmListener;

    private Button confirm_button = null;

    /**
     * Current size: the constructor value at first, then replaced by the tag of each button that
     * becomes checked.
     */
    int letterSize = 1;

    public LetterSizeDialog(Context context, int letterSize, OnConfirmListener onConfirmListener) {
        super(context, R.style.news_dialog_style);
        this.context = context;
        this.letterSize = letterSize;
        this.onConfirmListener = onConfirmListener;

        setCancelable(true);
        // Back closes the dialog without reporting a size, and touches outside are ignored.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_size_dialog);

        LinearLayout linearDialog = (LinearLayout) findViewById(R.id.linearPubDialog);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        int widthdp = configuration.smallestScreenWidthDp;
        int widthOffset;

        // The offset, in pixels, is chosen by the smallest screen width in dp and subtracted from
        // the physical display width. For example, 360 dp on a 1080 px wide display gives 1080 -
        // 168 = 912 px for the panel.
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
        // Changes the existing layout params in place before the first layout pass, so no
        // setLayoutParams call follows.
        linearParams.width = screenWidth;


        // set fonts
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Medium.ttf");

        RadioButton.OnCheckedChangeListener onCheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // The tag must be an integer written as text, or Integer.valueOf throws
                    // NumberFormatException.
                    letterSize = Integer.valueOf(buttonView.getTag().toString());
                    buttonView.setTextColor(Color.parseColor("#3927D0"));
                } else {
                    buttonView.setTextColor(Color.parseColor("#87868A"));
                }
            }
        };

        TextView textHeaderPublic = (TextView) findViewById(R.id.textHeaderPublic);
        textHeaderPublic.setTypeface(mRobotoMedium);

        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb1.setTypeface(mRobotoRegular);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        rb2.setTypeface(mRobotoRegular);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        rb3.setTypeface(mRobotoRegular);

        rb1.setOnCheckedChangeListener(onCheckedChangeListener);
        rb2.setOnCheckedChangeListener(onCheckedChangeListener);
        rb3.setOnCheckedChangeListener(onCheckedChangeListener);

        // Runs after the listeners are attached, so checking a button also fires the listener,
        // which recolors it and rewrites letterSize from its tag. A value outside 1 to 3 checks no
        // button, and if confirm is pressed right away that value is reported unchanged.
        switch (letterSize){
            case 1:
                        rb1.setChecked(true);
                        break;
            case 2:
                        rb2.setChecked(true);
                        break;
            case 3:
                        rb3.setChecked(true);
                        break;
        }

        //*******confirm button
        confirm_button = (Button)findViewById(R.id.confirm_button);
        confirm_button.setTypeface(mRobotoBold);

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only path that reports a value, so onConfirmListener must be
                // non-null.
                onConfirmListener.onConfirm(letterSize);
                LetterSizeDialog.super.dismiss();
            }
        });
    }

    public interface OnConfirmListener {
        void onConfirm(int letterSize);
    }
}
