/*
 * Keeps the product fields that Unity sets, and after init the IabHelper and activity, in statics.
 * getProductId returns whatever productId holds, which is null until it is set.
 */
package jp.valdefen.alice;

import android.app.Activity;

import jp.valdefen.iab.IabHelper;

/**
 * Unity から購入する商品を受け取る窓口. inappbillingStart の前に Unity が値を設定する.
 */
public class InAppBillingHelper {
	public static String productId;
	public static String productName;
	public static String userIdHash;

	private static IabHelper helper;
	private static Activity activity;

	public static void init(IabHelper iabHelper, Activity act) {
		helper = iabHelper;
		activity = act;
	}

	public static String getProductId() {
		return productId;
	}
}
