/*
 * Thin wrappers that send debug and error messages directly to the Android log under the given
 * tag.
 */
package jp.valdefen.util;

import android.util.Log;

/**
 * ログ出力のユーティリティ.
 */
public class Util {
	public static void dLog(String tag, String message) {
		Log.d(tag, message);
	}

	public static void eLog(String tag, String message) {
		Log.e(tag, message);
	}
}
