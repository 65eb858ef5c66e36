/*
 * Draws a rendered PDF page bitmap over its area and keeps it in step with a zoom/pan matrix, the
 * document, the page number and the view size. Any change to these goes through invalidateCache,
 * which marks a running BackgroundRenderAsyncTask invalid and drops the bitmap. It then starts a
 * new render only when no task is running and a document is set. taskDidFinishRendering keeps only
 * a valid task's result, passes the RenderResult to the DispatcherViewGroup given by
 * setBackgroundView, and starts any render still pending. onDraw fits the document into the view
 * and maps the visible part through the matrix to place the bitmap.
 */
package com.evnorix.epviewer.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * Silences the lint warning for the Rect that onDraw allocates on every draw.
 */
@SuppressLint("DrawAllocation")
public class ForegroundImageView extends View
{
    private static final String TAG = ForegroundImageView.class.getName();
    /**
     * Read only when a render starts; setSingle does not invalidate, so a new value takes effect
     * from the next render.
     */
    private boolean mSingle;
    Matrix matrix = new Matrix();
    Paint paint = new Paint();

    /**
     * Null until a valid render finishes, and set back to null on every cache invalidation; onDraw
     * draws nothing while it is null.
     */
    private Bitmap bitmap = null;
    /**
     * Starts as the view bounds in screen coordinates, and onDraw maps it in place into document
     * coordinates.
     */
    private RectF boundsRect = new RectF();
    /**
     * The document fitted into the view, in unzoomed view coordinates, as computed by
     * fitDocumentRect.
     */
    private RectF documentRect = new RectF();
    private RectF imageRect = new RectF();
    /**
     * The getter returns this live instance, so edits made through it bypass
     * setTransformationMatrix and start no re-render.
     */
    private Matrix transformationMatrix = new Matrix();
    Matrix inverseTransformationMatrix = new Matrix();   // Convert screen coordinates to PDF coordinates
    private Document m_doc;

    /**
     * Passed to each render task; it stays at 0 until setPageNumber is called.
     */
    private Integer pageNumber = 0;

    /**
     * Zero until a valid render with a non-null RenderResult reports the size; until then
     * fitDocumentRect fails and nothing is drawn.
     */
    private float documentWidth;
    private float documentHeight;
    /**
     * True from an invalidation until a valid task finishes, so a stale task that completes still
     * triggers the pending render.
     */
    private boolean needsRendering;
    /**
     * At most one task runs at a time; while this is non-null, renderIfNeeded starts nothing.
     */
    private BackgroundRenderAsyncTask backgroundTask = null;
    private DispatcherViewGroup backgroundView = null;

    private boolean isLoggingEnabled = false;

    /********                                                  CONSTRUCTORS                                                    **********/
    public ForegroundImageView(Context context) {
        this(context, null, 0);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setWillNotDraw(false);
    }
    /********                                                 /CONSTRUCTORS                                                   **********/

    public Matrix getTransformationMatrix() {
        return transformationMatrix;
    }

    public void setTransformationMatrix(Matrix transformationMatrixNew) {
        // Comparing first keeps an identical matrix from discarding the current bitmap and
        // restarting the render; set copies the values, so later edits to the caller's matrix have
        // no effect here.
        if (!transformationMatrixNew.equals(transformationMatrix)) {
            transformationMatrix.set(transformationMatrixNew);
            invalidateCache();
            invalidate();
        }
    }

