/*
 * Rebuilds on demand the same page-to-view geometry the background renderer uses, and turns it
 * into a Radaee PDF matrix for the left or right page of a spread, so page content such as
 * annotations can be mapped onto the zoomed view. Callers set the view's 3x3 matrix values first.
 * makeMatrix then reads the page size from the document, fits it into the view and applies the
 * current zoom and pan. computeLeft and getRectTop expose offsets left by the last makeMatrix
 * call.
 */
package com.evnorix.epviewer.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.radaee.pdf.Document;

public class AnnotationScaler
{
	private static final String TAG = AnnotationScaler.class.getName();
	private static final float pageSpacing = 0.0f;
	private float documentWidth;
	private float documentHeight;
	private View destView = null;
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
	private float[] matrixValues;
	private Document m_doc;
	private boolean mSingle;
	private int mPageNumber;
	private boolean isRight = false;
	float rectLeft;
	float rectTop;
	
	public AnnotationScaler(Document doc, View destView, boolean single, int mPageNumber)
	{
		this.destView = destView;
		this.mPageNumber = mPageNumber;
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
	 * Synchronized so the flag can be set and read from different threads.
	 */
	public synchronized boolean isInvalid()
	{
		return this.isInvalid;
	}
	
	public synchronized void setInvalid(boolean isInvalid)
	{
		this.isInvalid = isInvalid;
	}
	
	public void setMatrixValues(float[] matrixValues)
	{
		this.matrixValues = matrixValues;
	}
	
	public float[] getMatrixValues()
	{
		return matrixValues;
	}
	
	public int getPageNumber()
	{
		return mPageNumber;
	}
	
	int getPdfPageNumber()
	{
		// The page number is already the PDF index of the left or only page, as for the render.
		return getPageNumber();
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
		
		final int destViewWidth = destView.getWidth();
		final int destViewHeight = destView.getHeight();
		
		if (destViewWidth == 0 || destViewHeight == 0)
			return (false);
		
		// Worked example: a 1000x800 view and a spread of two 600x800 pages give 1200x800 and a
		// proportion of 1.5. Since 1.5*800 = 1200 exceeds 1000, the spread fits the width with
		// scale 0.833, a height of about 666.7 and a top margin of about 66.7 that centres it
		// vertically.
		float documentProportion = documentWidth / documentHeight;
		
		float width = destViewWidth;
		float height = destViewHeight;
		
		float rectWidth = 0, rectHeight = 0;
		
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
	
	public com.radaee.pdf.Matrix makeLeftMatrix()
	{
		return makeMatrix(0);
	}
	
	public com.radaee.pdf.Matrix makeRightMatrix()
	{
		return makeMatrix(1);
	}
	
	// the 'left' is in units of pages, either page 0, or page1, etc.
	private com.radaee.pdf.Matrix makeMatrix(int pageIndex)
	{
		com.radaee.pdf.Matrix mm = null;
		
		try
		{    	
			final int pdfPageNumber = getPdfPageNumber();
			documentHeight = m_doc.GetPageHeight(pdfPageNumber);
			final float pageWidth = m_doc.GetPageWidth(pdfPageNumber);
			
			// A spread is two pages side by side, so the document is twice the page width plus one
			// spacing gap; the left page's size is used for both pages.
			pageCount = (!mSingle) ? 2 : 1;
			
			documentWidth = (pageCount * pageWidth) + ((pageCount - 1) * pageSpacing);
			
			if (!fitDocumentRect())
				return null;
			
			transformationMatrix = new Matrix();
			inverseTransformationMatrix = new Matrix();
			
			transformationMatrix.setValues(matrixValues);
			transformationMatrix.invert(inverseTransformationMatrix);
			// Mapping the view bounds through the inverse matrix gives the visible area in
			// unzoomed view coordinates; at 2x zoom a 1000 px wide view sees a 500 wide area, so
			// the scale below is 2.
			inverseTransformationMatrix.mapRect(boundsRect);
			float transformationScale = destView.getWidth() / (boundsRect.width());
			
			// The visible part of the fitted document; its offset from the document's top-left is
			// the pan that the PDF matrix must subtract.
			imageRect.setIntersect(documentRect, boundsRect);
			float transformationTranslationX = imageRect.left - (documentRect.left);
			float transformationTranslationY = imageRect.top - (documentRect.top);
			transformationMatrix.mapRect(imageRect);
			imageRect.round(imageDestRect);
			
			// The y scale is negated to flip PDF's upward y axis, and the y translation brings the
			// page top to the view top; pageIndex 1 shifts x by one page width plus spacing to
			// reach the right page.
			mm = new com.radaee.pdf.Matrix(transformationScale * viewToPdfScale, -transformationScale * viewToPdfScale, transformationScale * ((pageIndex * viewToPdfScale * (pageWidth + pageSpacing)) - transformationTranslationX), transformationScale * ((viewToPdfScale * documentHeight) - transformationTranslationY));
			
    	}
		
		catch (Exception e)
		{
			// the matrix stays null
		}
		
		return mm;
	}

	public float getRectTop()
	{
		return rectTop;
	}
	
	/**
	 * For the right page, the left page's width in PDF units is added to the visible area's left
	 * edge from the last makeMatrix call.
	 */
	public float computeLeft(boolean isRight)
	{
		if(isRight)
		{
			int page = getPdfPageNumber();
			return m_doc.GetPageWidth(page) + imageRect.left;
		}else
		{
			return imageRect.left;
		}
	}


}
