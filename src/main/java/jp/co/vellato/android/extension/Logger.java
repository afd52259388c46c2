/*
 * Sends debug and error messages to android.util.Log under one fixed tag.
 */
package jp.co.vellato.android.extension;

import android.util.Log;

/**
 * アプリ共通のログ出力
 */
public class Logger {
	private static final String TAG = "vellato";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
