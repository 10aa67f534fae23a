/*
 * Draws the drawer toggle icon in the toolbar_icon color. The constructor picks bar length,
 * thickness and gap once from the device's smallest screen width in dp, and draw applies them each
 * time.
 */
package app.lorvivex.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

import app.lorvivex.R;

public class HamburgerDrawable extends DrawerArrowDrawable
{
    private float barLength;
    private float gapSize;
    private float barThickness;

    public HamburgerDrawable(Context context)
    {
        super(context);
        setColor(context.getResources().getColor(R.color.toolbar_icon));

        Resources.getSystem().getDisplayMetrics();
        Configuration conf = context.getResources().getConfiguration();

        // Buckets are checked from largest down; e.g. 411 dp falls in the 405 bucket with 60, 7
        // and 14, which is larger than the 600 dp bucket's 40, 5 and 15.
        if (conf.smallestScreenWidthDp >= 800) {
            barLength = 60;
            barThickness = 8;
            gapSize = 16;
        } else if (conf.smallestScreenWidthDp >= 600) {
            barLength = 40;
            barThickness = 5;
            gapSize = 15;
        } else if (conf.smallestScreenWidthDp >= 405) {
            barLength = 60;
            barThickness = 7;
            gapSize = 14;
        } else if (conf.smallestScreenWidthDp >= 360) {
            barLength = 36;
            barThickness = 5;
            gapSize = 14;
        } else {
            barLength = 24;
            barThickness = 3;
            gapSize = 9;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The sizes are set after super.draw, so the first frame uses the drawable's defaults and
        // the chosen sizes take effect from the next draw.
        super.draw(canvas);
        setBarLength(barLength);
        setBarThickness(barThickness);
        setGapSize(gapSize);
    }
}
