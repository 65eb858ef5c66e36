/*
 * Wraps a page's content, turning touches into pinch, double-tap and drag zoom, and placing
 * tappable overlays over the PDF's link annotations to play video, YouTube, audio, slideshows and
 * slide-ups, jump to pages or open other links. Each touch goes through handleEvent into a scale
 * detector and a gesture detector. Their callbacks only move the target zoom and centre
 * (smoothZoom, smoothZoomX, smoothZoomY) and toggle the pagers. dispatchDraw then eases the drawn
 * zoom toward those targets every frame, transforms the children and builds or flashes the
 * overlays. Overlays need setPageNumber (which builds the scaler) and setRenderResult to have been
 * called before a draw with shouldRecalculateAnnotations set.
 */
package com.evnorix.epviewer.engine;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.radaee.pdf.Page;
import com.evnorix.epviewer.R;
import com.evnorix.epviewer.activity.ActSlideShow;
import com.evnorix.epviewer.widget.AnnotationOverlay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class DispatcherViewGroup extends FrameLayout {
	private static final String TAG = DispatcherViewGroup.class.getName();

	// Host context; the constructor and many methods cast it to ScreenSlideActivity, and the
	// YouTube path to FragmentActivity, so this view must live in such an activity.
	private Context context = null;

	// Built by setPageNumber; gives the page-to-screen matrices and the left and top offsets that
	// recalculateAndFlashAnnotations uses to place overlays.
	private AnnotationScaler scaler;
	// Overlays are built only while this is true, and a successful build clears it, so each
	// request builds them once.
	private boolean shouldRecalculateAnnotations = false;
	// The highlight flash runs when shouldFlash is true and didFlash is false, and then flips
	// both, so each request flashes at most once.
	private boolean shouldFlashAnnotations = false;
	private boolean didFlashAnnotations = false;
	// Not modified anywhere in this class; initScalerMatrix passes its nine values to the scaler.
	private Matrix transformationMatrix = new Matrix();
	// Holds up to two pages and their annotation counts. It must be set before a draw that builds
	// overlays.
	private RenderResult renderResult = null;

	// One player per overlay, so tapping an overlay toggles its own sound. A player is removed
	// when it finishes, and destroyAudioAnnotations releases the rest.
	private Map<RelativeLayout, MediaPlayer> audioPlayers = new HashMap<RelativeLayout, MediaPlayer>();
	private Paint paint = new Paint();

	// isScaling blocks scroll, fling and overlay building during a pinch. hasReachHorizontalBounds
	// is set by panning and isHorizontallySwiping by horizontal flings, and onDown resets both for
	// each new gesture.
	private boolean isScaling, hasReachHorizontalBounds, isHorizontallySwiping, isInsideScrollView, isMultiTouch;
	private HorizontalViewPager hPager;

	// viewMatrix is rebuilt on each draw; eachViewMatrix is scratch space reused for each child.
	private final Matrix viewMatrix = new Matrix(), eachViewMatrix = new Matrix();

	// CONTENT_VIEW_ID is the id given to the YouTube container and used as the fragment's
	// container. FLING_THRESHOLD is the minimum travel in pixels along the main axis before a
	// fling counts as a swipe.
	private static final int CONTENT_VIEW_ID = 10101010, FLING_THRESHOLD = 180;
	private final Paint bitmapPaint = new Paint();
	// sourcePoints holds (0,0) and (1,1). Mapping both through a matrix gives the moved origin,
	// and their difference gives the scale on each axis.
	private float[] probedPoints = new float[4], sourcePoints = { 0, 0, 1, 1 };

	// zoom is the scale drawn now and smoothZoom the target set by gestures. maxZoom caps the
	// target, and 1 is the floor.
	float zoom = 1, maxZoom = 7, smoothZoom = 1;
	// zoomX and zoomY are the content point, in unscaled view pixels, shown at the view's centre;
	// the smooth ones are their targets.
	float zoomX, zoomY, smoothZoomX, smoothZoomY;
	// True while any drawn value still differs from its target; dispatchDraw keeps requesting
	// frames until it turns false.
	private boolean animating;

	// A cached drawing of the first child; it is drawn in place of the children only while
	// animating.
	private Bitmap chBitmap;
	// Looked up by id at the end of each dispatchDraw, so the overlay methods that read it need at
	// least one draw to have run.
	private RelativeLayout annotations_insert_point;
	// Passed to the scaler in setPageNumber, so setSingle must be called before it to take effect.
	private boolean single;
	private int pageNumber;
	// Chooses the section and subpage path for page links, and fixes the double-tap zoom at 2.
	private boolean multiscroll;

	// Set true when overlay building starts; after a successful build only setFlashing(false) lets
	// building run again.
	private boolean flashing = false;

	// Annotation type compared with GetType; only annotations of this type that have a URI get
	// overlays.
	final int ANNOTATION_LINK = 2;
	public static final int PDF_VIEW_STYLE_DUAL = 6;
	// Root folder for slide-up images and slideshows, read from the activity at construction.
	private String magazine_path;

	private boolean isLoggingEnabled = true;

	public RenderResult getRenderResult() {
		return renderResult;
	}

	public void setRenderResult(RenderResult renderResult) {
		this.renderResult = renderResult;
	}

	public void setSingle(boolean single) {
		this.single = single;
	}

	public void setMultiscroll(boolean multiscroll) {
		this.multiscroll = multiscroll;
	}

	public void setDidFlashAnnotations(boolean didFlash) {
		this.didFlashAnnotations = didFlash;
	}

	public void setShouldFlashAnnotations(boolean should) {
		this.shouldFlashAnnotations = should;
	}

	public void setShouldRecalculateAnnotations(boolean should) {
		this.shouldRecalculateAnnotations = should;
	}

	// Rebuilds the scaler from the activity's document, the current single flag and the new page,
	// hands it the matrix values and redraws.
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		scaler = new AnnotationScaler(((ScreenSlideActivity) context).getDocument(), this, this.single, pageNumber);
		initScalerMatrix();
		invalidate();
	}

	public DispatcherViewGroup(final Context context) {
		this(context, null);
	}

	// Only the horizontal pager is stored; the vertical one is fetched from the activity each time
	// the pagers are toggled.
	public void setPagers(HorizontalViewPager hPager, VerticalViewPager vPager) {
		this.hPager = hPager;
	}

	// Wires the detectors to anonymous listeners: the gesture detector drives swipe, scroll, pan,
	// tap and double-tap callbacks, and the scale detector drives pinch callbacks. The listeners
	// only change targets and flags; drawing applies them.
	public DispatcherViewGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		magazine_path = ((ScreenSlideActivity) context).getMagazinePath();

		paint.setColor(Color.argb(180, 180, 180, 180));
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);

		mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
		mOnSwipeListener = new MyOnSwipeListener() {
			@Override
			public void onSwipe(View v, DIRECTION direction) {
				DispatcherViewGroup.this.log("Swipe to " + direction.toString());
				switch (direction) {
					case TOP:
						break;
					case BOTTOM:
						break;
					case LEFT:
						// A horizontal swipe sets this flag, and onDown clears it at the next
						// touch.
						isHorizontallySwiping = true;
						break;
					case RIGHT:
						isHorizontallySwiping = true;
						break;
					default:
						break;
				}
			}
		};

		mOnScrollListener = new MyOnScrollListener() {
			@Override
			public void onScroll(View v, float offset, DIRECTION direction) {
				offset = offset / zoom;
				DispatcherViewGroup.this.log("Scroll " + offset + " to " + direction.toString());
				switch (direction) {
					case TOP:

						break;
					case BOTTOM:

						break;
					case LEFT:

						break;
					case RIGHT:

						break;
					default:
						break;
				}
			}
		};

		mOnPanListener = new MyOnPanListener() {
			@Override
			public void onPan(View v, float distanceX, float distanceY, DIRECTION direction) {
				// Finger distances are in screen pixels, so dividing by zoom gives content pixels:
				// at zoom 2 a 100 px drag moves the target centre 50 px. The detector's distances
				// are the old position minus the new, so the content follows the finger.
				distanceX = distanceX / zoom;
				distanceY = distanceY / zoom;
				DispatcherViewGroup.this.log("Pan " + distanceX + " / " + distanceY);

				smoothZoomX += distanceX;
				smoothZoomY += distanceY;

				// Only the X axis is checked, recording whether this pan pushed past the left or
				// right limit.
				updateHasReachBounds(smoothZoomX);
				invalidate();
			}
		};

		mOnDoubleTapListener = new MyOnDoubleTapListener() {
			@Override
			public void onDoubleTap(View v, float x, float y) {
				DispatcherViewGroup.this.log("Double tap");

				// From the unzoomed state a double tap zooms toward the tapped point. From any
				// zoom it returns to 1 around the centre, which also turns paging back on.
				if (smoothZoom == 1) {
					smoothZoomTo(computeDoubleTapZoom(), x, y);
				} else {
					smoothZoomTo(1, getWidth() / 2f, getHeight() / 2f);
				}

				invalidate();
			}
		};

		mOnSingleTapListener = new MyOnSingleTapListener() {
			@Override
			public void onSingleTap(View v) {
				DispatcherViewGroup.this.log("Single tap");
				// A single tap makes the overlay container visible.
				annotations_insert_point.setVisibility(View.VISIBLE);
			}
		};

		mScaleGestureDetector = new ScaleGestureDetector(context, new MySimpleOnScaleGestureListener());
		mOnScaleListener = new MyOnScaleListener() {
			@Override
			public void onScale(View v, float scaleFactor, float focusX, float focusY) {
				DispatcherViewGroup.this.log("Scaling : " + scaleFactor + ", " + focusX + ", " + focusY);
				// Only the factor is used; smoothZoomTo(float) keeps the current target centre, so
				// the pinch focus does not move the view.
				DispatcherViewGroup.this.smoothZoomTo(scaleFactor);
				DispatcherViewGroup.this.invalidate();
			}
		};
	}

	// Feeds every event to both detectors and then to the normal child dispatch, and always
	// reports it consumed. Children still get their clicks while this view handles the whole
	// gesture.
	private boolean handleEvent(final MotionEvent event) {
		log("handleEvent : pointers count = " + event.getPointerCount());

		// isMultiTouch is set once a second finger is down and cleared on the final ACTION_UP;
		// pointer-up events carry a different action and leave it set.
		if (event.getPointerCount() > 1) {
			isMultiTouch = true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			log("handleEvent : ACTION_UP");
			isMultiTouch = false;
		}

		// The scale detector runs first, so isScaling is already set when the gesture detector's
		// scroll and fling callbacks check it.
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		return handleEvent(event);
	}

	@Override
	public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
		return super.invalidateChildInParent(location, dirty);
	}

	public Bitmap getChBitmap() {
		return chBitmap;
	}

	protected void applyMatrixToView(final Matrix m, final View v) {
		eachViewMatrix.set(m);
		// These two view types take the matrix as is and apply it themselves; every other view
		// gets it as view properties.
		if (v instanceof ForegroundImageView) {
			((ForegroundImageView) v).setTransformationMatrix(m);
		} else if (v instanceof AnnotationOverlay) {
			((AnnotationOverlay) v).setTransformationMatrix(m);
		} else {
			// Pre-translating by the child's layout position maps its local origin. Example: at
			// zoom 2 with the centre at (500, 400) in a 1000x800 view, a child at (0,0) maps (0,0)
			// to (-500,-400) and (1,1) to (-498,-398), giving translation (-500,-400) and scale 2.
			eachViewMatrix.preTranslate(v.getLeft(), v.getTop());
			eachViewMatrix.mapPoints(probedPoints, sourcePoints);
			final float left = probedPoints[0];
			final float top = probedPoints[1];
			final float sx = (probedPoints[2] - left) / 1f;
			final float sy = (probedPoints[3] - top) / 1f;
			// A zero pivot makes the scale act about the top-left corner, matching how the points
			// were mapped.
			v.setPivotX(0);
			v.setPivotY(0);
			v.setTranslationX(left);
			v.setTranslationY(top);
			v.setScaleX(sx);
			v.setScaleY(sy);
		}
	}

	private float lerp(final float a, final float b, final float t) {
		return a + (b - a) * t;
	}

	// Eases the drawn values toward the targets each frame. bias first takes a fixed step (0.05
	// for zoom, 0.1 px for the centre) so that small gaps close exactly, and lerp then covers 20%
	// or 35% of the rest. Example: zoom 1 with target 2 gives bias 1.05, then 1.05 + 0.95 * 0.2 =
	// 1.24.
	protected void animateZoom() {
		zoom = lerp(bias(zoom, smoothZoom, 0.05f), smoothZoom, 0.2f);
		// The target centre is clamped so the visible window stays inside the content. At width
		// 1000 and target zoom 2 the half-window is 250 content px, so smoothZoomX stays within
		// [250, 750]; at zoom 1 it is pinned to 500.
		smoothZoomX = clamp(.5f * getWidth() / smoothZoom, smoothZoomX, getWidth() - .5f * getWidth() / smoothZoom);
		smoothZoomY = clamp(.5f * getHeight() / smoothZoom, smoothZoomY, getHeight() - .5f * getHeight() / smoothZoom);
		zoomX = lerp(bias(zoomX, smoothZoomX, 0.1f), smoothZoomX, 0.35f);
		zoomY = lerp(bias(zoomY, smoothZoomY, 0.1f), smoothZoomY, 0.35f);
		// The tiny tolerance treats float round-off as settled; bias usually snaps each value
		// exactly onto its target.
		animating = Math.abs(zoom - smoothZoom) > 0.0000001f
				|| Math.abs(zoomX - smoothZoomX) > 0.0000001f
				|| Math.abs(zoomY - smoothZoomY) > 0.0000001f;
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// The animation advances even when there are no children, but nothing is drawn or built
		// then.
		animateZoom();
		if (getChildCount() == 0) {
			return;
		}
		// Built as translate to centre, then scale, then translate by the negative clamped centre,
		// so the content point (zoomX, zoomY) lands in the middle of the view at the drawn zoom.
		viewMatrix.setTranslate(getWidth() * .5f, getHeight() * .5f);
		viewMatrix.preScale(zoom, zoom);
		viewMatrix.preTranslate(
				-clamp(.5f * getWidth() / zoom, zoomX, getWidth() - .5f * getWidth() / zoom),
				-clamp(.5f * getHeight() / zoom, zoomY, getHeight() - .5f * getHeight() / zoom));
		// The bitmap path needs an animation, animation caching on and an existing cached bitmap;
		// otherwise every child gets the matrix and draws normally.
		if (animating && isAnimationCacheEnabled() && chBitmap != null) {
			/* draw with a single bitmap as rendering the children is costly while scale/translating */
			final View v = getChildAt(0);
			if (chBitmap == null) {
				/* reset transformations for cache */
				v.setTranslationX(0);
				v.setTranslationY(0);
				v.setScaleX(1);
				v.setScaleY(1);
				/* use hardware accelerated drawing cache */
				v.setDrawingCacheEnabled(true);
				chBitmap = v.getDrawingCache();
			}
			if (chBitmap != null) {
				bitmapPaint.setColor(Color.WHITE);
				/* use hardware accelerated bitmap drawing */
				viewMatrix.preTranslate(v.getLeft(), v.getTop());
				canvas.drawBitmap(chBitmap, viewMatrix, bitmapPaint);
			}
		} else {
			for (int i = 0; i < getChildCount(); ++i) {
				final View v = getChildAt(i);
				applyMatrixToView(viewMatrix, v);
			}
			super.dispatchDraw(canvas);
		}
		// The container is looked up after the children draw, on every frame, so it is found once
		// the content holding that id is present.
		annotations_insert_point = (RelativeLayout) findViewById(R.id.annotations_insert_point);
		recalculateAndFlashAnnotations();
		// Frames keep being requested until animateZoom reports every value settled.
		if (animating) {
			getRootView().invalidate();
			invalidate();
		}
	}

	// Arguments are (min, value, max); if min exceeds max the result is min.
	private float clamp(final float min, final float a, final float max) {
		return Math.max(min, Math.min(a, max));
	}

	// Moves a toward b by a fixed step, or returns b once it is closer than the step: bias(1, 2,
	// 0.05) = 1.05 and bias(1.98, 2, 0.05) = 2.
	private float bias(final float a, final float b, final float bias) {
		final float diff = b - a;
		if (Math.abs(diff) >= bias) {
			return a + bias * Math.signum(diff);
		} else {
			return b;
		}
	}

	// Either pager may be absent; the vertical one comes from the activity and the horizontal one
	// from setPagers.
	private void enablePagers() {
		if (hPager != null)
			hPager.setEnabled(true);

		VerticalViewPager vPager = ((ScreenSlideActivity) getContext()).getVerticalViewPager();
		if (vPager != null)
			vPager.setEnabled(true);
	}

	private void disablePagers() {
		if (hPager != null)
			hPager.setEnabled(false);

		VerticalViewPager vPager = ((ScreenSlideActivity) getContext()).getVerticalViewPager();
		if (vPager != null)
			vPager.setEnabled(false);
	}

	// Multiscroll and portrait use 2x and landscape uses 4x; any other orientation value falls
	// back to 2x.
	public int computeDoubleTapZoom() {
		if (multiscroll)
			return 2;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			return 2;
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			return 4;

		return 2;
	}

	// Sets targets only; dispatchDraw animates toward them and callers invalidate. The pager
	// choice tests the requested z, so any z at or below 1, which clamps to 1, turns paging back
	// on.
	public void smoothZoomTo(final float z, final float px, final float py) {
		smoothZoom = clamp(1, z, maxZoom);
		smoothZoomX = px;
		smoothZoomY = py;

		if (z <= 1) {
			enablePagers();
		} else {
			disablePagers();
		}
		log("Smooth zoom : " + z + ", " + px + ", " + py + ", " + smoothZoom);
	}

	// Keeps the current target centre.
	public void smoothZoomTo(final float z) {
		smoothZoomTo(z, smoothZoomX, smoothZoomY);
	}

	// Uses the same limits as the clamp in animateZoom. At width 1000 and zoom 2, dragX 200 clamps
	// to 250 and counts as the left edge. A value exactly on a limit, or any value at zoom 1 where
	// both limits are 500 and 500 itself is passed, reaches no bound.
	private void updateHasReachBounds(float dragX) {
		float minX = .5f * getWidth() / smoothZoom;
		float maxX = getWidth() - .5f * getWidth() / smoothZoom;
		float clampedDragX = Math.max(minX, Math.min(dragX, maxX));
		if (dragX != minX && clampedDragX == minX) {
			log("updateHasReachBounds : reach LEFT bound");
			hasReachHorizontalBounds = true;
		} else if (dragX != maxX && clampedDragX == maxX) {
			log("updateHasReachBounds : reach RIGHT bound");
			hasReachHorizontalBounds = true;
		} else {
			log("updateHasReachBounds : reach NO bound");
			hasReachHorizontalBounds = false;
		}
	}

	private void log(boolean isEnabled, String text) {
		// Logging output is disabled.
	}

	private void log(String text) {
		log(isLoggingEnabled, text);
	}

	public void invalidateAnimated() {
		// Flashes each overlay child except slide-up scroll containers, then redraws. It needs the
		// container that dispatchDraw looks up.
		int count = annotations_insert_point.getChildCount();
		log("invalidateAnimated : count = " + count + "; page = " + pageNumber);
		View child;
		for (int i = 0; i < count; i++) {
			child = annotations_insert_point.getChildAt(i);

			// Slide up in a scroll view, the scroll view should not be
			// highlighted for animation
			if (!(child instanceof VScroll)) {
				invalidateAnimated(child);
			}
		}
		this.invalidate();
	}

	/**
	 * Display with a transition highlight effect
	 * 
	 * @param v
	 */
	public void invalidateAnimated(View v) {
		// Animates the background from the link colour at alpha 0 to the full link colour over 500
		// ms, then reverses once, so it ends transparent. ArgbEvaluator makes the int interpolate
		// per channel rather than as one number.
		Integer colorFrom = computeOverlayColorTransparent();
		Integer colorTo = computeOverlayColor();
		ValueAnimator colorAnimation = ObjectAnimator.ofInt(v,
				"backgroundColor", colorFrom.intValue(), colorTo.intValue());
		colorAnimation.setDuration(500);
		colorAnimation.setEvaluator(new ArgbEvaluator());
		colorAnimation.setRepeatCount(1);
		colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
		colorAnimation.start();
	}

	public void setFlashing(boolean flashing) {
		this.flashing = flashing;
	}

	public boolean isFlashing() {
		return flashing;
	}

	public void recalculateAndFlashAnnotations() {
		log("recalculateAndFlashAnnotations : page = " + pageNumber);
		// Runs on every draw. It builds only when not already building, not pinching, a rebuild is
		// requested and the container is empty, so redraws never stack duplicate overlays.
		if (!isFlashing() && !isScaling && shouldRecalculateAnnotations
				&& annotations_insert_point.getChildCount() == 0) {
			// Left-page annotations use the scaler's left matrix and offsets, read before any
			// right-page state is built.
			com.radaee.pdf.Matrix matrix = scaler.makeLeftMatrix();
			float leftOffset = scaler.computeLeft(false);
			float topOffset = scaler.getRectTop();
			Page page = renderResult.getPageArray()[0];
			Page page2 = renderResult.getPageArray()[1];

			// flashing is set before the page check. A missing first page clears it and returns,
			// leaving the rebuild request set, so a later draw retries.
			setFlashing(true);
			if (page == null) {
				setFlashing(false);
				return;
			}
			int aCount = renderResult.getAnnotCountArray()[0];
			for (int ai = 0; ai < aCount; ai++) {
				drawAnnotation(page.GetAnnot(ai), matrix, leftOffset,
						topOffset);
			}
			if (page2 != null) {
				// In a spread, the second page uses the right-hand matrix, freshly read offsets
				// and the second annotation count.
				matrix = scaler.makeRightMatrix();
				leftOffset = scaler.computeLeft(false);
				topOffset = scaler.getRectTop();
				int bCount = renderResult.getAnnotCountArray()[1];
				for (int ai = 0; ai < bCount; ai++) {
					drawAnnotation(page2.GetAnnot(ai), matrix, leftOffset, topOffset);
				}
			}
			shouldRecalculateAnnotations = false;
		}
		// The flash is decided separately from the build, so it can run on a draw that built
		// nothing.
		if (!didFlashAnnotations && shouldFlashAnnotations) {
			shouldFlashAnnotations = false;
			didFlashAnnotations = true;
			invalidateAnimated();
		}
	}

	private int computeOverlayColor() {
		// Each channel comes from a string resource that must parse as an integer, or a
		// NumberFormatException is thrown.
		int a = Integer.parseInt(context.getString(R.string.kLinkColorA));
		int r = Integer.parseInt(context.getString(R.string.kLinkColorR));
		int g = Integer.parseInt(context.getString(R.string.kLinkColorG));
		int b = Integer.parseInt(context.getString(R.string.kLinkColorB));
		return Color.argb(a, r, g, b);
	}

	private int computeOverlayColorTransparent() {
		int r = Integer.parseInt(context.getString(R.string.kLinkColorR));
		int g = Integer.parseInt(context.getString(R.string.kLinkColorG));
		int b = Integer.parseInt(context.getString(R.string.kLinkColorB));
		// Same colour with alpha 0: the start of the flash, so only opacity changes.
		return Color.argb(0, r, g, b);
	}

	public void drawAnnotation(final Page.Annotation annotation,
			final com.radaee.pdf.Matrix matrix, float leftOffset, float topOffset) {
		// The rectangle is mapped in place to screen pixels as left, top, right, bottom. Example:
		// [100, 200, 300, 260] with offsets 50 and 10 gives a 200x60 box at margins (150, 210).
		final float[] r = annotation.GetRect();
		matrix.TransformRect(r);

		final RelativeLayout annotationLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams annotationContainerParam = new RelativeLayout.LayoutParams(
				(int) (r[2] - r[0]), (int) (r[3] - r[1]));
		annotationContainerParam.leftMargin = (int) (r[0] + leftOffset);
		annotationContainerParam.topMargin = (int) (r[1] + topOffset);

		final ImageView icon = new ImageView(context);
		RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		final String uri = annotation.GetURI();
		if (annotation.GetType() == ANNOTATION_LINK && uri != null) {
			// The tag keeps its colon and is lower-cased, so "YouTube:abc" gives "youtube:". A URI
			// without a colon matches no branch.
			String tag = uri.substring(0, uri.indexOf(':') + 1).toLowerCase();
			if (tag.equals("youtube:") || tag.equals("embed:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (tag.equals("embedoverlaytopleft:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (tag.equals("embedoverlaytop:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (tag.equals("embedoverlaytopright:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (tag.equals("embedoverlayleft:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iconParam.addRule(RelativeLayout.CENTER_VERTICAL);
			} else if (tag.equals("embedoverlay:") || tag.equals("videooverlay:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else if (tag.equals("embedoverlayright:")) {
				icon.setImageResource(R.drawable.movie);
				annotationContainerParam.addRule(RelativeLayout.ALIGN_RIGHT);
				annotationContainerParam.addRule(RelativeLayout.CENTER_VERTICAL);
			} else if (tag.equals("embedoverlaybottomleft:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else if (tag.equals("embedoverlaybottom:")) {
				icon.setImageResource(R.drawable.movie);
				annotationContainerParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				annotationContainerParam.addRule(RelativeLayout.ALIGN_BOTTOM);
			} else if (tag.equals("embedoverlaybottomright:")) {
				icon.setImageResource(R.drawable.movie);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else if (tag.equals("audio:") || tag.equals("audiooverlay:")) {
				icon.setImageResource(R.drawable.audio);
				annotationContainerParam.addRule(RelativeLayout.ALIGN_RIGHT);
				annotationContainerParam.addRule(RelativeLayout.ALIGN_TOP);
			} else if (tag.equals("slideshow:")) {
				icon.setImageResource(R.drawable.slide);
				annotationContainerParam.addRule(RelativeLayout.ALIGN_RIGHT);
				annotationContainerParam.addRule(RelativeLayout.ALIGN_TOP);
			} else if (tag.equals("slideup:")) {
				// Slide-ups get their own scroll container; clearing the params stops the icon
				// overlay below from being added.
				setupSlideUpAnnotation(uri.substring(uri.indexOf(':') + 1), r, leftOffset, topOffset);
				annotationContainerParam = null;
			} else if (tag.equals("videolink:")) {

			}
			// Clicks dispatch on the full URI through handleClickableAnnotation, which adds any
			// player into this overlay.
			annotationLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					handleClickableAnnotation(annotationLayout, uri, r, leftOffset, topOffset);
				}
			});
			// Params stay set for every tag except slideup, so link types with no icon branch,
			// such as page links, still get a clickable box with an empty icon.
			if (annotationContainerParam != null) {
				annotationLayout.addView(icon, iconParam);
				annotations_insert_point.addView(annotationLayout, annotationContainerParam);
			}
		}
	}

	/**
	 * Display slide-up view initially positioned at the bottom-most of the
	 * screen, but in fact, the underlying bitmap is full slide-up,
	 * VScroll is just responsible for displaying it
	 * 
	 * @param slideUpId
	 * @param rect
	 * @param leftOffset
	 * @param topOffset
	 */
	private void setupSlideUpAnnotation(String slideUpId,
			final float[] rect, float leftOffset, float topOffset) {
		try {
			// Inflates the slide-up layout, sets its spacer to the annotation's top, fills the
			// image with a scaled full-height bitmap and puts the container at the annotation's
			// left edge as the last overlay child. Any failure, such as a missing image file, is
			// caught and logged, and no slide-up is shown.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			VScroll slideUpContainer = (VScroll) inflater.inflate(R.layout.widget_slide_up,
					(ViewGroup) findViewById(R.id.annotations_insert_point), false);
			ImageView imageView = (ImageView) slideUpContainer.findViewById(R.id.img_slideup);
			// Setup the top padding of imageView from the rectangle's top
			View paddingView = slideUpContainer.findViewById(R.id.vw_slideup_padding);
			LinearLayout.LayoutParams paddingParams = (LinearLayout.LayoutParams) paddingView.getLayoutParams();
			// The spacer height equals the annotation's top on screen, so the image starts where
			// the annotation does inside the scroll.
			paddingParams.height = (int) (rect[1] + topOffset);
			paddingView.setLayoutParams(paddingParams);

			// It only needs a one-time full height update
			imageView.setImageBitmap(generateFullSlideUpBitmap(slideUpId, rect));
			// Inflating with the container as root but not attached still gives RelativeLayout
			// params, which this cast relies on.
			RelativeLayout.LayoutParams paramRelative = (RelativeLayout.LayoutParams) slideUpContainer.getLayoutParams();
			paramRelative.leftMargin = (int) (rect[0] + leftOffset);
			slideUpContainer.setLayoutParams(paramRelative);
			slideUpContainer.setVisibility(View.VISIBLE);
			// Add the container as the last child of the annotations layout
			((ViewGroup) findViewById(R.id.annotations_insert_point)).addView(slideUpContainer,
					annotations_insert_point.getChildCount());
		} catch (Exception e) {
			log("setupSlideUpAnnotation : " + e);
		}
	}

	private Bitmap generateFullSlideUpBitmap(String slideUpId, final float[] rect) {
		// Decodes the image without density scaling, then scales it so its width matches the
		// annotation width times the target zoom. Example: a 500x2000 image on a 250 px wide
		// annotation at zoom 1 gives factor 0.5 and a 250x1000 bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		String imgPath = magazine_path + "/slideups/" + slideUpId;
		Bitmap fullSlideupBitmap = BitmapFactory.decodeFile(imgPath, options);

		/*
		 * Calculate the size of the slide up, so that it fits normally and
		 * smoothly when scaled/zoomed
		 */
		int bitmapWidth = fullSlideupBitmap.getWidth();
		// The annotation width is truncated to whole pixels before dividing.
		float scaleFactor = (float) (int) (rect[2] - rect[0])
				/ bitmapWidth;
		int heightPx = (int) (fullSlideupBitmap.getHeight() * smoothZoom * scaleFactor);
		// Each side is capped at 4096 on its own, so a very tall image is squashed to fit rather
		// than cropped.
		if (heightPx > 4096)
			heightPx = 4096;

		int widthPx = (int) (fullSlideupBitmap.getWidth() * smoothZoom * scaleFactor);
		if (widthPx > 4096)
			widthPx = 4096;

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createScaledBitmap(fullSlideupBitmap, widthPx, heightPx, true);
			// The source is recycled only after scaling succeeds, and only when scaling made a new
			// bitmap (an equal size returns the source itself). On failure null is returned and
			// the source is kept.
			if (bitmap != fullSlideupBitmap)
				fullSlideupBitmap.recycle();
		} catch (Exception error) {
			log("generateFullSlideUpBitmap : " + error);
		}
		return bitmap;
	}

	@SuppressLint("InflateParams")
	private void handleClickableAnnotation(
			final RelativeLayout annotationLayout, String uri,
			final float[] rect, float leftOffset, float topOffset) {
		try {
			// Dispatches on the scheme before the colon, without the colon this time and
			// lower-cased. Any exception, such as a bad page number or no activity able to view
			// the URI, is caught and logged.
			String tag = uri.substring(0, uri.indexOf(':')).toLowerCase();
			if (tag.equals("page")) {
				String pageString = uri.substring(uri.indexOf(':') + 1);
				// Page links count from 1, so page:1 becomes index 0.
				int targetPage = Integer.parseInt(pageString) - 1;
				if (multiscroll) {
					// In multiscroll mode, lookup arrays map the page index to a horizontal
					// section and to the vertical item within it.
					int section = ((ScreenSlideActivity) context).getSectionForPageArray()[targetPage];
					int subpage = ((ScreenSlideActivity) context).getPageInSectionArray()[targetPage];
					((ScreenSlideActivity) context).getHorizontalViewPager().setCurrentItem(section);
					((ScreenSlideActivity) context).getCurrentVerticalFragment().getPager().setCurrentItem(subpage);
				} else {
					// This orientation is a Surface rotation constant; 90 and 270 are treated as
					// landscape.
					int deviceOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
					// In landscape with spreads, each pager item holds two pages. With double pages, page:5
					// (index 4) goes to item floor(4 / 2) = 2. Otherwise it goes to ceil(4 / 2) =
					// 2, page:4 goes to ceil(1.5) = 2, and index 0 stays 0.
					if ((deviceOrientation == Surface.ROTATION_90 || deviceOrientation == Surface.ROTATION_270) && !((ScreenSlideActivity) context).isSingle()) {
						if (!((ScreenSlideActivity) context).getDoublePage() && targetPage > 0) {
							targetPage = (int) Math.ceil(targetPage / 2f);
						} else if (((ScreenSlideActivity) context).getDoublePage()) {
							targetPage = (int) Math.floor(targetPage / 2f);
						}
					}
					((ScreenSlideActivity) context).getHorizontalViewPager().setCurrentItem(targetPage);
				}
			} else if (tag.equals("youtube") || tag.equals("embed")
					|| tag.equals("embedoverlaytopleft")
					|| tag.equals("embedoverlaytop")
					|| tag.equals("embedoverlaytopright")
					|| tag.equals("embedoverlayleft")
					|| tag.equals("embedoverlay")
					|| tag.equals("embedoverlayright")
					|| tag.equals("embedoverlaybottomleft")
					|| tag.equals("embedoverlaybottom")
					|| tag.equals("embedoverlaybottomright")) {
				// The host test reads the whole URI, while the ID comes from the part after the
				// scheme.
				String videoLink = uri.substring(uri.indexOf(':') + 1);
				if (uri.contains("youtu.be")) {
					// For youtu.be links the ID is the last path segment up to any '?': a link
					// ending in /abc123?t=5 gives abc123.
					int videoIDEndingIndex = videoLink
							.indexOf('?', videoLink.lastIndexOf('/') + 1);
					String videoID = videoLink;
					if (videoIDEndingIndex == -1)
						videoID = videoID.substring(videoLink.lastIndexOf('/') + 1);
					else
						videoID = videoID.substring(videoLink.lastIndexOf('/') + 1, videoIDEndingIndex);
					videoLink = videoID;
					handleYouTubeAnnotation(annotationLayout, videoLink);
				} else if (uri.contains("youtube.com")) {
					// For youtube.com links the ID follows the last "v=" up to any '&':
					// "...v=abc123&t=5" gives abc123.
					int videoIDEndingIndex = videoLink.indexOf('&', videoLink.lastIndexOf("v=") + 2);
					String videoID = videoLink;
					if (videoIDEndingIndex == -1)
						videoID = videoID.substring(videoLink.lastIndexOf("v=") + 2);
					else
						videoID = videoID.substring(videoLink.lastIndexOf("v=") + 2, videoIDEndingIndex);
					videoLink = videoID;
					handleYouTubeAnnotation(annotationLayout, videoLink);
				} else if (uri.endsWith(".mp4") || uri.endsWith(".mov")) {
					handleVideoAnnotation(annotationLayout, videoLink, false);
				}
			} else if (tag.equals("videooverlay")) {
				// Video overlays and video links play in the activity's shared video layout
				// instead of inside the overlay.
				String videoId = uri.substring(uri.indexOf(':') + 1);
				handleVideoAnnotation(annotationLayout, videoId, true);
			} else if (tag.equals("videolink")) {
				String videoId = uri.substring(uri.indexOf(':') + 1);
				handleVideoAnnotation(annotationLayout, videoId, true);
			} else if (tag.equals("slideshow")
					|| tag.equals("slideshowlink")) {
				String slideshowId = uri.substring(uri.indexOf(':') + 1);
				showSlides(slideshowId);
			} else if (tag.equals("audio") || tag.equals("audiolink")
					|| tag.equals("audiooverlay")) {
				handleAudioAnnotation(
						annotationLayout,
						uri.substring(uri.indexOf(':') + 1));
			} else if (tag.equals("slideup")) {

			} else {
				// Any other scheme is handed to the system as a view intent.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(uri));
				context.startActivity(i);
			}
		} catch (Exception error) {
			log("handleClickableAnnotation : " + error);
		}
	}

	@SuppressLint("InflateParams")
	private void showSlides(String slideshowID) {
		// The slideshow activity gets the ID and the magazine folder as extras.
		Intent i = new Intent(context, ActSlideShow.class);
		i.putExtra("slideshow_id", slideshowID);
		i.putExtra("magazine_path", magazine_path);
		context.startActivity(i);
	}

	private void handleVideoAnnotation(RelativeLayout annotationLayout,
			String uri, boolean local) {
		// When local is true, the video goes into the activity's shared video layout at index 0
		// and the activity is given the VideoView. Otherwise a black full-size container holding a
		// new VideoView is added inside the tapped overlay. Both paths then set the URI, take
		// focus and start playback.
		VideoView video = null;
		if (local) {
			RelativeLayout videoLayout = ((ScreenSlideActivity) context).getVideoLayout();
			videoLayout.setVisibility(View.VISIBLE);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout videoContainer = (FrameLayout) inflater.inflate(
					R.layout.widget_vpv_embedded, videoLayout, false);
			video = (VideoView) videoContainer.findViewById(R.id.vpv_embedded);
			((ScreenSlideActivity) context).setVideoView(video);
			video.setMediaController(new MediaController(context));
			videoLayout.addView(videoContainer, 0);
		} else {
			video = new VideoView(context);
			video.setMediaController(new MediaController(context));

			RelativeLayout videoContainer = new RelativeLayout(context);
			videoContainer.setBackgroundColor(Color.BLACK);
			videoContainer.setGravity(Gravity.CENTER_VERTICAL);
			videoContainer.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			videoContainer.addView(video);
			annotationLayout.addView(videoContainer);
		}
		video.setVideoURI(Uri.parse(uri));
		video.requestFocus();
		video.start();
	}

	public void destroyAudioAnnotations() {
		System.out.println(audioPlayers);
		// Stops and releases every tracked player, then empties the map. Players that finished
		// were already removed by their completion listener, so none is released twice here.
		Iterator<Map.Entry<RelativeLayout, MediaPlayer>> iterator = audioPlayers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<RelativeLayout, MediaPlayer> entry = iterator.next();
			MediaPlayer mPlayer = entry.getValue();
			mPlayer.stop();
			mPlayer.release();
		}
		audioPlayers.clear();

	}

	private void handleAudioAnnotation(final RelativeLayout annotationLayout,
			String uri) {
		try {
			// Pauses every other overlay's player, then creates a player for this overlay or
			// toggles the existing one. A finished player is released and dropped, so the next tap
			// builds a fresh one that plays from the start.
			Iterator<Map.Entry<RelativeLayout, MediaPlayer>> iterator = audioPlayers
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<RelativeLayout, MediaPlayer> entry = iterator.next();
				if (entry.getKey() != annotationLayout) {
					MediaPlayer mPlayer = entry.getValue();
					mPlayer.pause();
				}
			}
			MediaPlayer audioPlayer = audioPlayers.get(annotationLayout);
			if (audioPlayer == null) {
				// A new player prepares asynchronously and starts itself in onPrepared.
				audioPlayer = new MediaPlayer();
				audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						log("Play audio on completion : "
								+ mp.getDuration());
						mp.stop();
						mp.release();
						// A released player must not be reused or released again
						audioPlayers.remove(annotationLayout);
					}
				});
				audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						log("Play audio on prepared : " + mp.getDuration());
						mp.start();
					}
				});
				audioPlayer.setDataSource(context, Uri.parse(uri));
				audioPlayer.prepareAsync();
				// Kept only once its source is set, so a failed source leaves no unprepared player.
				audioPlayers.put(annotationLayout, audioPlayer);
			} else {
				if (!audioPlayer.isPlaying()) {
					audioPlayer.start();
				} else {
					audioPlayer.pause();
				}
			}
		} catch (Exception e) {
			log("Play audio : " + e.getClass().getName() + "|"
					+ e.getMessage());
		}
	}

	private void handleYouTubeAnnotation(RelativeLayout annotationLayout,
			final String videoId) {
		// Adds a YouTube player fragment into a black container inside the tapped overlay. The
		// container's id lets the transaction place the fragment, which is tagged with the video
		// ID. commit runs later on the main thread, so adding the container right after it still
		// comes first.
		final RelativeLayout youtubeContainer = new RelativeLayout(context);

		youtubeContainer.setBackgroundColor(Color.BLACK);
		youtubeContainer.setGravity(Gravity.CENTER_VERTICAL);
		youtubeContainer.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		youtubeContainer.setId(CONTENT_VIEW_ID);
		YouTubePlayerFragment youTubePlayerFragment = new YouTubePlayerFragment();
		youTubePlayerFragment.initialize(context.getString(R.string.google_api_key),
				new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
						log("" + youTubePlayer);
						// The video is loaded and played only on a fresh start, not when the
						// player is restored.
						if (!wasRestored) {
							youTubePlayer.setFullscreen(false);
							youTubePlayer.setShowFullscreenButton(false);
							youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
							youTubePlayer.loadVideo(videoId);
							youTubePlayer.play();
						}
					}

					@Override
					public void onInitializationFailure(
							YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
						log("" + result);
					}
				});

		((FragmentActivity) context)
				.getFragmentManager()
				.beginTransaction()
				.add(CONTENT_VIEW_ID, youTubePlayerFragment, videoId)
				.commit();
		annotationLayout.addView(youtubeContainer);
	}

	// NONE is not produced here; the scroll callback passes null when motion is equal on both
	// axes.
	public enum DIRECTION {
		NONE, LEFT, RIGHT, TOP, BOTTOM
    }

	// Callback interfaces, implemented by the constructor's anonymous classes and called by the
	// gesture listeners with this view.
	public interface MyOnSwipeListener {
		public abstract void onSwipe(View v, DIRECTION direction);
	}

	private MyOnSwipeListener mOnSwipeListener;

	public interface MyOnScrollListener {
		public abstract void onScroll(View v, float offset, DIRECTION direction);
	}

	private MyOnScrollListener mOnScrollListener;

	public interface MyOnPanListener {
		public abstract void onPan(View v, float offsetX, float offsetY,
				DIRECTION direction);
	}

	private MyOnPanListener mOnPanListener;

	public interface MyOnDoubleTapListener {
		public abstract void onDoubleTap(View v, float x, float y);
	}

	private MyOnDoubleTapListener mOnDoubleTapListener;

	public interface MyOnSingleTapListener {
		public abstract void onSingleTap(View v);
	}

	private MyOnSingleTapListener mOnSingleTapListener;

	private GestureDetector mGestureDetector;

	// Turns the detector's callbacks into calls on the custom listeners.
	private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			((ScreenSlideActivity) DispatcherViewGroup.this.context).hideActionBar();

			// Every touch hides the action bar. This test only picks a log message, and both flags
			// are then reset for the new gesture.
			if (smoothZoom > 1 && !hasReachHorizontalBounds && !isHorizontallySwiping) {
				DispatcherViewGroup.this.log("onDown(), request parent to not intercept touch.");
			} else {
				DispatcherViewGroup.this.log("onDown()");
			}

			hasReachHorizontalBounds = false;
			isHorizontallySwiping = false;

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			DispatcherViewGroup.this.mOnSingleTapListener.onSingleTap(DispatcherViewGroup.this);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			DispatcherViewGroup.this.mOnDoubleTapListener.onDoubleTap(DispatcherViewGroup.this, e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Pans are ignored while pinching.
			if (isScaling) return false;

			boolean doInvalidate = false;
			DIRECTION direction = null;

			float x1 = e1.getX();
			float y1 = e1.getY();
			float x2 = e2.getX();
			float y2 = e2.getY();
			float differencex = x2 - x1;
			float differencey = y2 - y1;

			// Direction comes from the total motion since the gesture began (e1 to e2), not from
			// the last step, and the scroll listener gets the current coordinate on that axis.
			if (Math.abs(differencex) > Math.abs(differencey)) { //swipe x
				if (x1 < x2) {
					if (DispatcherViewGroup.this.mOnScrollListener != null) {
						direction = DIRECTION.RIGHT;
						mOnScrollListener.onScroll(DispatcherViewGroup.this, x2, direction);
						doInvalidate = true;
					}
				} else if (x1 > x2) {
					if (DispatcherViewGroup.this.mOnScrollListener != null) {
						direction = DIRECTION.LEFT;
						mOnScrollListener.onScroll(DispatcherViewGroup.this, x2, direction);
						doInvalidate = true;
					}
				}
			} else if (Math.abs(differencey) > Math.abs(differencex)) { //swipe y
				if (y1 < y2) {
					if (DispatcherViewGroup.this.mOnScrollListener != null) {
						direction = DIRECTION.BOTTOM;
						mOnScrollListener.onScroll(DispatcherViewGroup.this, y2, direction);
						doInvalidate = true;
					}
				} else if (y1 > y2) {
					if (DispatcherViewGroup.this.mOnScrollListener != null) {
						direction = DIRECTION.TOP;
						mOnScrollListener.onScroll(DispatcherViewGroup.this, y2, direction);
						doInvalidate = true;
					}
				}
			}

			// The pan gets the per-step distances and runs on every scroll step, even when
			// direction is null.
			if (DispatcherViewGroup.this.mOnPanListener != null) {
				mOnPanListener.onPan(DispatcherViewGroup.this, distanceX, distanceY, direction);
			}

			return doInvalidate;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings count as swipes only when travel along the main axis exceeds FLING_THRESHOLD;
			// velocity is not used. Example: from x 100 to 300 with 50 px vertical travel is a
			// RIGHT swipe, since 200 > 180.
			if (isScaling) return false;

			float x1 = e1.getX();
			float y1 = e1.getY();

			float x2 = e2.getX();
			float y2 = e2.getY();

			float differencex = x2 - x1;
			float differencey = y2 - y1;

			if (Math.abs(differencex) > Math.abs(differencey)) { //swipe x
				if (Math.abs(differencex) > FLING_THRESHOLD) {
					if (e1.getX() < e2.getX()) {
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.RIGHT);
							return true;
						}
					} else if (e1.getX() > e2.getX()) {
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.LEFT);
							return true;
						}
					}
				}
			} else if (Math.abs(differencey) > Math.abs(differencex)) { //swipe y
				if (Math.abs(differencey) > FLING_THRESHOLD) {
					if (e1.getY() < e2.getY()) {
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.BOTTOM);
							return true;
						}
					} else if (e1.getY() > e2.getY()) {
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.TOP);
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	public interface MyOnScaleListener {
		public abstract void onScale(View v, float scaleFactor, float focusX, float focusY);
	}

	private MyOnScaleListener mOnScaleListener;
	private ScaleGestureDetector mScaleGestureDetector;

	private class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// isScaling blocks scrolling, flinging and overlay building until the pinch ends, and
			// paging stops as the pinch begins.
			isScaling = true;
			disablePagers();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			DispatcherViewGroup.this.log("Scaling ENDED");
			isScaling = false;
			// This compares the target zoom, since the animated one may still be easing toward it
			// when the pinch ends.
			if (smoothZoom <= 1) {
				enablePagers();
			} else {
				disablePagers();
			}

		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector's per-event factor is boosted by 1.2 when growing or 0.8 when shrinking
			// (exactly 1 counts as shrinking), then applied to the drawn zoom. Example: zoom 1.5
			// and factor 1.02 give 1.5 * 1.224 = 1.836 as the target, which smoothZoomTo clamps to
			// [1, 7].
			float scaleFactor = detector.getScaleFactor();
			if (scaleFactor > 1) {
				scaleFactor *= 1.2f;
			} else {
				scaleFactor *= 0.8f;
			}
			float finalFactor = zoom * scaleFactor;
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			mOnScaleListener.onScale(DispatcherViewGroup.this, finalFactor, focusX, focusY);
			return true;
		}
	}

	private void initScalerMatrix() {
		// Copies the nine matrix values into an array for the scaler. The matrix is not changed in
		// this class, so they are identity values.
		float[] values = new float[9];
		transformationMatrix.getValues(values);
		scaler.setMatrixValues(values);
	}
}
