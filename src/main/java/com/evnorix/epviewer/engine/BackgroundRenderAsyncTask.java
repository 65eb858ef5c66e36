/*
 * Renders one page or a two-page spread of a Radaee PDF document into a bitmap sized to the
 * visible, zoomed part of a ForegroundImageView. doInBackground fits the spread into the view and
 * applies the zoom and pan from the 3x3 matrix values given to the constructor. It then allocates
 * a white bitmap and renders each page with its own PDF matrix, recording the page, matrix and
 * annotation count in a RenderResult. onPostExecute hands the task and the result back to the view
 * on the UI thread. setInvalid lets another thread make the remaining pages be skipped.
 */
package com.evnorix.epviewer.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

public class BackgroundRenderAsyncTask extends AsyncTask<Void, Void, RenderResult>
{
	private static final String TAG = BackgroundRenderAsyncTask.class.getName();
	private static final float pageSpacing = 0.0f;
	private float documentWidth;
	private float documentHeight;
	private ForegroundImageView destView = null;
	private int destViewWidth = 0;
	private float viewToPdfScale;
	private int pageCount;
	private Bitmap resultBitmap = null;
	private RectF boundsRect = new RectF();
	private RectF documentRect = new RectF();
	private RectF imageRect = new RectF();
	private Rect imageDestRect = new Rect();
	private Matrix transformationMatrix = null;
	private Matrix inverseTransformationMatrix = null;
	private boolean isInvalid;
	private float pageWidth;
	private boolean isLoggingEnabled = false;
	private float[] mValues;
	private Document m_doc;
	private boolean mSingle;
	private float transformationScale;
	private float transformationTranslationX;
	private float transformationTranslationY;
	private int mPageNumber;
	
	public BackgroundRenderAsyncTask(Document doc, ForegroundImageView destView, boolean single, int mPageNumber, float[] values, int destViewWidth)
	{
		this.destView = destView;
		this.destViewWidth = destViewWidth;
		this.mPageNumber = mPageNumber;
		this.mValues = values;
		this.m_doc = doc;
		mSingle = single;
	}
	
	public float getDocumentWidth()
	{
		return documentWidth;
	}
	
	public float getDocumentHeight()
	{
		return documentHeight;
	}
	
	/**
	 * Synchronized because the flag is read on the worker thread while it may be set from another
	 * thread.
	 */
	public synchronized boolean isInvalid()
	{
		return this.isInvalid;
	}
	
	public synchronized void setInvalid(boolean isInvalid)
	{
		this.isInvalid = isInvalid;
	}

	public int getPageNumber()
	{
		return mPageNumber;
	}
	
	boolean isOdd(int input) 
	{
        return (input & 0x1) != 0;
    }
	
	boolean isEven(int input)
	{
	    return !isOdd(input);
	}
	
	public Bitmap renderedBitmap()
	{
		return resultBitmap;
	}
	
	private boolean fitDocumentRect()
	{
		if (documentWidth == 0f || documentHeight == 0f)
			return (false);
		
		// These locals shadow the field. The fit uses the view's live size, while the zoom in
		// doInBackground uses the width given to the constructor.
		final int destViewWidth = destView.getWidth();
		final int destViewHeight = destView.getHeight();
		
		if (destViewWidth == 0 || destViewHeight == 0)
			return (false);
		
		float documentProportion = documentWidth / documentHeight;
		
		float width = destViewWidth;
		float height = destViewHeight;
		
		float rectWidth = 0, rectHeight = 0;
			
		final float rectLeft, rectTop;
		
		// If the document is wider than the view in proportion, it fits the width and is centred
		// vertically; otherwise it fits the height and is centred horizontally.
		if ((documentProportion * height) > width)
		{
			rectWidth = width;
			viewToPdfScale = width / documentWidth;
			rectHeight = width * (documentHeight / documentWidth);
			rectLeft = 0f;
			rectTop = (height - rectHeight) / 2f;
		}
		else
		{
			rectTop = 0f;
			rectWidth = documentProportion * height;
			viewToPdfScale = height / documentHeight;
			rectHeight = height;
			rectLeft = (width - rectWidth) / 2f;
		}
		
		documentRect.set(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight);
		boundsRect.set(0f, 0f, destViewWidth, destViewHeight);
		return true;
	}
	
	protected void onProgressUpdate(Integer... progress)
	{
		// do nothing
		
	}
	
