// Stand-in for library com.dev.sacot41.scviewpager: a small working replacement written from the app's calls.
package com.dev.sacot41.scviewpager;

import android.content.Context;

/**
 * Moves a view by xOffset / yOffset pixels while the pager scrolls from page to page + 1. The
 * context is taken for the callers' sake; the offsets are already pixels.
 */
public class SCPositionAnimation {

    final int page;
    final int xOffset;
    final int yOffset;

    public SCPositionAnimation(Context context, int page, int xOffset, int yOffset) {
        this.page = page;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }
}