    public void setBitmap(Bitmap newBitmap) {
        // The previous bitmap is recycled, so a reference obtained earlier from getBitmap can no
        // longer be drawn.
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = newBitmap;
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBackgroundView(DispatcherViewGroup aBackgroundView) {
        backgroundView = aBackgroundView;
    }

    public void setDocument(Document doc) {
        // With a non-null document this starts a render at once, using whatever page number and
        // single flag are set at that moment.
        m_doc = doc ;
        invalidateCache();
        invalidate();
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer newPageNumber) {
        pageNumber = newPageNumber;
        invalidateCache();
        invalidate();
    }

    public void setSingle(boolean single) {
        this.mSingle = single;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The render task receives the view width, so a size change needs a fresh render.
        invalidateCache();
    }

    /**
     * Fits the document into the view bounds, keeping its aspect ratio and centering it.
     * @return Whether the document and view sizes are known, so the rects could be computed.
     */
    private boolean fitDocumentRect() {
        if (documentWidth == 0 || documentHeight == 0) {
            return false;
        }

        final int boundsWidth = getWidth();
        final int boundsHeight = getHeight();

        if (boundsWidth == 0 || boundsHeight == 0) {
            return false;
        }

        /* Fit to the view height */
        float ratio           = documentWidth / documentHeight;
        // Example: a 600x800 document in a 1000x800 view gives ratio 0.75 and width 600; 600 fits,
        // so shiftX is 200 and documentRect is (200,0,800,800).
        float newDocumentWidth  = boundsHeight * ratio;
        float newDocumentHeight = boundsHeight;
        float shiftX = (boundsWidth - newDocumentWidth) / 2f;
        float shiftY = 0.0f;

        if (newDocumentWidth > boundsWidth) {
            /* Too wide: fit to the view width instead */
            newDocumentWidth  = boundsWidth;
            // Example: the same document in a 400x800 view gives width 400 and height 800/600*400
            // ≈ 533.3, so shiftY ≈ 133.3.
            newDocumentHeight = documentHeight / documentWidth * newDocumentWidth;
            shiftX = 0.0f;
            shiftY = (boundsHeight - newDocumentHeight) / 2f;
        }

        documentRect.set(shiftX, shiftY, shiftX + newDocumentWidth, shiftY + newDocumentHeight);
        boundsRect.set(0.0f, 0.0f, boundsWidth, boundsHeight);

        return true;
    }

    /********                                                 RENDERING                                                       **********/
    private void renderIfNeeded() {
        if (needsRendering && backgroundTask == null && m_doc != null) {
            startRendering();
        }
    }

    private void startRendering() {
        float[] matrixData = new float[9];
        // The render task receives a snapshot of the matrix values, so later matrix changes only
        // reach it through invalidation.
        transformationMatrix.getValues(matrixData);

        int width = getWidth();
        backgroundTask = (BackgroundRenderAsyncTask) new BackgroundRenderAsyncTask(m_doc, this, mSingle, getPageNumber(), matrixData, width).execute();
    }

    /** If there is an in-progress render, this ensures it won't apply itself, and marks the view for re-rendering */
	private void invalidateCache() {
        if (backgroundTask != null) {
            backgroundTask.setInvalid(true);
        }
        bitmap = null;
        needsRendering = true;
        // If a task is still running, nothing starts here; taskDidFinishRendering starts the
        // render after that task ends.
        renderIfNeeded();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
    /********                                                 /RENDERING                                                      **********/

    protected void taskDidFinishRendering(BackgroundRenderAsyncTask task, RenderResult rr) {
        // A stale result is dropped and needsRendering stays true, so the renderIfNeeded call
        // below renders again with the current state.
        if (!task.isInvalid()) {
            needsRendering = false;
            Bitmap resultBitmap = task.renderedBitmap();
            // The document size is only updated when a RenderResult is present.
            if(rr != null){
                documentWidth = task.getDocumentWidth();
                documentHeight = task.getDocumentHeight();
            }
            setBitmap(resultBitmap);
        }
        // Cleared before renderIfNeeded, whose check would otherwise block the next render.
        backgroundTask = null;
        // The background view receives the result and annotation flags for every finished task,
        // whether or not the task was invalidated.
        backgroundView.setRenderResult(rr);
        backgroundView.setShouldRecalculateAnnotations(true);
        backgroundView.setShouldFlashAnnotations(true);
        renderIfNeeded();
    }
    private void log(String msg) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // fitDocumentRect recomputes both rects on every draw, so size changes are picked up here.
        if (bitmap != null && fitDocumentRect()) {
            // Inverting on each draw keeps the inverse in step with matrix changes made through
            // the getter.
            transformationMatrix.invert(inverseTransformationMatrix);
            inverseTransformationMatrix.mapRect(boundsRect);    // Visible bounds in document coordinates

            imageRect.setIntersect(documentRect, boundsRect);   // Limit the image rect to the document rect
            transformationMatrix.mapRect(imageRect);            // Back to screen coordinates

            // The whole bitmap is stretched into imageRect, so it lines up only when the render
            // covered that same visible region.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), imageRect, paint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