	@Override
	protected RenderResult doInBackground(Void... params)
	{
		RenderResult result = new RenderResult();
		try
		{
			int pageIndex = mPageNumber;
	    	documentHeight = m_doc.GetPageHeight(pageIndex);
			pageWidth = m_doc.GetPageWidth(pageIndex);
			pageCount = (!mSingle) ? 2 : 1;
			
			documentWidth = (pageCount * pageWidth) + ((pageCount - 1) * pageSpacing);
			
			
			if (!fitDocumentRect())
				return result;
			
			transformationMatrix = new Matrix();
			inverseTransformationMatrix = new Matrix();
			
			transformationMatrix.setValues(mValues);
			transformationMatrix.invert(inverseTransformationMatrix);
			inverseTransformationMatrix.mapRect(boundsRect);
			// Zoom factor: the constructor's view width divided by the visible width in unzoomed
			// coordinates.
			transformationScale = destViewWidth / (boundsRect.width());
			imageRect.setIntersect(documentRect, boundsRect);
			transformationTranslationX = imageRect.left - (documentRect.left);
			transformationTranslationY = imageRect.top - (documentRect.top);
			transformationMatrix.mapRect(imageRect);
			// The rounded on-screen rectangle of the visible document; its size becomes the bitmap
			// size, so only what is visible gets allocated and rendered.
			imageRect.round(imageDestRect);
							
			// Frees a bitmap from an earlier run before allocating a new one.
			if (resultBitmap != null)
			{
				resultBitmap.recycle();
				resultBitmap = null;
			}
	        
	        // A zero width or height from an empty intersection makes createBitmap throw, and the
	        // outer catch turns that into a null bitmap.
	        resultBitmap = Bitmap.createBitmap(imageDestRect.width(), imageDestRect.height(), Bitmap.Config.ARGB_8888);
	        
	        if (resultBitmap != null)
			{
				resultBitmap.eraseColor(Color.WHITE);
				Canvas canvas = null;
				Paint paint = null;
				
				// Runs once for a single page or twice for a spread, starting at mPageNumber;
				// marginValue is 0 for the left page and 1 for the right one, and it indexes the
				// result arrays.
				for (int i = mPageNumber; i < mPageNumber + pageCount; i++)
				{
					pageIndex = i;
				
					int marginValue = (i - mPageNumber);
					
					// Checked before each page, so an invalidated task stops drawing further pages
					// but still returns what it has.
					if (!isInvalid())
					{
						
						if (marginValue > 0)
					    {
							if (canvas == null)
							{
								canvas = new Canvas(resultBitmap);
								paint = new Paint(Color.BLACK);
							}
							
							float spacingLeft = -transformationTranslationX * transformationScale;
							// Fills the gap between the previous page and this one; with
							// pageSpacing at 0, its left and right edges land at the same x.
							final RectF pageFill = new RectF(spacingLeft + (transformationScale * (((marginValue * (pageWidth + pageSpacing)) - pageSpacing) * viewToPdfScale)), 0, spacingLeft + (marginValue * (pageWidth + pageSpacing) * transformationScale * viewToPdfScale), resultBitmap.getHeight());
							canvas.drawRect(pageFill, paint);
					    }
				
						// tx and ty are the translation values.
						float tx = transformationScale * ((marginValue * viewToPdfScale * (pageWidth + pageSpacing)) - transformationTranslationX);
						// After the y flip, ty brings the page top to the bitmap top, less the
						// vertical pan; tx shifts each later page right by one page width plus
						// spacing, less the horizontal pan.
						float ty = transformationScale * ((viewToPdfScale * documentHeight) - transformationTranslationY);
						// a and b are the scale values
						float a = transformationScale * viewToPdfScale;
						float b = -transformationScale * viewToPdfScale;
						
						com.radaee.pdf.Matrix mm = new com.radaee.pdf.Matrix(a, b, tx, ty);
						
						Page page = m_doc.GetPage(pageIndex);
						
						if (page != null)
						{
							try
							{
								page.RenderToBmp(resultBitmap, mm);
								int annotCount = page.GetAnnotCount();
								// Stored only after a successful render, so a skipped or missing
								// page leaves its slot untouched.
								result.getPageArray()[marginValue] = page;
								result.getMatrixArray()[marginValue] = mm;
								result.getAnnotCountArray()[marginValue] = annotCount;
								final String msg = "Rendered : " + mPageNumber + "," + pageIndex + "," + marginValue + "," + resultBitmap;
								log(msg);
							}
							catch (Exception e)
							{
								throw e;
							}
						}
					}
				}
		    }
	        
		}
		catch (Exception e)
		{
			// Any failure drops the bitmap, but the result keeps the pages already recorded.
			resultBitmap = null;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(RenderResult result)
	{
		try
		{
			// Runs on the UI thread; an exception from the view drops this result.
			destView.taskDidFinishRendering(this, result);
		}
		catch (Exception e)
		{
			// rendering result is dropped
		}
	}
	
	private String printRules(int[] rules)
	{
		String m = "[";
		
		for (int i = 0; i < rules.length; i++)
		{
			int v = rules[i];
			m = m + " " + v + " ";
		}

		return m + "]";
	}

	private void log(String msg)
	{
		log(isLoggingEnabled, msg);
	}

	private void log(boolean loggingEnabled, String msg)
	{
	}
}
