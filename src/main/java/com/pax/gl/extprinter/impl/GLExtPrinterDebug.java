package com.pax.gl.extprinter.impl;

import android.util.Log;

/**
 * Log output of the printer driver.
 */
class GLExtPrinterDebug
{
	static void debug(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	static void error(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
