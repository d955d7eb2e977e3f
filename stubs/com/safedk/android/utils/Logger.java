/*
 * Stand-in for the ad SDK's call logger (outside code): it writes the message to android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
	public static void d(String message) {
		Log.d("SafeDK", message);
	}
}
