/*
 * Gives jp.valdefen.config.Config a name in this package and passes the context through.
 */
package jp.valdefen.alice;

import android.content.Context;

/**
 * StartActivity が使う名前の設定クラス. jp.valdefen.config.Config と同じもの.
 */
public class Config extends jp.valdefen.config.Config {
	public Config(Context context) {
		super(context);
	}
}
