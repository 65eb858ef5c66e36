/*
 * Builds a plain ListView in code instead of inflating a layout, backed by a NewsArrayAdapter over
 * the hosting ActWall's news with the vp_wall_news row layout. The cast means this fragment can
 * only be attached to an ActWall.
 */
package com.evnorix.epviewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.adapter.NewsArrayAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Lists the wall's news rows. Each row opens its item itself (NewsArrayAdapter).
 */
public class NewsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActWall wall = (ActWall) getActivity();
        // The adapter displays through the shared loader, which needs its configuration first.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(wall));
        // container and savedInstanceState are not used; the list is rebuilt from the activity's
        // data each time the view is created.
        ListView list = new ListView(wall);
        list.setAdapter(new NewsArrayAdapter(wall, R.layout.vp_wall_news, wall.getNews()));
        return list;
    }
}
