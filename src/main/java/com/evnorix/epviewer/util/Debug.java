/*
 * Logs debug messages tagged with the time since the previous measure call. The timestamp is
 * static, so each call measures from the last call anywhere in the process.
 */
package com.evnorix.epviewer.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

public class Debug {
	private static final String TAG = Debug.class.getSimpleName();
	
	/**
	 * -1 means no earlier call, so the first log shows 0ms.
	 */
	private static long lastMeasureLog = -1;
	
	public static final void measure(String msg){
		long now = SystemClock.uptimeMillis();
		if (TextUtils.isEmpty(msg))
			msg = "Measure";
		Log.d(TAG, String.format("%s [%s]", msg, formatTime(lastMeasureLog, now)));
		lastMeasureLog = now;
	}
	
	private static String formatTime(long lastTime, long now){
		long diff = now;
		if (lastTime == -1){
			diff = 0L;
		}
		else
			diff -= lastTime;
		// 2345 ms prints as 2s 345ms; exactly 1000 prints as 1000ms.
		if (diff > 1000){
			return String.format("%ss %sms", (int)diff / 1000, diff % 1000);
		}
		else
			return String.format("%sms", diff);
	}
	
	private Debug(){}
}
