/*
 * Result holder that IabHelper fills through its package-visible maps, keyed by SKU in insertion
 * order. getAllPurchases returns a new list each time, and getSkuDetails gives null for an unknown
 * SKU.
 */
package jp.valdefen.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 在庫問い合わせの結果: 所持している購入とそのアイテム情報.
 */
public class Inventory {
	final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
