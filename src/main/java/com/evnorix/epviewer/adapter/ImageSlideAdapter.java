/*
 * Supplies the pages of a ViewPager from a list of Teaser items. Each page inflates a teaser
 * layout and loads the teaser's image through the shared Universal Image Loader, showing a spinner
 * while it loads; tapping the image hands the teaser to the hosting ActWall. instantiateItem adds
 * the inflated view to the container and returns that same view as the page key, so
 * isViewFromObject compares by identity and destroyItem casts the key back to a View to remove it.
 * The activity passed in must be an ActWall, because clicks cast it.
 */
package com.evnorix.epviewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.engine.Teaser;
import com.evnorix.epviewer.fragment.TeaserFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageSlideAdapter extends PagerAdapter {

	private ImageLoadingListener imageListener;
    FragmentActivity activity;
    List<Teaser> teasers;
    DisplayImageOptions options;
    TeaserFragment teaserFragment;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public ImageSlideAdapter(FragmentActivity activity, List<Teaser> teasers, TeaserFragment teaserFragment) {
        this.activity = activity;
        this.teaserFragment = teaserFragment;
        this.teasers = teasers;

        // Shared by every page: a failed load shows ic_error, an empty URI shows ic_empty, and
        // loaded images are kept in both the memory and disc caches.
        options = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.ic_error)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .cacheInMemory()
            .cacheOnDisc()
            .build();
    }
    
    @Override
    public int getCount() {
        return teasers.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        // Inflated with attachToRoot false so the view can be added explicitly further down, after
        // the image load is set up.
        View imageLayout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vp_wall_teaser, container, false);
        
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.wall_teaser_spinner);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.wall_teaser_display);
        
        imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The teaser is looked up when the tap happens, using the position captured for
				// this page, so it reflects the list at that moment.
				Teaser teaser = teasers.get(position);

				((ActWall) activity).launchAction(teaser);
			}
		});
        
        // The loader needs a configuration before displayImage can run.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

		imageLoader.displayImage(teasers.get(position).getImageUrl(),
				imageView, options, new SimpleImageLoadingListener() {

					// The list belongs to this one listener, so it only records URIs completed by
					// this page's load; the first completion fades the image in over 500 ms.
					List<String> displayedImages = Collections
							.synchronizedList(new LinkedList<String>());

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						spinner.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (loadedImage != null) {
							ImageView imageView = (ImageView) view;
							boolean firstDisplay = !displayedImages
									.contains(imageUri);
							if (firstDisplay) {
								FadeInBitmapDisplayer.animate(imageView, 500);
								displayedImages.add(imageUri);
							}
						}
						spinner.setVisibility(View.GONE);
					}
				});

        container.addView(imageLayout);
        
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
}
