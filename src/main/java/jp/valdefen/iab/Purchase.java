/*
 * Parses the Play purchase JSON once at construction and keeps the raw string and the signature
 * alongside the SKU, payload and token taken from it. Because optString is used, a missing field
 * becomes an empty string instead of an error, while malformed JSON throws JSONException. Only the
 * result resource can change after construction, and it starts out empty.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報. Play の purchase data (JSON) と署名を保持する.
 * resultResource は入金サーバの応答 JSON で, 消費後に Unity へ渡す.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private String mResultResource = "";

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// An empty token here makes IabHelper.consumeAsync refuse the purchase with
		// ERROR_MISSING_TOKEN.
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }

	public String getResultResource() { return mResultResource; }
	public void setResultResource(String json) { mResultResource = json; }

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
