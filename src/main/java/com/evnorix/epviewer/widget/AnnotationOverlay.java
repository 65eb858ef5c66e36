/*
 * Draws a translucent overlay of link-annotation rectangles and small media icons on top of one
 * page, or a left/right pair of pages, of the PDF document held by the hosting
 * ScreenSlideActivity. setPageNumber picks the page or pair, builds an AnnotationScaler for it and
 * marks the annotations stale. The next onDraw then refills the per-side rectangle lists and icon
 * maps through recalculateAndFlashAnnotations and drawAnnotation. Each draw maps those PDF-space
 * rectangles to screen space with the scaler's matrices, offset and top, while
 * setTransformationMatrix pushes the caller's view matrix into that scaler. Fill colour, alpha and
 * fade timing are read from string resources, and the first collection after construction plays a
 * fade-in/fade-out flash.
 */
package com.evnorix.epviewer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.engine.AnnotationScaler;
import com.evnorix.epviewer.engine.ScreenSlideActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Only link annotations whose URI is non-null are collected; other annotation types are skipped
 * during collection, so they are never outlined.
 */
public class AnnotationOverlay extends View {

    public static final int PDF_VIEW_STYLE_DUAL = 6;

    private Context context;

    /**
     * Page shown on the left, or the only page in single mode or on page 0; setPageNumber must set
     * it before the first draw.
     */
    private Page leftPage;
    /**
     * Null when a single page is shown, in which case the right-side collections stay empty.
     */
    private Page rightPage;

    /**
     * PDF-space rectangles as [left, top, right, bottom] for the left page's links, in annotation
     * order.
     */
    private ArrayList<float[]> leftRects = new ArrayList<float[]>();
    /**
     * Keyed by the very array instances stored in leftRects; arrays use identity equality and
     * hashing, so lookups only succeed with those same objects, not with copies holding equal
     * values.
     */
    private Map<float[], Bitmap> leftBitmaps = new HashMap<float[], Bitmap>();
    /**
     * Maps an icon back to its PDF-space placement rectangle; each collected annotation decodes
     * its own Bitmap, so each key belongs to one annotation.
     */
    private Map<Bitmap, float[]> leftBitmapRects = new HashMap<Bitmap, float[]>();

    /**
     * Same three structures for the right page of a pair.
     */
    private ArrayList<float[]> rightRects = new ArrayList<float[]>();
    private Map<float[], Bitmap> rightBitmaps = new HashMap<float[], Bitmap>();
    private Map<Bitmap, float[]> rightBitmapRects = new HashMap<Bitmap, float[]>();

    /**
     * Owned matrix; setTransformationMatrix copies values into it rather than keeping the caller's
     * object.
     */
    private Matrix transformationMatrix = new Matrix();
    /**
     * Replaced during each draw by the scaler's left matrix and then its right matrix.
     */
    private com.radaee.pdf.Matrix pdfMatrix = null;

    private Paint paint;
    /**
     * Starts true and is cleared by the first recalculation, so only that one plays the flash
     * animation.
     */
    private boolean flash_annotations = true;
    private Integer pageNumber = 0;
    /**
     * Set by setPageNumber and cleared after collection, so the annotation scan runs once per page
     * change rather than on every frame.
     */
    private boolean shouldRecalculateAnnotations = true;
    /**
     * Read by setPageNumber, so setSingle has to be called before it to take effect for that page.
     */
    private boolean mSingle;
    private boolean visibleOverlay = false;

    private AnnotationScaler scaler;

    /**
     * Value of Page.Annotation.GetType() treated as a link; only annotations of this type produce
     * rectangles.
     */
    final int ANNOTATION_LINK = 2;
    public final String TAG = AnnotationOverlay.class.getName();

    public AnnotationOverlay(Context context) {
        this(context, null);
        init(context);
    }

    public AnnotationOverlay(Context context, AttributeSet set) {
        this(context, set, 0);
        init(context);
    }

