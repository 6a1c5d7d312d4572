/*
 * Keeps a Context for printer work; open() does nothing and returns 0.
 */
package com.cyvovel.mach.tools;

import android.content.Context;

public class MACHPrinterHelper {

	Context context = null;

	public MACHPrinterHelper(Context ctx) {
		context = ctx;
	}

	public int open() {
		int ret = 0;
		return ret;
	}
}
