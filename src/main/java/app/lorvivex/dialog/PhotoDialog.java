/*
 * Asks whether a photo should come from the camera or the gallery and reports the choice as an
 * integer through OnPhotoTypeListener. onCreate sizes the panel, sets the fonts and links both
 * radio buttons to one listener, which stores the checked button's integer tag in typePhoto. The
 * confirm button passes typePhoto on and then dismisses the dialog.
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

public class PhotoDialog extends Dialog {
    private Context context;
    private Typeface mRobotoRegular, mRobotoBold, mRobotoMedium;
    private RadioButton rbCamera, rbGallery;
    /**
     * Starts at 1, so the first build checks rbCamera; after that it holds the tag of the last
     * checked button.
     */
    private int typePhoto = 1;
    private OnPhotoTypeListener onPhotoTypeListener;

    private Button confirm_button = null;

    public PhotoDialog(Context context, OnPhotoTypeListener onPhotoTypeListener) {
        super(context, R.style.news_dialog_style);
        this.context = context;
        this.onPhotoTypeListener = onPhotoTypeListener;

        setCancelable(true);
        // Back closes the dialog without a callback, and touches outside do nothing.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_dialog);

        LinearLayout linearDialog = findViewById(R.id.linearPubDialog);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        int widthdp = configuration.smallestScreenWidthDp;
        int widthOffset;

        // The pixel offset is chosen by the smallest width in dp. For example, 480 dp on a 1440 px
        // display gives 1440 - 252 = 1188 px for the panel.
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
        linearParams.width = screenWidth;


        // set fonts
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Medium.ttf");

        RadioButton.OnCheckedChangeListener onCheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // The tag must be an integer as text, or Integer.valueOf throws
                    // NumberFormatException.
                    typePhoto = Integer.valueOf(buttonView.getTag().toString());
                    buttonView.setTextColor(Color.parseColor("#3927D0"));
                } else {
                    buttonView.setTextColor(Color.parseColor("#87868A"));
                }
            }
        };

        TextView textHeaderPublic = findViewById(R.id.textHeaderPublic);
        textHeaderPublic.setTypeface(mRobotoMedium);

        rbCamera = findViewById(R.id.rbCamera);
        rbCamera.setTypeface(mRobotoRegular);
        rbGallery = findViewById(R.id.rbGallery);
        rbGallery.setTypeface(mRobotoRegular);

        rbCamera.setOnCheckedChangeListener(onCheckedChangeListener);
        rbGallery.setOnCheckedChangeListener(onCheckedChangeListener);

        // Checking a button here runs the listener, so typePhoto is set again from that button's
        // tag rather than staying the literal 1.
        switch (typePhoto){
            case 1:
                        rbCamera.setChecked(true);
                        break;
            case 2:
                        rbGallery.setChecked(true);
                        break;
        }

        //*******confirm button
        confirm_button = findViewById(R.id.confirm_button);
        confirm_button.setTypeface(mRobotoBold);

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only path that reports a choice, so onPhotoTypeListener must be
                // non-null.
                onPhotoTypeListener.onPhotoType(typePhoto);
                // Dismissed after the callback, so the caller's handler runs while the dialog is
                // still showing.
                PhotoDialog.super.dismiss();
            }
        });
    }

    public interface OnPhotoTypeListener {
        void onPhotoType(int typePhoto);
    }
}
