/*
 * Builds a ViewPager in code whose ImageSlideAdapter receives the hosting ActWall, one of two
 * lists, and this fragment.
 */
package com.evnorix.epviewer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.adapter.ImageSlideAdapter;

/**
 * Pages the wall's teasers, or with argument "news" = 1 the teasers built from the news array.
 */
public class TeaserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActWall wall = (ActWall) getActivity();
        // A missing argument bundle, or a news value other than 1 (an absent key reads as 0),
        // selects the teaser list.
        boolean news = (getArguments() != null) && (getArguments().getInt("news") == 1);
        ViewPager pager = new ViewPager(wall);
        pager.setAdapter(new ImageSlideAdapter(wall, news ? wall.getNewsViewPager() : wall.getTeasers(), this));
        return pager;
    }
}
