/*
 * Pause and resume callbacks; both page fragments shown here leave them empty.
 */
package com.evnorix.epviewer.engine;

public interface FragmentLifecycle
{
    void onPauseFragment();

    void onResumeFragment();
}
