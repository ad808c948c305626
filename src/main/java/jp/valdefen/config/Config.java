/*
 * Reads the game server address and the affiliate page address from string resources once, in the
 * constructor, and afterwards returns them unchanged through the getters.
 */
package jp.valdefen.config;

import android.content.Context;

import jp.valdefen.alice.R;

/**
 * アプリの設定. リソースの設定値を読む.
 */
public class Config {
	private final String serverUrl;
	private final String affiliateUrl;

	public Config(Context context) {
		serverUrl = context.getString(R.string.server_url);
		affiliateUrl = context.getString(R.string.affiliate_url);
	}

	/** ゲームサーバのアドレス. */
	public String getServerUrl() {
		return serverUrl;
	}

	/** アプリ終了時に開く広告ページ. */
	public String getAffiliateUrl() {
		return affiliateUrl;
	}
}
