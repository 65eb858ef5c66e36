package com.evnorix.epviewer.engine;

import android.app.Application;

/**
 * Main application class.
 */
public class ScrollableApplication extends Application
{
}
