/*
 * Logs a caught exception's full stack trace at error level, tagged with the class's simple name.
 */
package com.elsarix.extension.notifications.utils;

import android.util.Log;

public class Errors
{
	private static final String TAG = Errors.class.getSimpleName();

	public static void handleException( Exception e )
	{
		Log.e(TAG, Log.getStackTraceString(e));
	}
}
