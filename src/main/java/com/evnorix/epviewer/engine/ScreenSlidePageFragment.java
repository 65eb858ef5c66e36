/*
 * Shows one screen of a magazine, either a single page or a two-page spread. create stores its
 * settings in the argument Bundle, and onCreate reads them back. createView maps the screen index
 * to a PDF page index and inflates a DispatcherViewGroup. It composes a thumbnail from one or two
 * PNG files in the magazine folder as the background image. The ForegroundImageView, given the
 * document and page, renders the page over that thumbnail. The host activity must be a
 * ScreenSlideActivity; any exception while building the view makes createView return null.
 */
package com.evnorix.epviewer.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;
import com.evnorix.epviewer.R;

import java.io.File;

public class ScreenSlidePageFragment extends Fragment implements FragmentLifecycle
{
    private String TAG = ScreenSlidePageFragment.class.getName();
    public final    Fragment fragment = this;

    public static final String ARG_PAGE = "page";
    public static final String ARG_PAGE_COUNT = "page_count";
    public static final String ARG_SINGLE = "single";
    public static final String ARG_FIRST_SINGLE = "first_single";
    public static final String ARG_LAST_SINGLE = "last_single";
    public static final String ARG_MULTISCROLL = "multiscroll";
    public static final String ARG_MAGAZINE_PATH = "magazine_path";

    private DispatcherViewGroup rootView = null;
    private Bitmap resultBitmap = null;
    private ForegroundImageView foregroundView = null;

    /**
     * The horizontal gap drawn between the two halves of a spread; with 0 the right page starts
     * right where the left one ends.
     */
    static private final float pageSpacing = 0.0f;

    private String magazine_path;
    boolean isOdd(int num) {
        return (num & 1) != 0;
    }

    private boolean mSingle;
    private boolean mFirstSingle;
    private boolean mLastSingle;
    private boolean mMultiscroll;
    /**
     * The screen index from the arguments; mPdfPageNumber is the PDF index of this screen's first
     * page, set in createView.
     */
    private int mPageNumber;
    private int mPdfPageNumber;
    /**
     * Compared with mPdfPageNumber to detect the final page for the last-single case.
     */
    private int mPageCount;

    /**
     * Values go into the argument Bundle so they survive when the system recreates the fragment.
     */
    public static ScreenSlidePageFragment create(int pageCount, String path_magazine, boolean single, boolean first_single, boolean last_single, boolean multiscroll, int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_COUNT, pageCount);
        args.putString(ARG_MAGAZINE_PATH, path_magazine);
        args.putInt(ARG_PAGE, pageNumber);
        args.putBoolean(ARG_SINGLE, single);
        args.putBoolean(ARG_FIRST_SINGLE, first_single);
        args.putBoolean(ARG_LAST_SINGLE, last_single);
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

    /**
     * Spread mode with a single first page: screen 0 → 0, screen 1 → 1 (pages 1–2), screen 2 → 3.
     * Without a single first page: screen 1 → 2 (pages 2–3).
     */
    int computePdfPageNumber() {
        final int pageNumber = getPageNumber();
        if (mSingle) {
            return pageNumber;
        } else if (pageNumber == 0) {
            return 0;
        } else if (pageNumber > 0 && mFirstSingle) {
            return 2 * pageNumber - 1;
        } else {
            return 2 * pageNumber;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        try {

            // This cast fails for any other activity type; the catch below then returns null.
            final ScreenSlideActivity activity = (ScreenSlideActivity) getActivity();

            //    Inflate the rootView layout:
            rootView = (DispatcherViewGroup) inflater.inflate(R.layout.fragment_screen_page, container, false);
            rootView.setPagers(activity.getHorizontalViewPager(), activity.getVerticalViewPager());

            //    Locate the foreground View object:
            foregroundView = (ForegroundImageView) rootView.findViewById(R.id.pdf_area_foreground);

            mPdfPageNumber = computePdfPageNumber();
            // Set before setDocument because a finishing render writes its result into the
            // background view.
            foregroundView.setBackgroundView(rootView);
            // This starts a render with the view's default page 0 and single flag false;
            // setPageNumber below invalidates it, and the next render uses the correct values.
            foregroundView.setDocument(activity.getDocument());

            // Reads "<magazine path>/<page>.png"; a missing or unreadable file yields null, and
            // getWidth then throws, so createView returns null.
            Bitmap bitmap = createThumbnailBitmap(mPdfPageNumber);

            int width;
            int height;
            Bitmap rhs = null;

            rootView.setMultiscroll(mMultiscroll);

            if (mSingle) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                foregroundView.setSingle(true);
                rootView.setSingle(true);

            } else if (mPdfPageNumber == 0 && mFirstSingle) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                foregroundView.setSingle(true);
                rootView.setSingle(true);

            } else if (mPdfPageNumber == mPageCount - 1 && mLastSingle) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                foregroundView.setSingle(true);
                rootView.setSingle(true);

            } else {
                // The right half is the next PDF page; the combined width is the sum of both, and
                // the height comes from the left page only.
                rhs = createThumbnailBitmap(mPdfPageNumber + 1);
                width = bitmap.getWidth() + rhs.getWidth();
                height = bitmap.getHeight();

                foregroundView.setSingle(false);
                rootView.setSingle(false);
            }



            rootView.setPageNumber(mPdfPageNumber);
            // Setting the page after the single flag invalidates the earlier render, so the
            // replacement render uses both values.
            foregroundView.setPageNumber(mPdfPageNumber);

            // Kept in a field and returned by getResultBitmap; it is not recycled here, since the
            // ImageView displays it.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(resultBitmap);
            createThumbnailPage(canvas, bitmap, rhs);

            // The source thumbnails are no longer needed once they have been drawn onto the
            // combined bitmap.
            bitmap.recycle();
            if (rhs != null) {
                rhs.recycle();
            }

            final ImageView imgView = (ImageView) rootView.findViewById(R.id.pdf_area_background);
            imgView.setImageBitmap(resultBitmap);

            return rootView;

        } catch (final Exception exc) {
            // The page view could not be built
        }

        return null;
    }

    private Bitmap createThumbnailBitmap(int pdfPageNumber) {
        // The folder comes from the activity's magazine path, not from the magazine_path argument.
        final String path = ((ScreenSlideActivity) getActivity()).getMagazinePath() + "/" + pdfPageNumber + ".png";
        final BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inInputShareable = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    private void createThumbnailPage(Canvas canvas, Bitmap lhs, Bitmap rhs) {
        canvas.drawBitmap(lhs, 0, 0, null);
        if (rhs != null) {
            // The right page is offset by the left page's width plus pageSpacing.
            canvas.drawBitmap(rhs, 0 + lhs.getWidth() + pageSpacing, 0, null);
        }
    }

    private NSArray listSummaries() {
        try {
            final File file = new File(magazine_path,"summary.xml");
            return (NSArray) PropertyListParser.parse(file);

        } catch (final Exception exception) {
            return null;
        }
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onResumeFragment() {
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

    public int getPageNumber() {
        return mPageNumber;
    }
    public Fragment getFragment() { return fragment; }

    public ViewGroup getRootView() { return rootView; }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean flashedFromHorizontalPager = false;
    public void setFlashedFromHorizontalPager(boolean flashedFromHorizontalPager) {
        this.flashedFromHorizontalPager = flashedFromHorizontalPager;
    }
    public boolean isFlashedFromHorizontalPager() {
        return flashedFromHorizontalPager;
    }

    /**
     * Holds a meaningful value only after createView has run.
     */
    public int getPdfPageNumber() {
        return mPdfPageNumber;
    }
}
