/*
 * Both network calls run in order on one worker thread per helper, through HttpHelper.request
 * against NetworkHelper's host, so NetworkHelper.init must run first. The undeposited list is a
 * JSON array of {type, data, signature} objects stored as one preferences string. Its add, get and
 * remove are synchronized on this helper instance.
 */
package jp.valdefen.alice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.iab.Purchase;

/**
 * ゲームサーバへの入金処理.
 * prepare で購入用のペイロードを受け取り, post で購入データと署名を送って入金する.
 * 通信はワーカースレッドで行い, 結果はメインスレッドでリスナーに返す.
 * 入金が済むまでの購入は SharedPreferences に残し, 再起動後も復旧できるようにする.
 */
public class ValdefenDepositHelper {
	private static final String TAG = "ValdefenDepositHelper";
	private static final String PREFS = "valdefen_deposit";
	private static final String KEY_UNDEPOSITED = "undeposited";

	// サーバ応答の status (gameserver.GameServer と同じ値)
	public static final int STATUS_DEPOSITED = 200;
	public static final int STATUS_CANCELLED = 410;

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	/**
	 * Success means the server returned a non-empty payload. The error ids are the same fixed
	 * network-error strings whatever went wrong.
	 */
	public static class PrepareResult {
		private final boolean success;
		private final String itemId;
		private final String payload;

		PrepareResult(boolean success, String itemId, String payload) {
			this.success = success;
			this.itemId = itemId;
			this.payload = payload;
		}

		public boolean getSuccess() { return success; }
		public String getItemId() { return itemId; }
		public String getPayload() { return payload; }
		public int getErrorTitle() { return R.string.network_error; }
		public int getErrorMessage() { return R.string.network_error_occurred; }
	}

	public static class PostDepositResult {
		private final boolean success;
		private final int statusCode;
		private final String json;
		private final Purchase purchase;

		PostDepositResult(boolean success, int statusCode, String json, Purchase purchase) {
			this.success = success;
			this.statusCode = statusCode;
			this.json = json;
			this.purchase = purchase;
		}

		/** サーバから応答を受け取れたら true. */
		public boolean getSuccess() { return success; }
		public int getStatusCode() { return statusCode; }
		/**
		 * Only 200 in the reply's status field counts as deposited; a missing status reads as -1.
		 */
		public boolean isValidStatusCode() { return statusCode == STATUS_DEPOSITED; }
		public boolean isAlreadyCancelled() { return statusCode == STATUS_CANCELLED; }
		public Purchase getPurchase() { return purchase; }
		/** サーバの応答 JSON (Unity の OnCompletePurchase に渡す). */
		public String getJSON() { return json; }
	}

	private final Context context;
	/**
	 * Listeners are always called on the main thread through this handler.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs prepare and post tasks one at a time, in the order they were submitted.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public ValdefenDepositHelper(Context context) {
		// Keeps the application context, so the helper holds no activity.
		this.context = context.getApplicationContext();
	}

	/** 商品の購入用ペイロードをサーバに求める. */
	public void prepareDepositAsync(final String productId, final PrepareDepositFinishedListener listener) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				PrepareResult result;
				try {
					// Sends {"item_id": id}. A reply with a non-empty payload succeeds; one
					// without a payload fails. A missing item_id falls back to the requested id.
					// Any exception, including a non-200 status or a reply that is not JSON, fails
					// with a null payload.
					JSONObject req = new JSONObject().put("item_id", productId);
					JSONObject res = new JSONObject(post("/deposit/prepare", req));
					String payload = res.optString("payload");
					result = new PrepareResult(!payload.isEmpty(), res.optString("item_id", productId), payload);
				} catch (Exception e) {
					Log.e(TAG, "prepare deposit failed: " + e);
					result = new PrepareResult(false, productId, null);
				}
				final PrepareResult r = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onPrepareDepositFinished(r);
					}
				});
			}
		});
	}

	/** 購入データと署名をサーバに送って入金する. 入金済み・キャンセル済みなら未入金一覧から外す. */
	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				PostDepositResult result;
				try {
					// Any parsed reply counts as a success even when its status is not 200. The
					// purchase leaves the undeposited list only on 200 or 410, before the listener
					// runs. Example: {"status":500} keeps it for a retry, and {"status":410}
					// removes it.
					JSONObject req = new JSONObject()
							.put("purchase_data", purchase.getOriginalJson())
							.put("signature", purchase.getSignature());
					String body = post("/deposit/post", req);
					// A reply that is not a JSON object throws here and becomes a failure with
					// status -1.
					result = new PostDepositResult(true, new JSONObject(body).optInt("status", -1), body, purchase);
					if (result.isValidStatusCode() || result.isAlreadyCancelled()) {
						removeUndepositedPurchase(purchase);
					}
				} catch (Exception e) {
					Log.e(TAG, "post deposit failed: " + e);
					result = new PostDepositResult(false, -1, null, purchase);
				}
				final PostDepositResult r = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onPostDepositFinished(r);
					}
				});
			}
		});
	}

	private String post(String path, JSONObject body) throws Exception {
		// A JSON POST to the host plus path. A non-200 HTTP status throws, and the caller turns it
		// into a failure.
		return HttpHelper.request(NetworkHelper.getHost() + path, body.toString());
	}

	/** 未入金の購入を記録する. */
	public synchronized void addUndepositedPurchase(Purchase purchase) {
		// Deduplicates by original JSON: a purchase that is already recorded is not added again.
		JSONArray list = load();
		String json = purchase.getOriginalJson();
		for (int i = 0; i < list.length(); i++) {
			if (json.equals(list.optJSONObject(i).optString("data"))) return;
		}
		try {
			list.put(new JSONObject()
					.put("type", purchase.getItemType())
					.put("data", json)
					.put("signature", purchase.getSignature()));
		} catch (JSONException e) {
			Log.e(TAG, "addUndepositedPurchase: " + e);
			return;
		}
		save(list);
	}

	/** 記録されている未入金の購入. */
	public synchronized ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		JSONArray list = load();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			// An entry whose data is missing, or that Purchase rejects, is logged and skipped. A
			// missing type or signature becomes an empty string.
			try {
				purchases.add(new Purchase(o.optString("type"), o.getString("data"), o.optString("signature")));
			} catch (JSONException e) {
				Log.e(TAG, "getUndepositedPurchase: " + e);
			}
		}
		return purchases;
	}

	private synchronized void removeUndepositedPurchase(Purchase purchase) {
		JSONArray list = load();
		JSONArray rest = new JSONArray();
		// Drops every entry with the same original JSON and keeps the others in order.
		for (int i = 0; i < list.length(); i++) {
			if (!purchase.getOriginalJson().equals(list.optJSONObject(i).optString("data"))) {
				rest.put(list.optJSONObject(i));
			}
		}
		save(rest);
	}

	private JSONArray load() {
		// A missing or unparseable value reads as an empty list, so the next save replaces it with
		// a fresh array.
		String s = prefs().getString(KEY_UNDEPOSITED, "[]");
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void save(JSONArray list) {
		// commit writes to storage before it returns, so the record survives if the process is
		// killed right afterward.
		prefs().edit().putString(KEY_UNDEPOSITED, list.toString()).commit();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
