/*
 * Every construction overwrites the one static Context shared by all instances.
 */
package jp.valdefen.libs;

import android.content.Context;

/**
 * アセット情報の準備. 渡された Context を保持する.
 */
public class AssetInfo {
	private static Context context;

	public AssetInfo(Context ctx) {
		context = ctx;
	}
}
