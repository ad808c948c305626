/*
 * init copies the server URL from the ValdefenApplication's config. getHost returns null until
 * init runs, and init throws ClassCastException if the application is another class.
 */
package jp.valdefen.alice;

import android.app.Activity;

/**
 * ゲームサーバのアドレス (設定の server_url) を持つ.
 */
public class NetworkHelper {
	private static String host;

	public static void init(Activity activity) {
		host = ((ValdefenApplication) activity.getApplication()).getConfig().getServerUrl();
	}

	public static String getHost() {
		return host;
	}
}
