// Stand-in for library com.dev.sacot41.scviewpager: a small working replacement written from the app's calls.
package com.dev.sacot41.scviewpager;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class SCViewAnimationUtil {

    /**
     * The display size in pixels.
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Measures and lays out the view at once, so getWidth and getHeight give its size before the
     * first layout pass. The layout pass places it again later.
     */
    public static void prepareViewToGetSize(View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.measure(measureSpec(width, metrics.widthPixels), measureSpec(height, metrics.heightPixels));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static int measureSpec(int size, int max) {
        if (size >= 0)
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        if (size == ViewGroup.LayoutParams.MATCH_PARENT)
            return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY);
        return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
    }
}