    public AnnotationOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Returns without work when the requested visibility already applies, so repeated calls do not
     * reset the alpha.
     */
    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility) {
            return;
        }
        // Target opacity from kLinkColorA on a 0–255 scale; for example, a value of 51 gives 51 /
        // 255.0 = 0.2.
        float alpha = (float) (Integer.parseInt(context.getString(R.string.kLinkColorA)) / 255.0);
        AlphaAnimation anim;

        if (visibility == View.VISIBLE) {
            anim = new AlphaAnimation(alpha, 0f);
        } else {
            anim = new AlphaAnimation(0f, alpha);
        }
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnnotationOverlay.super.setAlpha(alpha);
                AnnotationOverlay.super.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Alpha and visibility are applied right away through View's own setters, which keeps this
        // override from being re-entered.
        super.setAlpha(alpha);
        super.setVisibility(visibility);

        invalidate();
    }

    /**
     * Draws the left page's rectangles and icons, then the right page's, each with its own matrix
     * and offsets from the scaler.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float[] rect;
        float[] annotationBitmapRect;
        Bitmap bmp;
        //convert rectangle to screen pointers
        if (shouldRecalculateAnnotations) {
            // Annotations are collected lazily on the first draw after each setPageNumber, which
            // sets leftPage and scaler and so must have run by then.
            recalculateAndFlashAnnotations();
        }

        if (leftRects == null)
            return;
        // The scaler must exist here, so setPageNumber has to have been called before the view is
        // first drawn.
        pdfMatrix = scaler.makeLeftMatrix();
        float offset = scaler.computeLeft(false);
        float top = scaler.getRectTop();


        for (float[] correctRect :
                leftRects) {
            // Copies the four stored values because TransformRect writes its result back into the
            // array it is given; transforming the stored array would shift it again on every
            // frame.
            rect = new float[]{
                    correctRect[0],
                    correctRect[1],
                    correctRect[2],
                    correctRect[3]};
            // After mapping, offset shifts x and top shifts y so the rectangle lands where the
            // page sits in this view.
            pdfMatrix.TransformRect(rect);

            canvas.drawRect(
                    new RectF(rect[0] + offset,
                                    rect[1] + top,
                                    rect[2] + offset,
                                    rect[3] + top),
                    paint);

            //draw the annotation icon (bitmap)
            if (leftBitmaps.containsKey(correctRect)) {
                // The icon rectangle is found through the bitmap, after using the same stored
                // array as the key so that the identity lookup hits.
                bmp = leftBitmaps.get(correctRect);
                annotationBitmapRect = leftBitmapRects.get(bmp);
                rect = new float[]{
                        annotationBitmapRect[0],
                        annotationBitmapRect[1],
                        annotationBitmapRect[2],
                        annotationBitmapRect[3]
                };
                pdfMatrix.TransformRect(rect);
                // The left icon is drawn with its top-left corner at the mapped icon rectangle's
                // top-left corner.
                canvas.drawBitmap(bmp,
                        rect[0] + offset,
                        rect[1] + top, paint);
            }
        }

        if (rightRects == null)
            return;
        // The right page uses its own matrix, and the horizontal offset and top are fetched again
        // after it is made.
        pdfMatrix = scaler.makeRightMatrix();
        offset = scaler.computeLeft(false);
        top = scaler.getRectTop();


        for (float[] correctRect :
                rightRects) {
            rect = new float[]{
                    correctRect[0],
                    correctRect[1],
                    correctRect[2],
                    correctRect[3]};
            pdfMatrix.TransformRect(rect);


            canvas.drawRect(
                    new RectF(rect[0] + offset,
                                    rect[1] + top,
                                    rect[2] + offset,
                                    rect[3] + top),
                    paint);

            //draw the annotation icon (bitmap)
            if (rightBitmaps.containsKey(correctRect)) {
                bmp = rightBitmaps.get(correctRect);
                annotationBitmapRect = rightBitmapRects.get(bmp);
                rect = new float[]{
                        annotationBitmapRect[0],
                        annotationBitmapRect[1],
                        annotationBitmapRect[2],
                        annotationBitmapRect[3]
                };
                pdfMatrix.TransformRect(rect);
                // Here the icon is centred on the mapped rectangle: with mapped x from 100 to 160
                // and a 40-pixel-wide bitmap, x = 100 + 30 - 20 = 110, plus offset.
                canvas.drawBitmap(bmp,
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2 + offset,
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2 + top, paint);
            }
        }
    }

    /**
     * Invalidate the entire overlay with an animation which briefly reveals the annotations.
     * An alpha constant is established from kLinkColorA / 255. The annotations fade in from 0 to
     * that constant over 300 ms. Then, after a delay of kLinksFadeDelay seconds, they fade out
     * back to 0 over 300 ms and the overlay is hidden.
     * These values are configurable as follows:
     * The colour and alpha of the annotation shapes are defined in strings.xml as kLinkColorA, kLinkColorR, kLinkColorG, kLinkColorB.
     * The delay before they fade out is defined by kLinksFadeDelay.
     * The speed with which they fade in is not configurable.
     */
    public void invalidateAnimated() {
        // Peak opacity from kLinkColorA, scaled from 0–255 to 0–1.
        float alpha = (float) (Integer.parseInt(context.getString(R.string.kLinkColorA)) / 255.0);
        // kLinksFadeDelay is in seconds and may be fractional; for example, "1.5" becomes 1500 ms,
        // which is used as the fade-out's start offset rather than its length.
        int fade_out_duration = (int) (1000 * Float.parseFloat(context.getString(R.string.kLinksFadeDelay)));
        final AlphaAnimation fade_in_anim = new AlphaAnimation(0, alpha);
        fade_in_anim.setDuration(300);

        final AlphaAnimation fade_out_anim = new AlphaAnimation(alpha, 0f);
        fade_out_anim.setStartOffset(fade_out_duration);
        fade_out_anim.setDuration(300);

        // The two animations are chained, not run together: this end listener is what starts the
        // fade-out once the fade-in finishes.
        fade_in_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnnotationOverlay.super.setAlpha(alpha * 3);
                // The view is made visible before the fade-out starts, so the fade-out is seen
                // even if the overlay was hidden.
                AnnotationOverlay.super.setVisibility(View.VISIBLE);
                startAnimation(fade_out_anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fade_out_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnnotationOverlay.super.setAlpha(alpha * 3);
                // Once faded out, the overlay is set GONE, so it neither draws nor takes layout
                // space until shown again.
                AnnotationOverlay.super.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // startAnimation only animates the existing drawing; invalidate requests a redraw so the
        // current annotation content is painted.
        startAnimation(fade_in_anim);
        invalidate();
    }

    /**
     * Stores the context used later for resources and for the ScreenSlideActivity casts, and
     * builds the fill paint.
     */
    private void init(Context context) {
        this.context = context;
        Integer.parseInt(context.getString(R.string.kLinkColorA));
        // Colour channels are parsed as decimal integers; a non-numeric string throws
        // NumberFormatException during construction.
        int r = Integer.parseInt(context.getString(R.string.kLinkColorR));
        int g = Integer.parseInt(context.getString(R.string.kLinkColorG));
        int b = Integer.parseInt(context.getString(R.string.kLinkColorB));

        paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        // Color.rgb gives a fully opaque colour; translucency comes only from the view's alpha and
        // its animations.
        paint.setColor(Color.rgb(r, g, b));
    }

    /**
     * Refills the rect and icon collections from the current pages. Requires leftPage; the right
     * collections are only filled when a right page exists. Only the first call flashes, because
     * flash_annotations is cleared afterwards.
     */
    public void recalculateAndFlashAnnotations() {
        Page.Annotation annot;

        // Clearing first means repeated calls do not duplicate rectangles or icons.
        leftRects.clear();
        leftBitmaps.clear();
        leftBitmapRects.clear();
        // Indices run from 0 to count - 1; a page with no annotations leaves the left list empty,
        // and nothing is drawn for it.
        int count = leftPage.GetAnnotCount();
        for (int i = 0; i < count; ++i) {
            annot = leftPage.GetAnnot(i);
            drawAnnotation(annot, leftRects, leftBitmaps, leftBitmapRects);
        }

        // Right collections are cleared even when no right page exists, so a switch from a pair to
        // a single page drops the old right rectangles.
        rightRects.clear();
        rightBitmaps.clear();
        rightBitmapRects.clear();
        if (rightPage != null) {
            count = rightPage.GetAnnotCount();
            for (int i = 0; i < count; ++i) {
                annot = rightPage.GetAnnot(i);
                drawAnnotation(annot, rightRects, rightBitmaps, rightBitmapRects);
            }
        }
        // Because this runs from onDraw, the first flash starts during the first draw after
        // construction.
        if (flash_annotations)
            invalidateAnimated();
        flash_annotations = false;
        shouldRecalculateAnnotations = false;
    }

    /**
     * Adds one annotation's PDF rectangle to rects and, for a recognised link scheme, an icon
     * bitmap and its placement rectangle to the two maps; the collections passed in choose the
     * side.
     */
    public void drawAnnotation(Page.Annotation annot, ArrayList<float[]> rects, Map<float[], Bitmap> bitmaps, Map<Bitmap, float[]> bitmapRects) {
        // The same array instance is both stored in rects and used as the map key, which is what
        // the identity lookups in onDraw rely on.
        float[] rect = annot.GetRect();
        String annotType;
        // Non-link annotations stop after this assignment, so nothing is recorded for them.
        if (annot.GetType() != ANNOTATION_LINK) {
            annotType = Integer.toString(annot.GetType());
        } else {
            String uri = annot.GetURI();
            // A link with no URI is dropped entirely, and no rectangle is drawn for it.
            if (uri == null) {
                return;
            }
            // The scheme prefix includes the colon and is lower-cased, so "YouTube:abc" gives
            // "youtube:"; a URI without a colon yields a prefix matching none of the schemes
            // below, so it gets a rectangle but no icon.
            annotType = uri
                    .substring(0, uri.indexOf(':') + 1)
                    .toLowerCase();

            float[] annotationBitmapRect = null;
            Bitmap bmp = null;
            if (annotType.equals("youtube:") || annotType.equals("embed:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                // Centres the icon in the link rectangle: rect [100, 200, 300, 260] with a 40 by
                // 40 bitmap gives [180, 210, 220, 250]; integer division of odd bitmap sizes
                // rounds the half-size down.
                annotationBitmapRect = new float[]{
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2,
                        rect[0] + (rect[2] - rect[0]) / 2 + bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 + bmp.getHeight() / 2
                };
            } else if (annotType.equals("embedoverlaytopleft:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                // Corner and edge variants anchor the icon inside the rectangle; top-left keeps
                // the rectangle's left and top and extends by the bitmap's width and height.
                annotationBitmapRect = new float[]{
                        rect[0],
                        rect[1],
                        rect[0] + bmp.getWidth(),
                        rect[1] + bmp.getHeight()
                };
            } else if (annotType.equals("embedoverlaytop:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                annotationBitmapRect = new float[]{
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2,
                        rect[1],
                        rect[0] + (rect[2] - rect[0]) / 2 + bmp.getWidth() / 2,
                        rect[1] + bmp.getHeight()
                };
            } else if (annotType.equals("embedoverlaytopright:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                // Right-anchored variants place the icon's right edge on rect[2], so a 40-wide
                // icon in the example rectangle spans 260 to 300.
                annotationBitmapRect = new float[]{
                        rect[2] - bmp.getWidth(),
                        rect[1],
                        rect[2],
                        rect[1] + bmp.getHeight()
                };
            } else if (annotType.equals("embedoverlayleft:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                annotationBitmapRect = new float[]{
                        rect[0],
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2,
                        rect[0] + bmp.getWidth(),
                        rect[1] + (rect[3] - rect[1]) / 2 + bmp.getHeight() / 2
                };
            } else if (annotType.equals("embedoverlay:") || annotType.equals("videooverlay:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                annotationBitmapRect = new float[]{
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2,
                        rect[0] + (rect[2] - rect[0]) / 2 + bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 + bmp.getHeight() / 2
                };
            } else if (annotType.equals("embedoverlayright:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                annotationBitmapRect = new float[]{
                        rect[2] - bmp.getWidth(),
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2,
                        rect[2],
                        rect[1] + (rect[3] - rect[1]) / 2 + bmp.getHeight() / 2
                };
            } else if (annotType.equals("embedoverlaybottomleft:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                // Bottom-anchored variants align the icon's bottom with rect[3] and extend upward
                // by the bitmap height.
                annotationBitmapRect = new float[]{
                        rect[0],
                        rect[3] - bmp.getHeight(),
                        rect[0] + bmp.getWidth(),
                        rect[3]
                };
            } else if (annotType.equals("embedoverlaybottom:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                annotationBitmapRect = new float[]{
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2,
                        rect[3] - bmp.getHeight(),
                        rect[0] + (rect[2] - rect[0]) / 2 + bmp.getWidth() / 2,
                        rect[3]
                };
            } else if (annotType.equals("embedoverlaybottomright:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
                annotationBitmapRect = new float[]{
                        rect[2] - bmp.getWidth(),
                        rect[3] - bmp.getHeight(),
                        rect[2],
                        rect[3]
                };
            } else if (annotType.equals("audio:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.audio);
                annotationBitmapRect = new float[]{
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2,
                        rect[0] + (rect[2] - rect[0]) / 2 + bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 + bmp.getHeight() / 2
                };
            } else if (annotType.equals("slideshow:")) {
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.slide);
                annotationBitmapRect = new float[]{
                        rect[0] + (rect[2] - rect[0]) / 2 - bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 - bmp.getHeight() / 2,
                        rect[0] + (rect[2] - rect[0]) / 2 + bmp.getWidth() / 2,
                        rect[1] + (rect[3] - rect[1]) / 2 + bmp.getHeight() / 2
                };
            } else if (annotType.equals("slideup:")) {
                String slideUpId = uri.substring(uri.indexOf(':') + 1);
            }


            // Only schemes that chose a bitmap get map entries; every link with a URI still gets
            // its rectangle below.
            if (bmp != null) {
                bitmaps.put(rect, bmp);
                bitmapRects.put(bmp, annotationBitmapRect);
            }

            rects.add(rect);
        }
    }


    /**
     * Shows a scrollable image for slideUpID beside the page, at most once per identifier, and
     * records the view in slideUps.
     */
    private void showSlideUp(PDFVPage view, String slideUpID, int x, int y, int pageNumber, int w) {
        // An identifier already in slideUps returns early, so a second request does not inflate
        // another view.
        if (slideUps.containsKey(slideUpID)) {
            return;
        }

        VerticalScrollview vertScroll = (VerticalScrollview)
                ((LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.widget_slide_up, null, false);
        ImageView slideView = (ImageView) vertScroll.findViewById(R.id.img_slideup);
        View paddingView = vertScroll.findViewById(R.id.vw_slideup_padding);
        LinearLayout.LayoutParams paddingLayoutParams = (LinearLayout.LayoutParams) paddingView.getLayoutParams();
        // The padding view's height is set from w before the image is placed.
        paddingLayoutParams.height = w;

        paddingView.setLayoutParams(paddingLayoutParams);


        // The image is decoded without density scaling (inScaled false) and then sized by the page
        // view's current scale.
        float scale = view.GetScale();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        Bitmap b = BitmapFactory.decodeFile("/slideups/" + slideUpID, o);



        int height = (int) (b.getHeight() * scale);

        // Each dimension is capped at 4096 separately; for example, a 3000 by 2000 image at scale
        // 1.5 becomes 4096 wide by 3000 high.
        if (height > 4096)
            height = 4096;
        int width = (int) (b.getWidth() * scale);
        if (width > 4096)
            width = 4096;

        slideView.setImageBitmap(Bitmap.createScaledBitmap(b, width, height, true));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                vertScroll.getLayoutParams();


        boolean iPadMode = Boolean.parseBoolean(context.getString(R.string.kContinuousDoublePages));
        // The page number is even when its lowest bit is 0.
        boolean even = (view.GetPageNo() & 1) == 0;
        int pageWidth = (int) view.GetWidth();
        if (iPadMode && !even || !iPadMode && even && view.GetPageNo() != 0) {
            layoutParams.leftMargin = x + pageNumber;

        } else {
            layoutParams.leftMargin = x + pageNumber;

        }

        vertScroll.setLayoutParams(layoutParams);
        vertScroll.setVisibility(VISIBLE);

        // Recording the view under its identifier is what makes the early return above work on
        // later calls.
        slideUps.put(slideUpID, vertScroll);
    }


    // SETTERS AND GETTERS

    private void initScalerMatrix() {
        // Android's Matrix exposes its 3 by 3 values as nine floats in row-major order, and these
        // are what the scaler receives.
        float[] matrixValues = new float[9];
        transformationMatrix.getValues(matrixValues);
        scaler.setMatrixValues(matrixValues);
    }

    public Matrix getTransformationMatrix() {
        return transformationMatrix;
    }

    /**
     * Requires a scaler, so setPageNumber must have run first; an equal matrix returns early to
     * avoid a needless rescale and redraw.
     */
    public void setTransformationMatrix(Matrix transformationMatrix) {
        if (!transformationMatrix.equals(this.transformationMatrix)) {
            // Copies values into the owned matrix, so later changes to the caller's object do not
            // reach this view.
            this.transformationMatrix.set(transformationMatrix);
            initScalerMatrix();
            invalidate();
        }
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * Builds a new scaler for the page, reapplies the current transformation matrix to it, then
     * selects the pages; the context must be a ScreenSlideActivity for the casts.
     */
    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
        scaler = new AnnotationScaler(((ScreenSlideActivity) context).getDocument(), this, mSingle, pageNumber);
        initScalerMatrix();
        // Page 0 and single mode show one page; otherwise the pair is pageNumber and pageNumber +
        // 1, so 3 gives pages 3 and 4.
        if (pageNumber > 0 && !mSingle) {
            this.leftPage = ((ScreenSlideActivity) context).getDocument().GetPage(pageNumber);
            this.rightPage = ((ScreenSlideActivity) context).getDocument().GetPage(pageNumber + 1);
        } else {
            this.leftPage = ((ScreenSlideActivity) context).getDocument().GetPage(pageNumber);
            this.rightPage = null;
        }
        // Collection is deferred to the next onDraw rather than done here.
        shouldRecalculateAnnotations = true;
        invalidate();
    }

    /**
     * Only affects later setPageNumber calls; the current scaler and pages keep the previous mode.
     */
    public void setSingle(boolean mSingle) {
        this.mSingle = mSingle;
    }

    /**
     * Slide-up views shown so far, keyed by their identifier.
     */
    private HashMap<String, VerticalScrollview> slideUps = new HashMap<String, VerticalScrollview>();

    public boolean isVisibleOverlay() {
        return visibleOverlay;
    }

    /**
     * Only stored and returned here; drawing does not read it.
     */
    public void setVisibleOverlay(boolean visibleOverlay) {
        this.visibleOverlay = visibleOverlay;
    }
}
