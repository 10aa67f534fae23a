// Stand-in for library com.dev.sacot41.scviewpager: a small working replacement written from the app's calls.
package com.dev.sacot41.scviewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Empty pages in one background colour. What the pages show are the activity's own views, moved
 * by the pager's animations above them.
 */
public class SCViewPagerAdapter extends FragmentPagerAdapter {

    private int mNumberOfPage = 0;
    private int mBackgroundColorRes = 0;

    public SCViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setNumberOfPage(int numberOfPage) {
        mNumberOfPage = numberOfPage;
    }

    /**
     * A colour resource id; 0 leaves the pages transparent.
     */
    public void setFragmentBackgroundColor(int colorRes) {
        mBackgroundColorRes = colorRes;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(PageFragment.ARG_COLOR, mBackgroundColorRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumberOfPage;
    }

    public static class PageFragment extends Fragment {

        static final String ARG_COLOR = "color";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new View(inflater.getContext());
            int colorRes = getArguments() != null ? getArguments().getInt(ARG_COLOR) : 0;
            if (colorRes != 0)
                view.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), colorRes));
            return view;
        }
    }
}
