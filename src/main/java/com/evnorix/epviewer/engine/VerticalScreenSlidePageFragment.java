/*
 * Shows one section of the magazine as a vertical pager of page fragments. Its ARG_PAGE is a
 * section index. onCreateView replaces it with the section's first page number and page count,
 * looked up from the activity's arrays. The inner adapter then creates a ScreenSlidePageFragment
 * for each position, offset from that first page. setPrimaryItem tracks the visible page and saves
 * its number through the activity when this section is the activity's current vertical fragment.
 * It also re-flashes annotations whenever the visible page changes.
 */
package com.evnorix.epviewer.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class VerticalScreenSlidePageFragment extends Fragment implements FragmentLifecycle
{
    private String TAG = VerticalScreenSlidePageFragment.class.getName();
    public final    Fragment fragment = this;

    public static final String ARG_PAGE = "page";
    public static final String ARG_PAGE_COUNT = "page_count";
    public static final String ARG_SINGLE = "single";
    public static final String ARG_FIRST_SINGLE = "first_single";
    public static final String ARG_LAST_SINGLE = "last_single";
    public static final String ARG_MULTISCROLL = "multiscroll";
    public static final String ARG_MAGAZINE_PATH = "magazine_path";

    private String magazine_path;
    private VerticalViewPager mPager;
    private ScreenSlidePageFragment currentFragment;
    private final List<VerticalScreenSlidePageFragment> fragments = new ArrayList<VerticalScreenSlidePageFragment>();

    private boolean mSingle;
    private boolean mFirstSingle;
    private boolean mLastSingle;
    private boolean mMultiscroll;
    private VerticalScreenSlidePagerAdapter mPagerAdapter;
    private int mPageNumber;

    private int mPageCount;

    public static VerticalScreenSlidePageFragment create(int pageCount, String path_magazine, boolean single, boolean firstSingle, boolean lastSingle, boolean multiscroll, int pageNumber) {
        VerticalScreenSlidePageFragment fragment = new VerticalScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_COUNT, pageCount);
        args.putString(ARG_MAGAZINE_PATH, path_magazine);
        args.putInt(ARG_PAGE, pageNumber);
        args.putBoolean(ARG_SINGLE, single);

        args.putBoolean(ARG_FIRST_SINGLE, firstSingle);
        args.putBoolean(ARG_LAST_SINGLE, lastSingle);
        args.putBoolean(ARG_MULTISCROLL, multiscroll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageCount  = getArguments().getInt(ARG_PAGE_COUNT);
        magazine_path  = getArguments().getString(ARG_MAGAZINE_PATH);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mSingle = getArguments().getBoolean(ARG_SINGLE);
        mFirstSingle = getArguments().getBoolean(ARG_FIRST_SINGLE);
        mLastSingle = getArguments().getBoolean(ARG_LAST_SINGLE);
        mMultiscroll = getArguments().getBoolean(ARG_MULTISCROLL);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            // The section index maps to the section's first page and its page count
            final int sectionIndex = mPageNumber;
            // After these two lines the fields no longer hold the section index; it survives only
            // in the local sectionIndex.
            mPageNumber = ((ScreenSlideActivity) getActivity()).getPageFirstInSectionArray()[sectionIndex];
            mPageCount = ((ScreenSlideActivity) getActivity()).getPageCountInSectionArray()[sectionIndex];
            // Instantiate a new ViewPager.
            mPager = new VerticalViewPager(getActivity());




            // FragmentStatePagerAdapter adds page fragments to the container by its id, so the
            // pager needs a unique id; generateViewId requires API 17, hence the TargetApi
            // annotation.
            mPager.setId(View.generateViewId());

            // ***VIEWPAGER INNER*** Instantiate the ViewPager inside the Fragment with FragmentStateAdapter...
            mPagerAdapter = new VerticalScreenSlidePagerAdapter(getChildFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // ***VIEWPAGER INNER*** View pager is very memory intensive, set how many pages to keep in memory
            mPager.setOffscreenPageLimit(0);
            return mPager;

        } catch (final Exception exc) {
            // The pager could not be built
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

    }

    private class VerticalScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public VerticalScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Example: a section whose first page is 5 gives page 7 at position 2. currentFragment
            // points at the most recently created fragment until setPrimaryItem resets it.
            final int pageNumber = mPageNumber + position;
            currentFragment = ScreenSlidePageFragment.create(mPageCount, magazine_path, mSingle, mFirstSingle, mLastSingle, mMultiscroll, pageNumber);

            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            //    If the page number has changed as the result of the transition, re-flash the annotations of the new page:
            final int oldPageNumber = (currentFragment != null ? currentFragment.getPageNumber() : -1);
            currentFragment = (ScreenSlidePageFragment) object;
            ScreenSlideActivity activity = (ScreenSlideActivity) getActivity();
            // Only the section the activity treats as current saves its page, so sections held off
            // screen do not overwrite the saved page.
            if (activity.getCurrentVerticalFragment() == VerticalScreenSlidePageFragment.this) {
                activity.savePageNo(currentFragment.getPageNumber());
            }

            // setPrimaryItem can be called repeatedly for the same page; this check limits
            // re-flashing to real page changes.
            if (oldPageNumber != currentFragment.getPageNumber()) {
                try {
                    // getRootView is null until the page's view exists, and the resulting
                    // exception is caught below.
                    final DispatcherViewGroup backgroundView = (DispatcherViewGroup) currentFragment.getRootView();
                    backgroundView.setFlashing(false);
                    backgroundView.setDidFlashAnnotations(false);
                    backgroundView.setShouldFlashAnnotations(true);
                    backgroundView.recalculateAndFlashAnnotations();

                } catch (final Exception exc) {
                    // The page view is not available yet
                }
            }
        }

        @Override
        public int getCount() {
            // The section's page count, set in onCreateView.
            return mPageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every data-set change destroy and recreate all page fragments.
            return POSITION_NONE;
        }
    }

    /**
     * Null until the adapter creates or shows its first page.
     */
    public ScreenSlidePageFragment getCurrentFragment() {
        return currentFragment;
    }

    public VerticalViewPager getPager() { return mPager; }
    public int getPageNumber() {
        return mPageNumber;
    }


}
