/*
 * Carries a render's output for up to two pages: a Page, a Matrix and an annotation count for each
 * slot. The constructor creates two-element arrays, but the setters replace them with the caller's
 * arrays. release closes both pages and ignores any exception, including one caused by an empty
 * slot.
 */
package com.evnorix.epviewer.engine;

import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class RenderResult
{
	private static final String TAG = RenderResult.class.getName();
	private Matrix[] matrixArray;
	private Page[] pageArray;
	private int[] annotCountArray;

	public RenderResult(){
		matrixArray = new Matrix[2];
		pageArray = new Page[2];
		annotCountArray = new int[2];
	}

	public void release() {
		try { pageArray[0].Close(); } catch (Exception er) {}
		try { pageArray[1].Close(); } catch (Exception er) {}
	}

	public void setAnnotCountArray(int[] annotCountArray) {
		this.annotCountArray = annotCountArray;
	}

	public int[] getAnnotCountArray() {
		return annotCountArray;
	}

	public void setMatrixArray(Matrix[] matrixArray) {
		this.matrixArray = matrixArray;
	}

	public Matrix[] getMatrixArray() {
		return matrixArray;
	}

	public void setPageArray(Page[] pageArray) {
		this.pageArray = pageArray;
	}

	public Page[] getPageArray() {
		return pageArray;
	}
}
