/*
 * Wraps the Play billing service. startSetup binds to the service and, on a worker thread, checks
 * in-app support, keeping the service only when that check answers 0. Query, consume and
 * purchase-launch requests are Jobs that run one at a time on a single worker thread. Each Job
 * builds a continuation that is posted to the main thread and skipped once dispose has run. A
 * purchase launch records the request code, item type and listener, and handleActivityResult later
 * uses that record to verify and parse the returned purchase. Every purchase, whether from the
 * inventory or the purchase screen, must pass verify against the constructor's key before it is
 * used.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Play の In-app Billing v3 サービスとのやり取り.
 * 非同期の呼び出しはワーカースレッドで実行し, 結果はメインスレッドでリスナーに返す.
 * 購入は起動時に渡された公開鍵で署名 (SHA1withRSA) を検証し, 通らないものは使わない.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version on every service call below, including the isBillingSupported
	 * check during setup.
	 */
	private static final int API_VERSION = 3;

	// Play の応答コード
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	// このクラス自身のエラー
	public static final int ERROR_NOT_SET_UP = -1001;
	public static final int ERROR_REMOTE = -1002;
	public static final int ERROR_BAD_RESPONSE = -1003;
	public static final int ERROR_VERIFICATION_FAILED = -1004;
	public static final int ERROR_MISSING_TOKEN = -1005;
	public static final int ERROR_USER_CANCELED = -1006;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Every listener callback is posted through this handler, so callers always hear back on the
	 * main thread even when the work ran on mWorker.
	 */
	private final Handler mMain = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so jobs run one at a time in the order they were submitted; after dispose
	 * shuts it down, submit drops new jobs.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private boolean mDebug = false;
	/**
	 * Read on the main thread by every posted callback and by submit; once it is true, pending
	 * results are dropped instead of delivered.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * Set only after isBillingSupported answers OK, and cleared on disconnect and on dispose; a
	 * null here makes every Job answer ERROR_NOT_SET_UP.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mConnection;

	// 実行中の購入フロー
	private int mRequestCode;
	/**
	 * Written on the main thread just before the purchase screen opens and read in
	 * handleActivityResult to build the Purchase; only one flow is tracked, and a newer launch
	 * overwrites the fields of an older one.
	 */
	private String mPurchaseItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context when there is one, so the binding and package lookups do
		// not depend on the context passed in; otherwise falls back to that context.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	private void logDebug(String msg) {
		if (mDebug) Log.d(TAG, msg);
	}

	/** 課金サービスに接続し, アプリ内課金が使えるか確かめる. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The action together with the explicit package limits binding to the billing service of
		// the Play Store app.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// A binder that yields no interface is reported as billing unavailable, without
				// any work on the worker thread.
				if (service == null) {
					deliverSetup(listener, new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
					return;
				}
				// isBillingSupported is a remote call, so it runs on the worker rather than in
				// this connection callback on the main thread.
				mWorker.execute(new Runnable() {
					@Override
					public void run() {
						IabResult result;
						try {
							int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
							// Only a supported answer publishes the service; if setup answered
							// anything else, for example 3, later jobs fail with ERROR_NOT_SET_UP.
							if (response == RESPONSE_OK) mService = service;
							result = new IabResult(response, response == RESPONSE_OK ? "Setup successful" : "In-app billing not supported");
						} catch (Exception e) {
							result = new IabResult(ERROR_REMOTE, "Setup failed: " + e);
						}
						deliverSetup(listener, result);
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		boolean bound = false;
		// Binding is tried only when some service answers the intent; both an empty query and a
		// false result from bindService end in the unavailable branch below.
		if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		if (!bound) {
			// Clearing the connection keeps dispose from unbinding a connection that was never
			// bound.
			mConnection = null;
			deliverSetup(listener, new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
		logDebug("setup: " + result);
		// Even a result produced on the main thread is posted, not called directly, and it is
		// dropped if dispose runs before the post executes.
		if (listener == null) return;
		mMain.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Can be called more than once: the connection is unbound only while it is non-null, and an
	 * IllegalArgumentException from unbind is only logged. Clearing mPurchaseListener makes
	 * handleActivityResult return false. After shutdown, a job that is already running finishes,
	 * but its posted result is dropped by the mDisposed check.
	 */
	public void dispose() {
		mDisposed = true;
		if (mConnection != null) {
			try {
				mContext.unbindService(mConnection);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "unbind: " + e);
			}
			mConnection = null;
		}
		mService = null;
		mPurchaseListener = null;
		mWorker.shutdown();
	}

	/** ワーカーで実行し, 結果をメインスレッドで渡す. */
	private abstract class Job implements Runnable {
		/**
		 * Returns the continuation to run on the main thread; any exception thrown here becomes
		 * ERROR_REMOTE and is handed to answer instead.
		 */
		abstract Runnable work(IInAppBillingService service) throws Exception;
		abstract Runnable answer(IabResult result);

		@Override
		public void run() {
			Runnable r;
			// Read once per run, so a disconnect during work cannot swap the service partway
			// through a job.
			IInAppBillingService service = mService;
			try {
				r = service == null ? answer(new IabResult(ERROR_NOT_SET_UP, "Billing not set up")) : work(service);
			} catch (Exception e) {
				r = answer(new IabResult(ERROR_REMOTE, "Billing service error: " + e));
			}
			final Runnable done = r;
			mMain.post(new Runnable() {
				@Override
				public void run() {
					if (!mDisposed) done.run();
				}
			});
		}
	}

	private void submit(Job job) {
		// After dispose the job never runs, so its listener is never called.
		if (mDisposed) return;
		mWorker.execute(job);
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		submit(new Job() {
			@Override
			Runnable work(IInAppBillingService service) throws Exception {
				final Inventory inv = new Inventory();
				// A non-OK result still passes the partly filled inventory to the listener,
				// whereas answer passes null.
				final IabResult result = queryInventory(service, inv);
				return new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				};
			}

			@Override
			Runnable answer(final IabResult result) {
				return new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, null);
					}
				};
			}
		});
	}

	private IabResult queryInventory(IInAppBillingService service, Inventory inv) throws Exception {
		String pkg = mContext.getPackageName();
		String continuation = null;
		// Pages through the owned purchases, starting with a null token, until Play returns an
		// empty continuation token. A missing list, or data and signature lists of different
		// lengths, fails the whole refresh.
		do {
			Bundle owned = service.getPurchases(API_VERSION, pkg, "inapp", continuation);
			int response = responseOf(owned);
			if (response != RESPONSE_OK) return new IabResult(response, "Error refreshing inventory");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || sigs == null || data.size() != sigs.size()) {
				return new IabResult(ERROR_BAD_RESPONSE, "Bad purchase list");
			}
			for (int i = 0; i < data.size(); i++) {
				// Unverified entries are logged and left out, so the inventory holds only
				// purchases whose signature checks against the key; a later entry with the same
				// SKU replaces an earlier one.
				if (verify(data.get(i), sigs.get(i))) {
					Purchase p = new Purchase("inapp", data.get(i), sigs.get(i));
					inv.mPurchases.put(p.getSku(), p);
				} else {
					Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
				}
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuation));

		// Details are asked for only for the owned SKUs, so an empty inventory skips this second
		// remote call; a missing DETAILS_LIST counts as having no details.
		if (!inv.mPurchases.isEmpty()) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(inv.mPurchases.keySet()));
			Bundle details = service.getSkuDetails(API_VERSION, pkg, "inapp", query);
			int response = responseOf(details);
			if (response != RESPONSE_OK) return new IabResult(response, "Error querying sku details");
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (list != null) {
				for (String json : list) {
					// Malformed details JSON throws out of work, and the whole query reaches the
					// listener as ERROR_REMOTE with a null inventory.
					SkuDetails d = new SkuDetails(json);
					inv.mSkuDetails.put(d.getSku(), d);
				}
			}
		}
		return new IabResult(RESPONSE_OK, "Inventory refresh successful");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		submit(new Job() {
			@Override
			Runnable work(IInAppBillingService service) throws Exception {
				final IabResult result;
				// A purchase with an empty token is answered with ERROR_MISSING_TOKEN and is never
				// sent to Play.
				if (TextUtils.isEmpty(purchase.getToken())) {
					result = new IabResult(ERROR_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
				} else {
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == RESPONSE_OK
							? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
				}
				// Going through answer means success and failure reach the listener through the
				// same path.
				return answer(result);
			}

			@Override
			Runnable answer(final IabResult result) {
				return new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				};
			}
		});
	}

	/**
	 * 購入画面を開く. 結果は handleActivityResult(requestCode, ...) から listener に渡る.
	 * accountIdHash は v3 の getBuyIntent に渡す口がないので使わない.
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, final String itemType, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String payload, String accountIdHash) {
		logDebug("launchPurchaseFlow " + sku);
		submit(new Job() {
			@Override
			Runnable work(IInAppBillingService service) throws Exception {
				Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, payload);
				final int response = responseOf(buy);
				// A null bundle gives ERROR_BAD_RESPONSE through responseOf. A response of 0
				// without BUY_INTENT is also reported as ERROR_BAD_RESPONSE, while any other
				// non-OK response is passed through unchanged.
				final PendingIntent intent = buy == null ? null : (PendingIntent) buy.getParcelable("BUY_INTENT");
				if (response != RESPONSE_OK || intent == null) {
					return answer(new IabResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE,
							"Unable to buy item " + sku));
				}
				return new Runnable() {
					@Override
					public void run() {
						// The flow state is stored on the main thread immediately before the
						// screen starts, so handleActivityResult, which also runs there, finds it
						// set.
						mRequestCode = requestCode;
						mPurchaseItemType = itemType;
						mPurchaseListener = listener;
						try {
							act.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						} catch (Exception e) {
							// Clearing the listener makes a later result with this request code
							// return false instead of reporting a second time.
							mPurchaseListener = null;
							listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE, "Failed to send intent: " + e), null);
						}
					}
				};
			}

			@Override
			Runnable answer(final IabResult result) {
				return new Runnable() {
					@Override
					public void run() {
						listener.onIabPurchaseFinished(result, null);
					}
				};
			}
		});
	}

	/** 購入画面の結果. 起動した requestCode のものだけを扱い, 扱ったら true. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result for the last launched request code, while a flow is pending, is handled.
		// The listener is cleared before reporting, so each flow is answered at most once.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// A null intent counts as ERROR_BAD_RESPONSE; extras without a RESPONSE_CODE count as OK
		// through responseOf.
		int response = data == null ? ERROR_BAD_RESPONSE : responseOf(data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// The checks run in order: activity result, response code, missing data, signature, and
		// only then JSON parsing. Any non-OK activity result is reported as a user cancel whatever
		// the response; for example, RESULT_CANCELED with response 0 still gives
		// ERROR_USER_CANCELED.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(ERROR_USER_CANCELED, "Purchase canceled (response " + response + ")"), null);
		} else if (response != RESPONSE_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
		} else if (purchaseData == null || signature == null) {
			listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing"), null);
		} else if (!verify(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed"), null);
		} else {
			try {
				Purchase p = new Purchase(mPurchaseItemType, purchaseData, signature);
				listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), p);
			} catch (Exception e) {
				// JSON that fails to parse after a valid signature is reported as
				// ERROR_BAD_RESPONSE without a purchase.
				listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data: " + e), null);
			}
		}
		return true;
	}

	/** 応答コード. 無ければ OK (Play の仕様). Long で来ることもある. */
	private static int responseOf(Bundle b) {
		if (b == null) return ERROR_BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		if (o == null) return RESPONSE_OK;
		// Number covers both Integer and Long, so a Long 7 gives 7; a value of any other type
		// counts as a bad response.
		if (o instanceof Number) return ((Number) o).intValue();
		return ERROR_BAD_RESPONSE;
	}

	/** 購入データの署名を公開鍵で検証する. 鍵が空なら通らない. */
	boolean verify(String data, String signature) {
		// The key is decoded and parsed again on every call. Any decoding or crypto exception,
		// including one from a malformed key, is logged and gives false, so callers never receive
		// an exception from here.
		if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON string exactly as Play sent it, so
			// the received string must be passed, not a re-serialized copy.
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "verify: " + e);
			return false;
		}
	}
}
