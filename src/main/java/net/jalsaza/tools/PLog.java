package net.jalsaza.tools;

import android.util.Log;

/**
 * Leveled logging to android.util.Log: 0 off, 1 errors, 2 errors and info, 3 everything.
 * Nothing is formatted for a level that is off.
 */
public class PLog {
	private static int _level = 2;

	public static void setLogLevel(int level) { _level = level; }

	public static void d(String tag, String msg) {
		if (_level >= 3) Log.d(tag, msg);
	}

	public static void d(String tag, String format, Object... args) {
		if (_level >= 3) Log.d(tag, String.format(format, args));
	}

	public static void i(String tag, String msg) {
		if (_level >= 2) Log.i(tag, msg);
	}

	public static void i(String tag, String format, Object... args) {
		if (_level >= 2) Log.i(tag, String.format(format, args));
	}

	public static void e(String tag, String msg) {
		if (_level >= 1) Log.e(tag, msg);
	}

	public static void e(String tag, String format, Object... args) {
		if (_level >= 1) Log.e(tag, String.format(format, args));
	}
}
