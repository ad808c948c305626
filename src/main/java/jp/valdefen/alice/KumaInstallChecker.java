package jp.valdefen.alice;

import android.app.Activity;

/**
 * インストール検出の準備. 渡された Activity を保持する.
 */
public class KumaInstallChecker {
	private static Activity activity;

	/**
	 * Stores the given activity in a static field when Init is called.
	 */
	public static void Init(Activity act) {
		activity = act;
	}
}
