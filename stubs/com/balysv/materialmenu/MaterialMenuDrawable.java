// Stand-in for library com.balysv.materialmenu: a small working replacement written from the app's calls.
package com.balysv.materialmenu;

import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The toolbar's menu icon: three bars (a burger) drawn as lines in the given colour, the way
 * app.lorvivex.tools.HamburgerDrawable draws the drawer toggle.
 */
public class MaterialMenuDrawable extends DrawerArrowDrawable {

    /**
     * Bar thickness in dp.
     */
    public enum Stroke {
        THIN(2);

        private final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        super(context);
        setColor(color);
        setBarThickness(stroke.dp * context.getResources().getDisplayMetrics().density);
    }
}
