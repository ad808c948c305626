/*
 * Parses one details JSON entry and keeps only the product ID and title; missing fields become
 * empty strings, and malformed JSON throws JSONException, which fails the whole inventory query.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム情報 (getSkuDetails の DETAILS_LIST の 1 件).
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
}
