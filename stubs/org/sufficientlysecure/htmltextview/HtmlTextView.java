// Stand-in for library org.sufficientlysecure.htmltextview: a small working replacement written from the app's calls.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

/**
 * A text view that shows an HTML string as styled text. Used from layouts (news detail text,
 * drawer footer, terms dialog).
 */
public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the HTML as styled text; an empty string clears the view.
     */
    @SuppressWarnings("deprecation")
    public void setHtml(String html) {
        setText(Html.fromHtml(html));
    }
}
