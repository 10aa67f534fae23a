/*
 * A ViewPager that drives registered SCViewAnimation objects from its scrolling. Each scroll frame
 * passes the current page position and offset to every animation. When scrolling comes to rest,
 * every page index is first set back to offset 0. Then each page before the current item is set to
 * offset 1.
 */
package com.dev.sacot41.scviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;

public class SCViewPager extends ViewPager {

    /**
     * Animations in registration order; each one is driven on every scroll frame and again on
     * every idle reset.
     */
    private ArrayList<SCViewAnimation> mViewAnimation = new ArrayList<>();


    public SCViewPager(Context context) {
        super(context);
        // Both constructors register the idle listener, so a pager created in code behaves like
        // one inflated from XML.
        setListener();
    }
    public SCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListener();
    }



    private void setListener(){
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    //Cuando el viewpager llega al fin de la página se resetean los valores
                    for (int i=getAdapter().getCount(); i >= 0; i--){
                        for (int y = 0; y < mViewAnimation.size(); y++) {
                            mViewAnimation.get(y).applyAnimation(i, 0f);
                        }
                    }
                    // Pages before the current item are marked as fully passed (offset 1), while
                    // the current and later pages keep the 0 set by the loop above.
                    for (int i=0; i < getCurrentItem(); i++){
                        for (int y = 0; y < mViewAnimation.size(); y++) {
                            mViewAnimation.get(y).applyAnimation(i, 1f);
                        }
                    }
                }

            }
        });

    }


    public void addAnimation(SCViewAnimation animation){
        mViewAnimation.add(animation);
    }


    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // The superclass runs first; each animation then gets the index of the leftmost visible
        // page and how far it has moved toward the next one, e.g. halfway from page 2 to page 3
        // gives (2, 0.5f).
        super.onPageScrolled(position, offset, offsetPixels);

        for (int i = 0; i < mViewAnimation.size(); i++) {
            mViewAnimation.get(i).applyAnimation(position, offset);
        }
    }
}
