/*
 * Keeps the activity and config in statics for Unity calls. init and setConfig must run before
 * PrepareKillProcess, which opens the configured affiliate URL for result and sets the activity's
 * isBootBrowserForAffiliate flag.
 */
package jp.valdefen.alice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * アプリ全体の状態と終了シーケンス. StartActivity と Unity から使う.
 */
public class AppHelper {
	private static Activity activity;
	private static Config config;

	// 1: 一時停止中. 画面ロック解除時に BGM を復帰させる.
	public static int soundResume = 0;

	// Unity のショップ画面が開いている間 true.
	private static boolean shopMode = false;

	public static void init(Activity act) {
		activity = act;
	}

	public static void setConfig(Config conf) {
		config = conf;
	}

	public static boolean getShopMode() {
		return shopMode;
	}

	/** Unity (C#) がショップ画面の開閉時に呼ぶ. */
	public static void setShopMode(boolean mode) {
		shopMode = mode;
	}

	/** 終了シーケンスの開始: 広告ページをブラウザで開く. 戻ると ProcessKillCommit. */
	public static void PrepareKillProcess() {
		// The cast below requires that init was given a StartActivity.
		Uri uri = Uri.parse(config.getAffiliateUrl());
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);
		((StartActivity) activity).isBootBrowserForAffiliate = true;
	}

	/** 終了シーケンスの確定: Activity を閉じてプロセスを終了する. */
	public static void ProcessKillCommit() {
		activity.finish();
		// Kills this process's own pid right after finish is requested, so the app ends even if
		// the activity is not yet destroyed.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
