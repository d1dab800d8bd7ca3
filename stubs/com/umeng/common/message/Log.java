/*
 * Stand-in for the push SDK's logger (the push service can't be had here): writes to the
 * platform log, also when the message is null.
 */
package com.umeng.common.message;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
