/*
 * Builds the Config in onCreate, so getConfig returns null only before the application is created.
 * NetworkHelper reads the server URL through it.
 */
package jp.valdefen.alice;

import android.app.Application;

/**
 * マニフェストのアプリケーション. 設定を作って保持する.
 */
public class ValdefenApplication extends Application {
	private Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
	}

	public jp.valdefen.config.Config getConfig() {
		return config;
	}
}
