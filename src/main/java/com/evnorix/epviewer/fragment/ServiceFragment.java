/*
 * Inflates a GridView from fragment_service and fills it with the hosting ActWall's services
 * through an inline ArrayAdapter. Pictures load through the shared ImageLoader with error and
 * empty-URL placeholders, cached in memory and on disc. A tap looks the service up again by
 * position and passes it to ActWall.launchAction.
 */
package com.evnorix.epviewer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.engine.Service;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Grid of the wall's services, each a picture and its title. A tap launches the service's action.
 */
public class ServiceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActWall wall = (ActWall) getActivity();
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is configured here, before any getView call can ask it to display an image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(wall));
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_error)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        GridView grid = (GridView) inflater.inflate(R.layout.fragment_service, container, false);
        grid.setAdapter(new ArrayAdapter<Service>(wall, R.layout.item_service, R.id.wall_service_title, wall.getServices()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates item_service and writes the item's toString into
                // wall_service_title; the next line replaces that text with the service name.
                View row = super.getView(position, convertView, parent);
                Service service = getItem(position);
                ((TextView) row.findViewById(R.id.wall_service_title)).setText(service.getName());
                imageLoader.displayImage(service.getImageUrl(), (ImageView) row.findViewById(R.id.wall_service_image), options);
                return row;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes getServices a second time, so this picks the tapped cell
                // only while that list keeps the order the adapter was given.
                wall.launchAction(wall.getServices().get(position));
            }
        });
        return grid;
    }
}
