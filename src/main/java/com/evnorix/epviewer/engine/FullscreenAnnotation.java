/*
 * Lets a fullscreen annotation take over handling of the back button.
 */
package com.evnorix.epviewer.engine;

public interface FullscreenAnnotation {
    public void onBackPressed();
}
