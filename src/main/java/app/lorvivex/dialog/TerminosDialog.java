/*
 * Shows a cancelable terms dialog with an optional bold title, an HTML body rendered by
 * HtmlTextView, and a footer with the current year and an app version string. Title and body can
 * be set before show; onCreate finds their views and replays the stored values through the same
 * setters. A close button and the layout around it both dismiss the dialog.
 */
package app.lorvivex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.lorvivex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class TerminosDialog extends Dialog {

    private Typeface mRobotoRegular;
    private Typeface mRobotoLight;
    private Typeface mRobotoBold;

    private TextView textTitle;
    private TextView copyrightleft;
    private TextView copyrighright;

    private String mHtml_text;
    private String mTitle;

    private HtmlTextView html_text;

    private Context context;

    public TerminosDialog(Context context) {
        super(context, R.style.alert_dialog);
        this.context = context;
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.terminos_dialog);

        LinearLayout linearDialog = findViewById(R.id.linearPubDialog);

        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();

        int width = 0;
        Configuration config = context.getResources().getConfiguration();
        if (config.smallestScreenWidthDp < 800 && config.smallestScreenWidthDp < 600 && config.smallestScreenWidthDp < 405) {
            width = config.smallestScreenWidthDp;
        }

        // The card gets 90% of the system screen width, so for a 1080 px wide screen 1080 - 108 =
        // 972 px.
        width = display.widthPixels - (int)(display.widthPixels * 0.1f);

        linearDialog.getLayoutParams().width = width;

        // Roboto faces loaded from assets.
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");

        mRobotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Light.ttf");

        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");

        textTitle = findViewById(R.id.textHeaderPublic);
        textTitle.setTypeface(mRobotoBold);
        // Called after textTitle is found so a title set before show appears.
        setTitleText(mTitle);

        html_text = findViewById(R.id.html_text);
        html_text.setTypeface(mRobotoLight);

        // Applied after html_text is found and its typeface set, so stored HTML set before show is
        // rendered.
        setTerminosText(mHtml_text);

        copyrightleft = findViewById(R.id.copyrightleft);
        copyrightleft.setTypeface(mRobotoLight);

        // The year comes from the device clock at creation time and is formatted with the default
        // locale.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String year = yearFormat.format(new Date());
        copyrightleft.setText("Copyright © " + year);

        copyrighright = findViewById(R.id.copyrighright);
        copyrighright.setTypeface(mRobotoLight);
        String versionName = "2.0.6";
        String appVersion = " QBolá?! v"+versionName;
        copyrighright.setText(appVersion);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through super, so Dialog's own dismiss runs.
                TerminosDialog.super.dismiss();
            }
        };
        ImageButton btnClose         = findViewById(R.id.btn_close);
        RelativeLayout btnCloseLayer = findViewById(R.id.linear_btn_close);

        btnClose.setOnClickListener(clickListener);
        // The same listener on both, so a tap on the button or on its larger surrounding layout
        // closes the dialog.
        btnCloseLayer.setOnClickListener(clickListener);

    }

    /**
     * Null keeps whatever the view already shows rather than clearing it; non-null text is parsed
     * as HTML by setHtml.
     */
    public TerminosDialog setTerminosText(String text) {

        mHtml_text = text;

        if( html_text != null) {
            if( mHtml_text != null) {
                html_text.setHtml(mHtml_text);
            }
        }

        return this;
    }

    /**
     * Null leaves the title's text and visibility as the layout defines them; a non-null title is
     * also made visible.
     */
    public TerminosDialog setTitleText(String text) {

        mTitle = text;

        if( textTitle != null) {
            if( mTitle != null) {
                textTitle.setText(mTitle);
                textTitle.setVisibility(View.VISIBLE);
            }
        }

        return this;
    }

}
