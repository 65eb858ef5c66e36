/*
 * Builds list rows for News items. Each getView call inflates a fresh row, fills its date, title
 * and description, and, when the item has an image URL, starts an asynchronous load whose listener
 * also sets the row's layout. Items with no name and no description become image-only rows: the
 * image is centered and the text views are hidden. Other items get a fixed 100 dp image beside the
 * text. Tapping a row passes the item to ActWall.launchAction, so the Context given to the
 * constructor must be an ActWall.
 */
package com.evnorix.epviewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.ActWall;
import com.evnorix.epviewer.engine.News;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NewsArrayAdapter extends ArrayAdapter<News> {
		
    private List<News> news;
    private Context context;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
	private ImageLoadingListener imageListener;
    private Context mContext;

	public NewsArrayAdapter(Context context, int resource, List<News> news) {
        super(context, resource, news);
        this.context = context;
        this.news = news;
        this.mContext = context;
        
        // Same options as the teaser pager: error and empty-URI placeholders, plus memory and disc
        // caching.
        options = new DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.ic_error)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .cacheInMemory()
        .cacheOnDisc()
        .build();
    }
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final News oneNew = news.get(position);
		View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vp_wall_news, null);
		
        final ProgressBar spinner = (ProgressBar) rowView.findViewById(R.id.wall_news_spinner);
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.wall_news_image);
        final TextView dateView = (TextView) rowView.findViewById(R.id.wall_news_date);
        final TextView nameView = (TextView) rowView.findViewById(R.id.wall_news_title);
        final TextView textView = (TextView) rowView.findViewById(R.id.wall_news_text);
                		
		// An empty URL means no load starts, so no listener would ever hide the spinner; it is
		// hidden here instead.
		if (news.get(position).getImageUrl().equals("")) {
			spinner.setVisibility(View.GONE);
		}

        // The load only starts for a present, visible image view and a non-empty URL; otherwise
        // the row keeps its default layout.
        if (imageView != null  && imageView.getVisibility() != View.GONE && !news.get(position).getImageUrl().equals("")) {
        	
	        imageLoader.displayImage(news.get(position).getImageUrl(), imageView, options, new SimpleImageLoadingListener() {

	        	// Created for each row load, so the fade-in on first completion is tracked only
	        	// for this listener and is not shared across rows.
	        	final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	        	
				@Override
	        	public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);

					// an item with an image only (no name and description) shows the image centered and full size
					if (oneNew.getName().equals("") && oneNew.getDescription().equals("")) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						imageView.setLayoutParams(lp);
						// Lifting the height cap lets the image grow to its full scaled height in
						// image-only rows.
						imageView.setMaxHeight(Integer.MAX_VALUE);
						imageView.requestLayout();
						
						dateView.setVisibility(View.GONE);
						nameView.setVisibility(View.GONE);
						textView.setVisibility(View.GONE);						
					}else{
						// Converts 100 dp to pixels for this screen; at a density of 2.0 the image
						// becomes 200 px wide.
						float density = mContext.getResources().getDisplayMetrics().density;
						int width = (int) (100 * density);
						imageView.getLayoutParams().width = width;
						imageView.requestLayout();
					}
					
		        }

				@Override
	        	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        		spinner.setVisibility(View.GONE);
	        	}
	        	
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {	
						
					if (loadedImage != null) {
						ImageView imageView = (ImageView) view;
						boolean firstDisplay = !displayedImages.contains(imageUri);
						if (firstDisplay) {
							FadeInBitmapDisplayer.animate(imageView, 500);
							displayedImages.add(imageUri);
						}
					}
					
					spinner.setVisibility(View.GONE);					
				}
				
			});
        }
        
        dateView.setText(oneNew.getDate());
		nameView.setText(oneNew.getName());
		if (textView != null && textView.getVisibility() != View.GONE) {
			// Newlines become spaces so the description reads as one run of text in the row.
			textView.setText(oneNew.getDescription().replace('\n', ' '));
		}
		
        rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The item is read again at tap time from the list, using the captured position.
				News current  = news.get(position);
				ActWall actWall = (ActWall) context;
				actWall.launchAction(current);
			}
		});
		return rowView;
    }
}
