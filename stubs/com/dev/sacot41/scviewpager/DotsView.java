// Stand-in for library com.dev.sacot41.scviewpager: a small working replacement written from the app's calls.
package com.dev.sacot41.scviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots, one image per page: the selected page shows the selected drawable, the
 * others the unselected one.
 */
public class DotsView extends LinearLayout {

    private int mSelectedRes = 0;
    private int mUnselectedRes = 0;
    private int mSelected = 0;

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotRessource(int selectedRes, int unselectedRes) {
        mSelectedRes = selectedRes;
        mUnselectedRes = unselectedRes;
        updateDots();
    }

    public void setNumberOfPage(int numberOfPage) {
        removeAllViews();
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < numberOfPage; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        updateDots();
    }

    public void selectDot(int position) {
        mSelected = position;
        updateDots();
    }

    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            int res = (i == mSelected) ? mSelectedRes : mUnselectedRes;
            if (res != 0)
                ((ImageView) getChildAt(i)).setImageResource(res);
        }
    }
}
