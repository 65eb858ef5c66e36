// Stand-in for the RadaeePDF library's Global (library set-up and licence); no licence key is accepted.
package com.radaee.pdf;

import android.content.Context;

public class Global {
	public static int rectColor;

	/** Set-up without a key: nothing to do here. */
	public static boolean Init(Context context) {
		return true;
	}

	/** The licence check: this stand-in accepts no key and returns its refusal. */
	public static boolean Init(Context context, int licenceType, String company, String mail, String serial) {
		// RadaeePDF's check returns true for a valid serial.
		return false;
	}
}
