package jp.valdefen.alice;

import android.app.Activity;

/**
 * Kuma API の準備. 渡された Activity を保持する.
 */
public class KumaApiHelper {
	private static Activity activity;

	/**
	 * Stores the given activity in a static field when init is called.
	 */
	public static void init(Activity act) {
		activity = act;
	}
}
