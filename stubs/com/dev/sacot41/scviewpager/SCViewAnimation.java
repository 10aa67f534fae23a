// Stand-in for library com.dev.sacot41.scviewpager: a small working replacement written from the app's calls.
package com.dev.sacot41.scviewpager;

import android.view.View;

import java.util.ArrayList;

/**
 * A view and its page animations. The view is placed by translation: its start position plus the
 * whole offsets of the pages already passed plus the scrolled part of the current page's offsets.
 */
public class SCViewAnimation {

    private final View mView;
    private float mStartX;
    private float mStartY;
    private final ArrayList<SCPositionAnimation> mAnimations = new ArrayList<>();

    public SCViewAnimation(View view) {
        mView = view;
        mStartX = view.getTranslationX();
        mStartY = view.getTranslationY();
    }

    /**
     * Sets the start translation in pixels and moves the view there. A null keeps that axis as it
     * is.
     */
    public void startToPosition(Integer x, Integer y) {
        if (x != null)
            mStartX = x;
        if (y != null)
            mStartY = y;
        mView.setTranslationX(mStartX);
        mView.setTranslationY(mStartY);
    }

    public void addPageAnimation(SCPositionAnimation animation) {
        mAnimations.add(animation);
    }

    /**
     * Places the view for the pager at page, scrolled by offset (0 to 1) toward page + 1.
     */
    public void applyAnimation(int page, float offset) {
        float x = mStartX;
        float y = mStartY;
        for (SCPositionAnimation animation : mAnimations) {
            float part = animation.page < page ? 1f : (animation.page == page ? offset : 0f);
            x += animation.xOffset * part;
            y += animation.yOffset * part;
        }
        mView.setTranslationX(x);
        mView.setTranslationY(y);
    }
}
