/*
 * Lets views take a page number and single-page flag, and find children.
 */
package com.evnorix.epviewer.engine;

import android.view.View;

public interface CustomViewGroup {
	public void setPageNumber(int value);
	public void setSingle(boolean value); 
	public View findViewById(int value);
}
