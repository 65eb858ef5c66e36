package com.evnorix.epviewer.activity;

import android.app.Activity;

/*
 * Root of the kiosk activities (ActBase0): a plain Activity with the framework action bar.
 */

public class ActDebug extends Activity {
}
