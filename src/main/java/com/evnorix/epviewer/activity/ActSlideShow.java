/*
 * Downloads a slideshow description as a plist from the web service and pages through its slides
 * in a ViewPager. loadSlides starts SlideShowDownloader, which shows the progress bar while it
 * runs and passes the plist array to showSlides; showSlides stores it in slides and refreshes
 * SlideAdapter. The adapter builds each page from a dictionary's legend and picture entries. It
 * loads the picture from the magazine's slideshow folder when the file is there; otherwise
 * SlideReader downloads it to that path and sets it on the page's ImageView. A connection failure
 * in either task shows a no-internet alert, while other errors are ignored.
 */
package com.evnorix.epviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.evnorix.epviewer.AppEpViewer;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.util.AlertUtils;
import com.evnorix.epviewer.util.BitmapUtils;

import eu.alnerio.android.os.compat.FileReaderAsyncTask;
import eu.alnerio.android.os.compat.PListReaderAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;

public class ActSlideShow extends ActBase0 implements ViewPager.OnPageChangeListener, View.OnClickListener{


	private ViewPager		pgr_slides;
	private SlideAdapter 	adp_slides;
	/**
	 * Parsed slide dictionaries; null until the download succeeds, which keeps the adapter count
	 * at 0.
	 */
	private NSObject[]		slides;
	/**
	 * Selects the slideshow on the server and names its folder under magazine_path.
	 */
	private String			slideshow_id;
	private ProgressBar 	pbar_working;
	private String 			magazine_path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_slide_show);

		pgr_slides = (ViewPager) 	findViewById(R.id.pgr_slides);
		pbar_working = (ProgressBar)findViewById(R.id.pbar_loading);
		
		adp_slides = new SlideAdapter();
		pgr_slides.setAdapter(adp_slides);
		pgr_slides.setOnClickListener(this);
		pgr_slides.setOnPageChangeListener(this);
		
		Intent intent = getIntent();
		if (intent == null) finish();
		
		slideshow_id = intent.getStringExtra("slideshow_id");
		magazine_path = intent.getStringExtra("magazine_path");
		
		if (slideshow_id == null || magazine_path == null) finish();
		
		loadSlides();
	}
	
	private void loadSlides()
	{
		PListReaderAsyncTask.PListSpec spec = new PListReaderAsyncTask.PListSpec();
		spec.url = AppEpViewer.getWebServiceURL(this) +
				"&action=getSlideshow&id_slideshow=" + slideshow_id;
		
		new SlideShowDownloader().start(spec);
	}

	/**
	 * Compares canonical paths, so names with ".." or links that resolve elsewhere fail. The added
	 * separator stops a sibling such as slideshow/123 from matching folder slideshow/12. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try {
			String folderPath = folder.getCanonicalPath();
			return file.getCanonicalPath().startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void showSlides(NSObject plist)
	{	
		// The plist root must be an array, and each element must be a dictionary for
		// instantiateItem.
		NSArray array = (NSArray)plist;
		slides = array.getArray();
		
		adp_slides.notifyDataSetChanged();
	}
	
	private class SlideAdapter extends PagerAdapter
	{
		private final String TAG = SlideAdapter.class.getSimpleName();

		@Override
		public int getCount()
		{
			if (slides == null) return 0;
			else return slides.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page's key is its own inflated view, the one instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			FrameLayout item = (FrameLayout)((LayoutInflater)getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.widget_slideshow_item, container, false);
			NSDictionary slide = (NSDictionary)slides[position];
			ImageView cover = (ImageView)item.findViewById(R.id.img_cover);
			cover.setBackgroundColor(Color.TRANSPARENT);
			TextView legend = (TextView)item.findViewById(R.id.img_legend);
			legend.setBackgroundColor(Color.argb(
					Integer.parseInt(getString(R.string.kLinkColorA)), 
					Integer.parseInt(getString(R.string.kLinkColorR)), 
					Integer.parseInt(getString(R.string.kLinkColorG)), 
					Integer.parseInt(getString(R.string.kLinkColorB))));
			legend.setBackgroundColor(Color.BLACK);
			legend.setTextColor(Color.WHITE);
			legend.setText(slide.getString("legend"));
			
			// Skusime, ci sa obrazok nachadza v kniznici
			String picture_name = slide.getString("picture");
			// Slide pictures live under magazine_path/slideshow/<id>/ and are looked up there
			// first.
			final File folder = new File(magazine_path + "/slideshow/" + slideshow_id);
			final File picture = new File(magazine_path + "/slideshow/" + slideshow_id + "/" + 
					picture_name);
			
			// A picture name that resolves outside the folder gets neither a local image nor a
			// download; the page still shows its legend.
			if (isInsideFolder(folder, picture)) {
				if(picture.exists() && picture.isFile() && picture.canRead()) {
					// Obrazok sa nachadza v kniznici
					cover.setImageBitmap(BitmapUtils.fitToVerticalDips(768.f, picture.getAbsolutePath(),
							getResources()));
				} else {
					// The tag records which file this view expects, so SlideReader can check it
					// when the download ends.
					cover.setTag(picture.getAbsolutePath());

					SlideReader reader = new SlideReader();
					FileReaderAsyncTask.FileSpec spec = new FileReaderAsyncTask.FileSpec();
					
					// The remote image comes from the service root's h768 path and is saved to the
					// local path, so later pages load it from disk.
					spec.url = getString(R.string.kServiceRoot) + "/picture/library/h768/" + 
							picture_name;
					spec.filename = picture.getAbsolutePath();
					spec.tag = cover;
					reader.start(ActSlideShow.this, spec);
				}
			}
			
			container.addView(item);
			item.setOnClickListener(ActSlideShow.this);

			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			container.removeView((View) view);
		}
	}
	
private class SlideReader extends FileReaderAsyncTask
{
	
	@Override
	public void onSuccess(FileSpec... result)
	{
		// The single spec passed to start carries the target file and its ImageView.
		FileSpec spec = result[0];
		
		if (spec.tag == null) return;
		
		ImageView v = (ImageView)spec.tag;
		// The bitmap is set only if the view's tag still names this file; otherwise the result is
		// dropped.
		if(spec.filename.equals(v.getTag())) {
			v.setImageBitmap(BitmapUtils.fitToVerticalDips(768.f, spec.filename, getResources()));
			v.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onError(int code, String message)
	{
	}
	
	@Override
	public void onException(Exception e)
	{
		// Only connection failures are reported to the user.
		if (e instanceof ConnectException) {
			new AlertUtils(ActSlideShow.this).alertNoInternet();
		}
	}
}
	
	private class SlideShowDownloader extends PListReaderAsyncTask
	{
		
		@Override
		protected void onPreExecute()
		{
			// The progress bar stays visible from the start of the plist download until
			// onPostExecute.
			pbar_working.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(eu.alnerio.android.os.AsyncTaskResult<eu.alnerio.android.os.PListReaderAsyncTask.Response[]> result)
		{
			super.onPostExecute(result);
			// The bar is hidden after the base class has handled the result.
			pbar_working.setVisibility(View.GONE);
		}
		
		@Override
		public void onSuccess(PListSpec... result)
		{
			// The first result's plist becomes the slide list shown by the pager.
			showSlides(result[0].plist);
		}

		@Override
		public void onError(int code, String message) {
		}

		@Override
		public void onException(Exception e) {
			if (e instanceof ConnectException) {
				new AlertUtils(ActSlideShow.this).alertNoInternet();
			}
		}
	}

	@Override
	public void onPageScrolled(int page_no, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int page_no) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View view) {
	}
}
