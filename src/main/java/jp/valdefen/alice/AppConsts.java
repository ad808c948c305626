/*
 * Static values shared by the app. appContext must be set before getAppLicenseKey is called, or
 * the call throws NullPointerException.
 */
package jp.valdefen.alice;

import android.content.Context;

/**
 * アプリ共通の値.
 */
public class AppConsts {
	public static Context appContext;
	public static String versionName;

	/** 課金の署名検証に使う公開鍵 (R.string.app_license_key). */
	public static String getAppLicenseKey() {
		return appContext.getString(R.string.app_license_key);
	}

	/** プロダクトIDに対応する商品名. 一覧にないものは null. */
	public static String getProductNameById(String sku, Context context) {
		String[] ids = context.getResources().getStringArray(R.array.product_ids);
		String[] names = context.getResources().getStringArray(R.array.product_names);
		// ids and names are paired by index. Entries beyond the shorter array are ignored, and the
		// first matching id wins.
		for (int i = 0; i < ids.length && i < names.length; i++) {
			if (ids[i].equals(sku)) {
				return names[i];
			}
		}
		return null;
	}
}
