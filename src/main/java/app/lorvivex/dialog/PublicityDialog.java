/*
 * Shows a cancelable promotional card with a header, brief, phone, address, a services line, a
 * description and an optional picture at the top. Callers can chain the setters before or after
 * the dialog is shown. Each setter stores its value in a field and, once onCreate has looked up
 * the views, also pushes it to the matching view. onCreate inflates the layout, sizes the card to
 * the screen and assigns fonts, then replays every stored value through the same setters so
 * earlier values appear. On Lollipop and later the picture is clipped to rounded top corners.
 */
package app.lorvivex.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import app.lorvivex.R;

public class PublicityDialog extends Dialog {

    private TextView textHeaderPublic;
    private TextView textBriefPublic;
    private TextView textPhonePublic;
    private TextView textAddressPublic;
    private TextView textDescription;
    private TextView textServicios;
    private TextView copyrightleft;
    private TextView copyrighright;
    private ImageView imageView2;

    /**
     * Values kept across the view lifecycle; setters write them even before the views exist so
     * onCreate can apply them later.
     */
    private String mTextHeaderPublic;
    private String mTextBriefPublic;
    private String mTextPhonePublic;
    private String mTextAddressPublic;
    private String mTextDescription;
    private String mTextUrl;

    /**
     * Encoded image bytes decoded with BitmapFactory; null or empty hides the picture and moves
     * the text block to the top.
     */
    private byte[] pic;


    private View mDialogView;
    private Typeface mRobotoRegular;
    private Context context;
    private Typeface mRobotoBold;
    /**
     * Corner radius in pixels: 16 dp converted with the system density in onCreate, then read by
     * the outline provider each time the outline is computed.
     */
    private float curvedRadius;
    private ViewOutlineProvider viewOutlineProvider = null;

    public PublicityDialog(Context context) {
        super(context, R.style.alert_dialog);
        this.context = context;
        // Back presses and touches outside the card both close the dialog.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.publicity_dialog);
        mRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        mRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        ConstraintLayout linearDialog = findViewById(R.id.linearPubDialog);

        // Uses the system display metrics; the card gets 80% of the screen width, so for a 1080 px
        // wide screen 1080 - 216 = 864 px.
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        int width = display.widthPixels - (int)(display.widthPixels * 0.20f);
        linearDialog.getLayoutParams().width = width;

        // Example: with density 2.625 the radius is 42 px.
        curvedRadius = display.density * 16;

        textHeaderPublic = findViewById(R.id.textHeaderPublic);
        textHeaderPublic.setTypeface(mRobotoBold);

        textBriefPublic = findViewById(R.id.textBriefPublic);
        textBriefPublic.setTypeface(mRobotoBold);

        textPhonePublic = findViewById(R.id.textPhonePublic);
        textPhonePublic.setTypeface(mRobotoRegular);

        textAddressPublic = findViewById(R.id.textAddressPublic);
        textAddressPublic.setTypeface(mRobotoRegular);

        textServicios = findViewById(R.id.textServicios);
        textServicios.setTypeface(mRobotoRegular);

        textDescription = findViewById(R.id.textDescription);
        textDescription.setTypeface(mRobotoRegular);

        copyrightleft = findViewById(R.id.textCopyright);
        copyrightleft.setTypeface(mRobotoRegular);

        // Replays values set before the dialog was created; the view lookups just above are what
        // make these calls reach the screen instead of only updating fields.
        setHeaderPublicText(mTextHeaderPublic);
        setBriefPublicText(mTextBriefPublic);
        setPhonePublicText(mTextPhonePublic);
        setAddressPublicText(mTextAddressPublic);
        setUrlText(mTextUrl);
        setDescriptionText(mTextDescription);

        imageView2 = findViewById(R.id.imageView2);
        // Must follow the imageView2 lookup, because setPicture does not touch the layout while
        // imageView2 is null.
        setPicture(pic);

        // Outline clipping needs API 21, so older devices show the picture with square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setCorner();
        }



    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCorner() {
        viewOutlineProvider = new ViewOutlineProvider() {

            // Extending the outline below the view leaves only the top corners rounded
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), (int)(view.getHeight() + curvedRadius), curvedRadius);
            }
        };
        // Without clip-to-outline the outline would only shape shadows, not the drawn image.
        imageView2.setOutlineProvider(viewOutlineProvider);
        imageView2.setClipToOutline(true);
    }



    /**
     * Null is shown as an empty string, and before onCreate only the field changes; the setters
     * below follow the same store-then-apply pattern.
     */
    public PublicityDialog setHeaderPublicText(String text) {
        this.mTextHeaderPublic = text;
        if( textHeaderPublic != null) {
            if (this.mTextHeaderPublic != null) {
                textHeaderPublic.setText(this.mTextHeaderPublic);
            } else {
                textHeaderPublic.setText("");
            }
        }
        return this;
    }


    public PublicityDialog setBriefPublicText(String text) {
        this.mTextBriefPublic = text;
        if( textBriefPublic != null) {

           if( this.mTextBriefPublic != null ) {
               textBriefPublic.setText(this.mTextBriefPublic);
           } else {
               textBriefPublic.setText("");
           }
        }
        return this;
    }

    public PublicityDialog setPhonePublicText(String text) {
        this.mTextPhonePublic = text;
        if( textPhonePublic != null) {

            if( this.mTextPhonePublic != null ) {
                textPhonePublic.setText(this.mTextPhonePublic);
            } else {
                textPhonePublic.setText("");
            }

        }
        return this;
    }

    public PublicityDialog setAddressPublicText(String text) {
        this.mTextAddressPublic = text;
        if( textAddressPublic != null) {
            if( this.mTextAddressPublic != null ) {
                textAddressPublic.setText(this.mTextAddressPublic);
            } else {
                textAddressPublic.setText("");
            }
        }
        return this;
    }


    public PublicityDialog setDescriptionText(String text) {
        this.mTextDescription = text;
        if( textDescription != null) {

            if( this.mTextDescription != null ) {
                textDescription.setText(this.mTextDescription);
            } else {
                textDescription.setText("");
            }

        }
        return this;
    }



    /**
     * The given text goes to the textServicios view.
     */
    public PublicityDialog setUrlText(String text) {
        this.mTextUrl = text;
        if( textServicios != null) {

            if( this.mTextUrl != null ) {
                textServicios.setText(this.mTextUrl);
            } else {
                textServicios.setText("");
            }

        }
        return this;
    }

    /**
     * Stores the bytes and, once the views exist, re-anchors the constText block and shows or
     * hides the image to match.
     */
    public PublicityDialog setPicture(byte[] pictureData) {
        this.pic = pictureData;

        if( imageView2 != null) {
            // Looked up on every call instead of being cached; this point is reached only after
            // onCreate has set imageView2.
            ConstraintLayout constText = findViewById(R.id.constText);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)constText.getLayoutParams();

            // With a picture the text block sits below the image, otherwise at the top of the parent
            if( pic != null && pic.length > 0) {
                params.topToBottom = R.id.imageView2;
                params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                constText.setLayoutParams(params);

                imageView2.setVisibility(View.VISIBLE);
                // decodeByteArray returns null for bytes it cannot decode, and the view is then
                // left visible with no image.
                Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
                imageView2.setImageBitmap(bmp);
            } else {
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                constText.setLayoutParams(params);

                imageView2.setVisibility(View.GONE);
            }


        }
        return this;
    }
}
