/*
 * Stores the given activity in a static field when init is called.
 */
package jp.valdefen.alice;

import android.app.Activity;

/**
 * チートアプリ検出の準備. 渡された Activity を保持する.
 */
public class CheatAppsChecker {
	private static Activity activity;

	public static void init(Activity act) {
		activity = act;
	}
}
