/*
 * Hosts the Unity player view in a full-screen window and forwards lifecycle, key, touch, focus
 * and configuration events to it, while providing native services that Unity calls into and
 * answers through UnitySendMessage. In-app purchases run as a chain of asynchronous callbacks:
 * inventory query, then a terms or recovery dialog, server deposit preparation, the Play purchase
 * flow, the server deposit post, consumption and the grant message. mBillingRunning keeps two runs
 * from overlapping, and each terminal branch clears it through finishBillingRunning. Google Play
 * Games sign-in, achievements and saved snapshots report back to Unity through listener callbacks.
 * Custom-scheme deep links supply a start parameter and may write one whitelisted key into shared
 * preferences. BGM, the screen-unlock receiver and the wake lock are paused in onPause and
 * restored in onResume.
 */
package jp.valdefen.alice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.MyReceiver;
import com.abc.abc.getui.PushService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.SnapshotsClient;
import com.igexin.sdk.PushManager;
import com.sypj.gexiang.PJGUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.iab.IabBroadcastReceiver;
import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;
import jp.valdefen.libs.AssetInfo;
import jp.valdefen.libs.NtcIntentService;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.gms.GoogleGameHelper;
import jp.valdefen.libs.gms.GoogleGameHelperListener;
import jp.valdefen.libs.gms.SaveGames;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity
		implements GoogleGameHelperListener, SaveGames.SaveGameListener{

	public UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code
	static private final String TAG = "aliceStartActivity";
	private static final int SHOW_ACHIEVEMENTLIST_CODE = 1000;
	// 広告ブラウザからの ActivityResult リクエストID
	public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;
	private GoogleGameHelper mGameHelper;
	private Config config;

	public boolean isBootBrowserForAffiliate = false;
	private KeyguardManager keyGuardMng;


	public final static int REQUEST_SHOW_ITEM_LIST = 10;
	private IabHelper mBillingHelper = null;
	/**
	 * Server-side deposit helper. It is used by every billing listener: prepareDepositAsync yields
	 * a payload, postDepositAsync records a purchase, and it keeps the purchases not yet confirmed
	 * as deposited. disposeBilling sets it to null.
	 */
	private ValdefenDepositHelper mColoDepositHelper = null;
	// Option Menu のメニューIDの配列を固定的に定義
	private enum EOptionsMenu { QUIT};
	/**
	 * OPTIONS_MENU_ID gives each menu entry its item ID, OPTIONS_MENU_ICON its icon, and
	 * OPTIONS_MENU_VALUE maps an ID back to its entry for onOptionsItemSelected.
	 */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	static
	{
		// IDs are handed out from 0 in put order, so QUIT gets 0. The same ID is also the index
		// into R.array.OptionsMenuLabels in onCreateOptionsMenu.
		int i = 0;
		OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, i++);
		OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);
		// The reverse map is filled only after every ID is assigned, so each ID looks up exactly
		// one enum value.
		for ( EOptionsMenu menu : EOptionsMenu.values() ) {
			OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(menu), menu);
		}
	}
	private static final int MENU_ID_APP_END = 1;	// このMenuIDはこの一つのみ.

	/**
	 * Static, so it outlives a recreated activity within the same process. It is set to true only
	 * after the Unity view has been attached without an exception.
	 */
	private static boolean isAlreadyInitialized = false;

	/**
	 * Built during construction on the main thread, so runnables posted through it
	 * (setProgressBar, restoreInventory) run on the UI thread.
	 */
	private Handler handler = new Handler();
	// 加工済みの外部スキームからデータを受け取る為の定数宣言.
	private static final String SCHEME = "coloplalice";
	/**
	 * setSchemeParameterToPlayerPrefs accepts any host ending with this value, so subdomains also
	 * pass. getStartParam does not look at the host at all.
	 */
	private static final String HOST = "game.example";
	/**
	 * Names of the query parameters that carry the preference key and its value in a scheme link.
	 */
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";
	/**
	 * getStartParam resets this to null on every onCreate and onNewIntent, so it holds the latest
	 * intent's path and query, or null.
	 */
	public String mStartParam = "";
	/**
	 * Reset to null on every onCreate and onNewIntent. It is set only for launcher intents that
	 * carry a push message ID.
	 */
	public String mNotificationStartParam = "";

	/*　スキーム経由で外部からアクセス許可を出す場合のキーリスト. */
	private static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;
	static {
		// Only keys in this list may be written into preferences from a link; every other key is
		// dropped.
		List<String> list = new ArrayList<String>();
		list.add("lt");
		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(list);
	}

	// 戻るボタンの有効化
	private static boolean isEnableBackKey = false;

	/**
	 * Milliseconds a MENU key has to stay down before onKeyDown treats it as a long press. timer
	 * is 0 while no MENU press is in progress.
	 */
	private static final long LONG_PRESS_TIME = 200;
	private static long timer = 0;


	/**
	 * Created in onCreate as a screen-bright lock and not acquired there; it is null before
	 * onCreate.
	 */
	private PowerManager.WakeLock mWakeLock;
	public final int REQUEST_CODE_GOOGLE_PLAY_SERVICE_UNAVAILABLE = 900;

	// Activity のライフサイクル中の WakeLock 保持解放のための判定用フラグ.
	boolean isKeepWakeLock = false;

	/**
	 * A launch counts as coming from a notification only when the action is MAIN and the intent
	 * carries the FCM message-id extra. Any other intent leaves the field null.
	 */
	private void getNotificationStartParam() {
		mNotificationStartParam = null;
		Intent i = getIntent();
		if (Intent.ACTION_MAIN.equals(i.getAction()) && i.hasExtra("google.message_id")) {
			mNotificationStartParam = i.getStringExtra("startParam");
			Log.d("StartActivity", "mNotificationStartParam=" + mNotificationStartParam);
		}
	}

	/**
	 * Only ACTION_VIEW intents with this scheme are read. Example: path "/stage/3" with query
	 * "id=5" gives "/stage/3?id=5"; with no path, only the query survives, giving "?id=5".
	 */
	private void getStartParam() {
		mStartParam = null;
		Intent i = getIntent();
		Log.d(TAG, "getStartParam Action:" + i.getAction());
		if (Intent.ACTION_VIEW.equals(i.getAction())) {
			Uri uri = i.getData();
			if (uri != null) {
				Log.d(TAG, "getStartParam uri:" + uri.toString());
				if (uri.getScheme().equals(SCHEME)) {
					String query = uri.getQuery();
					String path = uri.getPath();
					// When both path and query are null, mStartParam stays null.
					if (query != null || path != null) {
						if (path == null)
							path = "";
						mStartParam = path;
						if (query != null)
							mStartParam += "?" + query;
						Log.d("StartActivity", "startParam=" + mStartParam);
					}
				}
			}
		}
	}

	/**
	 * Retry counters for consumption and deposit posting. They are reset at the start of each
	 * billing run and after a success.
	 */
	private int consumptionRetry = 0;
	private int depositRetry = 0;
	// 購入フローの実行中に二重で開始を実行しない仕組みの為のフラグ.
	private boolean mBillingRunning = false;
	/**
	 * Hidden in onCreate and not shown again by this class.
	 */
	private TextView purchaseStatusText;

	/**
	 * Purchases returned by the inventory query that carry a non-empty developer payload.
	 * mUndepositedPurchaseList holds the deposit helper's pending purchases that pass the same
	 * check.
	 */
	ArrayList<Purchase> mPurchaseList      = new ArrayList<Purchase>();
	ArrayList<Purchase> mUndepositedPurchaseList = new ArrayList<Purchase>();

	/**
	 * At most one progress dialog exists; showProgressDialog2 dismisses the old one before
	 * creating a new one.
	 */
	ProgressDialog mProgressDialog = null;

	/**
	 * Counters are incremented before the < check, so each operation is attempted at most three
	 * times. Failures 1 and 2 leave counts 1 and 2, which retry; failure 3 reaches 3 and shows the
	 * error.
	 */
	private static int IABV3_API_RETRY_LIMIT = 3;


	/** WakeLock 解放 **/
	public boolean ReleaseWakeLock() {
		// Returns true only when this call actually released a held lock. Returning false covers
		// both "no lock" and "not held".
		if ( mWakeLock != null && mWakeLock.isHeld() ) {
			mWakeLock.release();
			return true;
		}
		return false;
	}


	/** WakeLock 保持 **/
	public boolean AcquireWakeLock() {
		// Acquired with no timeout, so the lock stays held until ReleaseWakeLock runs. onPause and
		// onStop call it.
		if ( mWakeLock != null &&
			!mWakeLock.isHeld() ) {
			mWakeLock.acquire();
			return true;
		}
		return false;
	}


	/**-----------------------------------------------------------------
	 * 以下、BILLING決済 For IABV3
	 ------------------------------------------------------------------*/

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Listener for checkInventory, which starts a new purchase run. Pending deposits take
		// priority, then owned items; only when neither exists does it show the terms dialog that
		// leads to a new purchase.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// 在庫チェックに失敗した場合
			if (result.isFailure()) {
				// ログを出して終了する.
				Util.eLog(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
				finishBillingRunning();
			}
			else {
				boolean hasPurchase = false;

				mPurchaseList.clear();

				List<Purchase> inventoryList = inventory.getAllPurchases();
				if( null != inventoryList && inventoryList.size() > 0 )
				{
					// Any SKU containing the promo tag anywhere in its ID is skipped, so promotion
					// items are neither recovered nor counted here.
					String promo_tag = getResources().getString(R.string.promo_tag);
					for (Purchase p : inventoryList)
					{
						if ( p.getSku().indexOf(promo_tag) != -1 )
						{
							Log.e(TAG, "Skip Promotion Item");
							continue;
						}
						// Purchases without a developer payload are ignored and never reach the
						// recovery dialog.
						if( verifyDeveloperPayload(p) ) {
							hasPurchase = true;
							mPurchaseList.add(p);
						}
					}
				}

				mUndepositedPurchaseList.clear();
				// Purchases the server has not yet confirmed are re-read from the deposit helper
				// and filtered by the same payload rule.
				ArrayList<Purchase> undepositedPurchases = mColoDepositHelper.getUndepositedPurchase();
				if(null!=undepositedPurchases && undepositedPurchases.size()>0)
				{
					for (Purchase p : undepositedPurchases){
						if(verifyDeveloperPayload(p)){
							mUndepositedPurchaseList.add(p);
						}
					}
				}
				// 未入金の購入を優先して処理する.
				if (mUndepositedPurchaseList.size() > 0) {
					// Only the first pending purchase names the dialog, but its positive button
					// posts every entry in the list.
					String productName = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(), StartActivity.this);
					showDepositDialog(productName);
				} else if (hasPurchase) {
					// Owned items are named by the title from the inventory's SKU details instead
					// of AppConsts.
					String productName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
					showConsumeDialog(productName);
				} else {
					// No pending or owned purchases, so the terms dialog for a new purchase is
					// shown. The product name comes from InAppBillingHelper, which is set outside
					// this class.
					final String message = String.format( getString(R.string.dialog_message_terms_conditions ), InAppBillingHelper.productName );
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
					alertBuilder.setTitle(R.string.dialog_title_terms_conditions);
					alertBuilder.setMessage(message);
					// Cancel, the contract button and a dismissal all end the run, so
					// mBillingRunning is cleared on every way out except "continue".
					alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishBillingRunning();
						}
					});
					alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(getString(R.string.url_terms_crystal));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							finishBillingRunning();
						}
					});
					// "continue" keeps the run open. Server preparation is posted to a later turn
					// of the message loop, and its result goes to mDepositPrepareListener.
					alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Handler().post( new Runnable() {
								@Override
								public void run() {
									mColoDepositHelper.prepareDepositAsync(InAppBillingHelper.getProductId(), mDepositPrepareListener );
								}
							});
						}
					});
					alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finishBillingRunning();
						}
					});
					AlertDialog alertDialog = alertBuilder.create();
					alertDialog.show();
				}
			}
		}
	};

	// アイテムの消費後に呼び出されるリスナー
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					// Called after consumeAsync. A successful consumption is the point where Unity
					// is told to grant the item, using the deposit JSON that was attached to the
					// purchase.
					if (result.isSuccess()) {
						// アイテム消費に成功したのでユーザーにアイテムを付与する
						// カウンタをリセットする
						consumptionRetry = 0;

						// When AppConsts has no name for the SKU, the default message without a
						// product name is used.
						String productName = AppConsts.getProductNameById(purchase.getSku(), StartActivity.this);
						String message;
						if( null != productName )
						{
							message = String.format( getString(R.string.notification_purchase_item), productName );
						}
						else
						{
							message = getString(R.string.notification_purchase_item_default);
						}
						Toast.makeText(StartActivity.this, message, Toast.LENGTH_LONG).show();

						// アイテム付与処理
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", purchase.getResultResource());

						// The same message is shown both as a toast and as a dialog, and then the
						// run ends.
						AlertDialog dialog = new AlertDialog.Builder(StartActivity.this)
								.setTitle(R.string.notification_purchase_title)
								.setMessage(message)
								.setPositiveButton(R.string.ok, null)
								.create();
						dialog.show();
						finishBillingRunning();
					} else{
						Util.eLog(TAG, "[IABV3] Consumption failed. consume item " + result);
						// Response code 8 is not retried. The user is told the purchase is delayed
						// and the run ends.
						if(result.getResponse() == 8){
								showSimpleDialog(R.string.network_error, R.string.network_purchase_delay, R.string.ok );
								finishBillingRunning();
						}
						else {
							++consumptionRetry;

							// Retries while fewer than three attempts have been made and a
							// purchase exists. A null purchase goes straight to the error dialog.
							if (consumptionRetry < IABV3_API_RETRY_LIMIT && purchase != null) {
								Util.eLog(TAG, "[IABV3] Consumption finished. retry " + purchase + "  retry=" + consumptionRetry);
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
									}
								});
							} else {
								showSimpleDialog(R.string.network_error, R.string.network_error_occurred, R.string.ok );
								finishBillingRunning();
							}
						}
					}
				}
			};

	// 購入処理完了時に呼び出されるリスナー
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
					// Result of launchPurchaseFlow, delivered through onActivityResult and
					// handleActivityResult.
					@Override
					public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
						// 購入時に失敗した場合
						if (result.isFailure()) {
							// Handle error
							showSimpleDialog(R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok );
							finishBillingRunning();
						} else if (verifyDeveloperPayload(purchase)) {
							// The purchase is added to the undeposited list before posting. If the
							// post then fails, getUndepositedPurchase still returns it, and the
							// next inventory check offers the recovery dialog.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									mColoDepositHelper.addUndepositedPurchase(purchase);
									mColoDepositHelper.postDepositAsync(purchase, mDepositPostListener);
								}
							});
						} else {
							showSimpleDialog(R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok );
							finishBillingRunning();
						}
					}
				};

	// PrepareDeposit完了時に呼び出されるリスナー
	ValdefenDepositHelper.PrepareDepositFinishedListener mDepositPrepareListener = new ValdefenDepositHelper.PrepareDepositFinishedListener() {
		// Handles the server's answer to prepareDepositAsync. Success launches the Play purchase
		// flow with the server-issued payload and request code 10001. Failure shows the server's
		// error title and message and ends the run.
		@Override
		public void onPrepareDepositFinished(ValdefenDepositHelper.PrepareResult result) {
			if (result.getSuccess()) {
				// ペイロードが取れたので購入フローを開始する.
				mBillingHelper.launchPurchaseFlow(
						StartActivity.this, result.getItemId(), "inapp",
						10001,
						mPurchaseFinishedListener, result.getPayload(), InAppBillingHelper.userIdHash
				);
			}
			else
			{
				// ペイロード取得失敗メッセージを出して購入フロー終了.
				Util.eLog(TAG, "[IABV3] Prepare deposit failed. Show Error.");
				showSimpleDialog(result.getErrorTitle(), result.getErrorMessage(), R.string.ok );
				finishBillingRunning();
			}
		}
	};

	// PostDeposit完了時に呼び出されるリスナー
	ValdefenDepositHelper.PostDepositFinishedListener mDepositPostListener = new ValdefenDepositHelper.PostDepositFinishedListener() {
		// Handles the server's answer to postDepositAsync. Only a successful post with a valid
		// status code, or a purchase the server reports as already cancelled, moves on to
		// consumption; anything else retries up to the limit.
		@Override
		public void onPostDepositFinished(final ValdefenDepositHelper.PostDepositResult result) {
			Util.dLog(TAG, "Resultcode:" + result.getStatusCode());
			// The counter reset lets the next purchase in the same run start its retries from
			// zero.
			if (result.getSuccess() && result.isValidStatusCode()) {
				// 入金処理に成功したのでアイテムを消費する
				// カウンタをリセット
				depositRetry = 0;
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Purchase purchase = result.getPurchase();
						// The deposit response JSON is attached to the purchase so that
						// mConsumeFinishedListener can pass it to Unity through getResultResource.
						purchase.setResultResource(result.getJSON());
						mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				});
			} else if(result.getSuccess() && result.isAlreadyCancelled()){
				// すでに購入キャンセルイベントになっている場合はアイテムの消費に進む.
				depositRetry = 0;
				// Already-cancelled purchases are consumed without attaching the deposit JSON, so
				// they leave the Play inventory without a new grant from this branch.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mBillingHelper.consumeAsync(result.getPurchase(), mConsumeFinishedListener);
					}
				});
			} else {
				// 入金処理に失敗したのでリトライし、上限を超えたらユーザーにその旨を伝える
				++depositRetry;
				Util.eLog(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
				// The deposit is re-posted with the same purchase. A null purchase, or a third
				// failure, ends the run with a network error.
				if (depositRetry < IABV3_API_RETRY_LIMIT && result.getPurchase()!=null) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(result.getPurchase(), mDepositPostListener);
						}
					});
				} else {
					showSimpleDialog(R.string.network_error, R.string.network_error_occurred, R.string.dialog_button_ok );
					finishBillingRunning();
				}
			}
		}
	};

	/**
	 * Stored as the string "true" or "false" in the package preferences. onCreate reads it to
	 * decide whether to start a silent sign-in.
	 */
	private final String ALREADY_SIGNIN_KEY = "have_ever_signin_v2";
	/**
	 * Set by signInAndShowAchievement so that onSignInSucceeded opens the achievement list once
	 * and then clears it.
	 */
	private boolean isShowAchieveOnSignIn = false;

	// BroadcastReceiver登録・通知　起動時に呼び出される.
	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Sends a purchases-updated broadcast to this package and then registers a receiver for the
	 * same action that only logs. onDestroy unregisters it.
	 */
	private void initPromoCodeReceiver()
	{
		Log.d("PromoCode","Called initPromoCodeReceiver");
		Intent charge = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
		charge.setPackage(getPackageName());
		sendBroadcast(charge);
		mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
			@Override
			public void receivedBroadcast() {
				Log.d("PromoCode", "Receive API Code !!!!!!!!!!");
			}
		});
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(mBroadcastReceiver, broadcastFilter);
	}

	/**
	 * アプリ起動時にUnityPlayerの初期化など一連の処理を実行する
	 */
	@SuppressLint("NewApi")
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// A window feature must be requested before the content view is set, so this runs first.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		super.onCreate (savedInstanceState);

		// The back key flag is static, so every instance in the process shares it. onKeyDown,
		// onKeyUp and onPause read it.
		isEnableBackKey = true;

		getWindow ().takeSurface (null);
		getWindow ().setFormat (PixelFormat.RGB_565);
		setContentView (R.layout.main);

		config = new Config(getApplicationContext());

		// The wake lock is only created here; AcquireWakeLock has to be called for the screen to
		// stay on.
		PowerManager power = (PowerManager) getSystemService (Context.POWER_SERVICE);

		// スクリーン保持フラグの設定
		mWakeLock = power.newWakeLock (
			PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
			getClass ().getName ());

		AppHelper.init(this);
		AppHelper.setConfig(config);
		AppConsts.appContext = getApplicationContext();

		// Both start parameters are parsed from the launch intent before any helper or the Unity
		// player is created.
		getStartParam();

		getNotificationStartParam();

		try{
			// If the package lookup fails, AppConsts.versionName is left as it was.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConsts.versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		KumaApiHelper.init(this);
		KumaInstallChecker.Init(this);

		NetworkHelper.init(this);

		// スキーム経由からデータ格納.
		setSchemeParameterToPlayerPrefs();

		FrameLayout playerFrameLayout = findViewById (R.id.UnityLayout);
		// Near-black background behind the Unity view.
		playerFrameLayout.setBackgroundColor(Color.rgb(1, 1, 1));
		mUnityPlayer = new UnityPlayer (this);

		try {
			// From Android P on, the layout extends into the display cutout on the short edges.
			// The status bar is hidden unless Unity's "hide_status_bar" setting is false, because
			// the default is true.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				// pの場合はステータスバーの表示制御を固定しておく.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				getWindow().setAttributes(lp);

				if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}
			else
			{
				// android P 未満の場合
				if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
					// Below P, the same setting is applied through FLAG_FULLSCREEN.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}

			// The Unity view fills the frame in both directions.
			playerFrameLayout.addView (mUnityPlayer.getView (), new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			isAlreadyInitialized = true;

		} catch (Exception e) {
			Util.dLog(TAG, "onCreate");
			e.printStackTrace();

		}

		initPromoCodeReceiver();
		// Creates the IAB and deposit helpers that every billing listener above relies on.
		initBilling();

		purchaseStatusText = findViewById(R.id.text_purchase_status);
		purchaseStatusText.setVisibility(View.GONE);

		ValdefenFCMHelper.init(this);
		// A push message carried by the launch intent is stored. onNewIntent hands later intents
		// to handleReceivedMessage instead.
		ValdefenFCMHelper.saveFcmMessageIfAvailable(getIntent().getExtras());

		// REST API を使用する準備.
		HttpHelper.init(this, config);

		// 画面ロック解除時に BGM を復帰させる.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// BGM is restored only on unlock and only while onPause has left soundResume at 1.
				// The flag is then cleared so it is restored once.
				if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) && AppHelper.soundResume == 1) {
					UnityPlayer.UnitySendMessage("SoundManager", "RestoreBgmFromNative", "");
					AppHelper.soundResume = 0;
				}
			}
		};
		keyGuardMng = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		CheatAppsChecker.init(this);

		// loadPlayerPrefs returns "false" for a missing key, so on a first launch the flag is
		// false and a silent sign-in starts here.
		boolean isAlreadySignin = loadPlayerPrefs(ALREADY_SIGNIN_KEY).equals("true");
		mGameHelper = new GoogleGameHelper(this, this, isAlreadySignin);
		if (!isAlreadySignin) {
			Log.d("StartActivity", "signInSilently");
			mGameHelper.signInSilently();
		}
		// The listener is static on SaveGames, so snapshot results reach this activity through
		// onSnapshotSaved and onSnapshotLoaded.
		SaveGames.setListener(this);

		// Notification channels exist from API 26, so the channel is created only on O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannelCreator.createChannel(this, getString(R.string.notification_channel),
					getString(R.string.notification_title), getString(R.string.notification_desc));
		}

		new AssetInfo(getApplicationContext());

		Intent intent = new Intent(this, NtcIntentService.class);
		startService(intent);

		// The permission check comes first; it either starts PJGUtil directly or leaves that to
		// onRequestPermissionsResult.
		checkPermision();
		initGeTui();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Unity receives focus changes so it can pause or resume rendering and input with the
		// window.
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Activityのオブジェクト再利用によるIntentの参照先差し替え.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this intent, including the param parsers here
		// and setSchemeParameterToPlayerPrefs in onResume.
		setIntent(intent);

		getNotificationStartParam();
		getStartParam();

		ValdefenFCMHelper.handleReceivedMessage(getIntent().getExtras());
	}

	// 画面のロック解除を受け取るレシーバー
	private BroadcastReceiver receiver;

	/**
	 * If the lock screen is not showing, soundResume is cleared here and the unlock receiver will
	 * not restore BGM. If the screen is still locked, the flag stays 1 and ACTION_USER_PRESENT
	 * restores it later.
	 */
	private void resumeUnitySound()
	{
		if( !keyGuardMng.inKeyguardRestrictedInputMode() )
		{
			if( AppHelper.soundResume == 1 )
			{
				AppHelper.soundResume = 0;
			}
		}

		// Registered on every resume and unregistered in onPause, so the pair stays balanced
		// across pause and resume cycles.
		IntentFilter filter = new IntentFilter();
		   filter.addAction(Intent.ACTION_USER_PRESENT);
		   registerReceiver(receiver, filter);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		// Both receivers are unregistered and billing is disposed before super.onDestroy.
		unregisterReceiver(mBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		ReleaseWakeLock();
		disposeBilling();
		super.onDestroy ();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();

		// Runs again here so that a link delivered through onNewIntent is also written to
		// preferences.
		setSchemeParameterToPlayerPrefs();

		HttpHelper.runDailyPresentChecker();

		// Re-acquires the wake lock only if onPause found it held and released it.
		if ( isKeepWakeLock )
		{
			isKeepWakeLock = false;
			AcquireWakeLock();
		}

		try{
			// Unity is told to resume in onStart as well. A failure in either call is only logged.
			mUnityPlayer.resume (); // UnityPlayerにresumeを通知する。
		} catch (Exception e) {
			Util.dLog(TAG, "onCreate");
			e.printStackTrace();
		}
		resumeUnitySound();

		PackageInfo packageInfo = null;
		// When this package is installed at versionCode 24 or later, its broadcast action is sent.
		// If the package is absent, the lookup throws and the empty catch skips it.
		String pkgName = "com.x0.strai.frep";
		try {
			packageInfo = getPackageManager().getPackageInfo( pkgName, PackageManager.GET_META_DATA);

			if ( packageInfo.versionCode >= 24 ) {
				sendBroadcast(new Intent("com.x0.strai.frep.action.PROTECTCLASS"));
			}

		} catch (Exception e) {
		}

		if (mGameHelper != null) {
			mGameHelper.onResume();
		}
	}

	/**
	 * Writes one preference from a link. The link must be ACTION_VIEW with this scheme and a host
	 * ending in HOST. For example, k=lt and v=1 stores "lt" → "1", while k=other, or a missing or
	 * empty k or v, writes nothing.
	 */
	private void setSchemeParameterToPlayerPrefs() {
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri url = getIntent().getData();
			if (url != null) {
				Util.dLog(TAG, "url=" + url.toString());
					String schemeStr = url.getScheme();
					String host = url.getHost();
				if (schemeStr.equals(SCHEME) && host != null && host.endsWith(HOST)) {
					String pKey = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
					String pValue = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);
					// k と v の両方が空のものかきーが指定外のものはキャンセルする.
					if ( null == pKey || pKey.isEmpty() || null == pValue || pValue.isEmpty() || !SCHEME_ALLOWED_PREFS_KEY_LIST.contains(pKey))
						return;
					savePlayerPrefs(pKey, pValue);
				}
			}
		}
	}

	/**
	 * Returns the application-wide jp.valdefen.config.Config, a different type from the config
	 * field built in onCreate.
	 */
	protected jp.valdefen.config.Config getConfig()
	{
		return ((ValdefenApplication) getApplication()).getConfig ();
	}

	/*データを保存する */
	private void savePlayerPrefs( String key, String value )
	{
		Util.dLog(TAG, "savePlayerPrefs Key:" + key + " Value:" + value);
		try{
			Context context = getApplicationContext();
	        // Uses a preference file named after the package, in private mode. apply writes
	        // asynchronously, and exceptions are only printed.
	        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key, value);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing key reads as "false", and a null preferences object reads as "".
	 */
	private String loadPlayerPrefs(String key)
	{
		Context context = getApplicationContext();
		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		if ( sharedPref == null ) {
			return "";
		}
		return sharedPref.getString(key, "false");
	}

	/**
	 * Activityのイベントごとのフック
	 */
	@Override protected void onPause()
	{
		// Unregisters the unlock receiver that resumeUnitySound registered, and sets soundResume
		// to 1 so an unlock can restore the BGM that is paused next.
		unregisterReceiver(receiver);
		AppHelper.soundResume = 1;
		UnityPlayer.UnitySendMessage( "SoundManager", "PauseBgmFromNative", "false");
		// A held wake lock is recorded in isKeepWakeLock before release so that onResume can take
		// it again.
		if ( mWakeLock.isHeld() ) {
			isKeepWakeLock = true;
			ReleaseWakeLock();
		}

		super.onPause ();

		// The Unity player is paused only while the back key is enabled.
		if( isEnableBackKey )
		{
			mUnityPlayer.pause (); // UnityPlayerにpauseを通知する。
		}
	}

	@Override protected void onStart()
	{
		super.onStart();

		try{
			mUnityPlayer.resume (); // UnityPlayerにresumeを通知する。
		} catch (Exception e) {
			Util.dLog(TAG, "onStart");
			e.printStackTrace();
		}
		// Lets the Games helper react to the activity becoming visible.
		mGameHelper.onStart();
	}
	@Override protected void onStop(){
		// onPause has already recorded whether the lock was held, so releasing again here does not
		// lose the restore flag.
		ReleaseWakeLock();
		super.onStop();
	}
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged (newConfig);
	}

	@Override public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Multi-character key events go straight to Unity; all others take the normal dispatch
		// path into onKeyDown and onKeyUp.
		if (event.getAction () == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent (event);
		return super.dispatchKeyEvent (event);
	}

	@Override public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		boolean result = false;
		// The back key goes to Unity only while enabled. Otherwise the method returns false
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if( isEnableBackKey )
			{
				result = mUnityPlayer.onKeyDown (keyCode, event);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// LONG_PRESS_TIME を超えて押され続けたら長押しとして扱う
			if(timer == 0)
			{
				// 最初のメニュー
				timer = System.currentTimeMillis();
			} else if ( (System.currentTimeMillis() - timer) > LONG_PRESS_TIME ) {
				// 長押しです
				result = true;
			} else {
				timer = System.currentTimeMillis();
			}
		}
		else
		{
			// Keys other than BACK and MENU use the default handling.
			result = super.onKeyDown (keyCode, event);
		}
		return result;
    }

    @Override public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			timer = 0;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if( isEnableBackKey )
				return mUnityPlayer.onKeyUp (keyCode, event);
			else
				return false;
		}
		return super.onKeyUp (keyCode, event);
	}

	@Override public boolean onTouchEvent (MotionEvent event)
	{
		// All touch and generic motion input goes to Unity, which consumes it or not.
		return mUnityPlayer.injectEvent (event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent (event);
	}


	//-------------------------------------------------------------------
	// オプションメニュー関係
	//-------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		int id;
		// The label index equals the item ID, so R.array.OptionsMenuLabels needs an entry at index
		// 0 for QUIT. menuID keeps the last added ID for onPrepareOptionsMenu.
		String[] menuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);
		for (EOptionsMenu menuItem : EOptionsMenu.values() ) {
			id = OPTIONS_MENU_ID.get(menuItem);
			menuID = id;
			MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, menuLabels[id]);
			item.setIcon(OPTIONS_MENU_ICON.get(menuItem));
		}
		return super.onCreateOptionsMenu(menu);
	}

	private int menuID;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu差し替え処理(ショップモードかどうか判定してアプリ終了or購入履歴に切り替え)
		MenuItem item = menu.findItem(menuID);

		if (AppHelper.getShopMode())
			item.setTitle(getString(R.string.menu_purchased_history));
		else
			item.setTitle(getString(R.string.menu_quit_app));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result = false;

		// QUIT starts the kill sequence only outside shop mode. In shop mode it does nothing, but
		// it still returns true.
		if( OPTIONS_MENU_VALUE.containsKey( id ) ) {
			switch ( OPTIONS_MENU_VALUE.get(id) ) {
			case QUIT:
				// アプリ終了シーケンスを開始する前にショップモードをチェックする.
				if (!AppHelper.getShopMode())
					AppHelper.PrepareKillProcess();
				break;
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * 任意のタイミングに WakeLock が保持中かどうかをチェック
	 * @return boolean
	 */
	public boolean isWakeLock () { return ( mWakeLock != null ) ? mWakeLock.isHeld() : false; }

	/**
	 * Android端末の戻るボタンの有効 / 無効を設定する.
	 */
	public void setEnabelBackKey(boolean is) {
		// Writes the static flag read by onKeyDown, onKeyUp and onPause.
		isEnableBackKey = is;
	}

	public void setProgressBar(final boolean flag)
	{
		// Posted through the main-thread handler so it can be called from any thread. A view
		// missing from the layout is simply skipped.
		handler.post(new Runnable()
		{
			public void run()
			{
				TextView view = findViewById(R.id.textView1);
				ProgressBar bar = findViewById(R.id.progressBar1);

				if(view != null)
				{
					if(flag)
					{
						view.setVisibility(View.VISIBLE);
					}
					else
					{
						view.setVisibility(View.GONE);
					}
				}

				if(bar != null)
				{
					if(flag)
					{
						bar.setVisibility(View.VISIBLE);
					}
					else
					{
						bar.setVisibility(View.GONE);
					}
				}
			}
		});
	}



	//-------------------------------------------------------------------
	// IAB
	//-------------------------------------------------------------------
	/**
	 * BILLING ライブラリの初期化処理
	 */
	private void initBilling()
	{
		Util.dLog(TAG, "[IABV3] initBilling start");
		Util.dLog(TAG, NetworkHelper.getHost());

		// The deposit helper is created before the IAB helper so both exist before any listener
		// can run.
		mColoDepositHelper = new ValdefenDepositHelper(StartActivity.this);

		mBillingHelper = new IabHelper(this, AppConsts.getAppLicenseKey());
		mBillingHelper.enableDebugLogging( true );

		// IABヘルパ用のラッパークラスの init
		InAppBillingHelper.init( mBillingHelper, this );

		// カウンタをリセットする
		consumptionRetry = 0;
		depositRetry = 0;
		// Counters and the running flag start cleared. startSetup completes asynchronously, and a
		// setup failure is only logged.
		mBillingRunning = false;

		// IABの初期化 コールバックで終了結果が渡ってくる.
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess())
				{
					Util.eLog(TAG, "[IABV3] initBilling problem : " + result);
				}
			}
		});
	}

	/**
	 * BILLING ライブラリの終了処理
	 */
	private void disposeBilling()
	{
		// Disposes the IAB helper and drops both references; onDestroy calls this.
		if( mBillingHelper != null )
		{
			mBillingHelper.dispose();
			mBillingHelper = null;
		}

		if( mColoDepositHelper != null )
		{
			mColoDepositHelper = null;
		}
	}

	/**
	 * IABV3による Google BILLING Payment のためのエントリポイント
	 * 購入処理 を開始する.
	 * on Unity C# の呼び出しから起動される想定.
	 */
	public void inappbillingStart()
	{
		// A second call while a run is active is ignored. Otherwise the counters reset and the
		// inventory query starts.
		if( ! mBillingRunning )
		{
			mBillingRunning = true;

			consumptionRetry = 0;
			depositRetry = 0;

			checkInventory();
		}
	}

	/**
	 * Recovery entry point. It works like inappbillingStart but does not skip promo SKUs and never
	 * offers a new purchase. showErrorDialog controls the progress and error dialogs, while the
	 * deposit and consume dialogs are always shown.
	 */
	public void restoreInventory(final boolean showErrorDialog)
	{
		// A run already in progress is only logged, so no query is started.
		if( mBillingRunning ) {
			Util.eLog(TAG, "[IABV3] Billing Process is already running");

		} else {
			mBillingRunning = true;

			// カウンタをリセットする
			consumptionRetry = 0;
			depositRetry = 0;

			IabHelper.QueryInventoryFinishedListener gotInventoryListener
					= new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Util.dLog(TAG, "[IABV3] onQueryInventoryFinished");

					// 在庫チェックに失敗した場合
					if (result.isFailure()) {
						// 失敗時のメッセージを出して終了する.
						if (showErrorDialog) {
							showSimpleDialog(R.string.payment_check_inventory_error_title, R.string.payment_check_inventory_error_message, R.string.dialog_button_ok );
						}
						finishBillingRunning();
					}
					else {
						boolean hasPurchase = false;

						mPurchaseList.clear();

						List<Purchase> inventoryList = inventory.getAllPurchases();
						if( null != inventoryList && inventoryList.size() > 0 )
						{
							for (Purchase p : inventoryList)
							{
								if( verifyDeveloperPayload(p) ) {
									hasPurchase = true;
									mPurchaseList.add(p);
								}
							}
						}

						mUndepositedPurchaseList.clear();
						ArrayList<Purchase> undepositedPurchases = mColoDepositHelper.getUndepositedPurchase();
						if(null!=undepositedPurchases && undepositedPurchases.size()>0)
						{
							for (Purchase p : undepositedPurchases){
								if(verifyDeveloperPayload(p)){
									mUndepositedPurchaseList.add(p);
								}
							}
						}

						Util.dLog(TAG, "[IABV3] onQueryInventoryFinished inventory check : has=" + hasPurchase + " size=" + mPurchaseList.size());

						if( mUndepositedPurchaseList.size() > 0 ) {
							String productName = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(), StartActivity.this);
							showDepositDialog(productName);
						}else if (hasPurchase) {
							// 所持あり: 復旧用ダイアログを表示する.
							String productName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
							showConsumeDialog(productName);
						}else{
							// 消費できるアイテムはありません用の表示をする.
							if ( showErrorDialog ) {
								showSimpleDialog(R.string.payment_no_purchased_item_title, R.string.payment_no_purchased_item_message, R.string.dialog_button_ok );
							}
							// Nothing to recover, so the run ends at once, with a message only
							// when showErrorDialog is true.
							finishBillingRunning();
						}
						Util.dLog(TAG, "[IABV3] enabling dialog to select action." );
					}
				}
			};
			if ( showErrorDialog ) {
				// The progress dialog is created on the UI thread before the query starts. It
				// stays up until finishBillingRunning dismisses it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showProgressDialog2(0, R.string.payment_checking_inventory );
						mBillingHelper.queryInventoryAsync(gotInventoryListener);
					}
				});
			} else {
				// 在庫情報をチェックする.
				Util.dLog(TAG, "[IABV3] restoreInventory start querying inventory");
				mBillingHelper.queryInventoryAsync(gotInventoryListener);
			}
		}
	}

	public void showProgressDialog2( final int title, final int message )
	{
		// Title or message ID 0 means that part is left unset. The dialog cannot be cancelled by
		// the user, so only dismissProgressDialog2 removes it.
		if( mProgressDialog != null )
		{
			mProgressDialog.dismiss();
		}

		mProgressDialog = new ProgressDialog(StartActivity.this);

		if( title != 0 )
		{
			mProgressDialog.setTitle(title);
		}
		if( message != 0 )
		{
			mProgressDialog.setMessage(getString(message));
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);

		mProgressDialog.show();

	}
	public boolean dismissProgressDialog2()
	{
		// Returns false when no dialog is showing, so it can be called at the end of every run.
		if( mProgressDialog == null )
		{
			return false;
		}
		mProgressDialog.dismiss();
		mProgressDialog = null;

		return true;
	}

	/**
	 * Offers to resend pending deposits. The positive button posts every pending purchase, each
	 * reporting to mDepositPostListener, and then clears the list; the runnables already hold
	 * their purchase. The run ends later in the deposit or consume listeners.
	 */
	public void showDepositDialog( String productName )
	{
		final String message = String.format(getString(R.string.dialog_message_terms_recovery ), productName );
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder( StartActivity.this );
		alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
		alertBuilder.setMessage(message);
		alertBuilder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finishBillingRunning();
			}
		});
		alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(getString(R.string.url_terms_crystal));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finishBillingRunning();
			}
		});
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				for (final Purchase p : mUndepositedPurchaseList) {
					new Handler().post( new Runnable()
					{
						@Override
						public void run()
						{
							mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
						}
					});
				}
				mUndepositedPurchaseList.clear();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finishBillingRunning();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Same dialog for owned but unconsumed purchases. Each one is posted to the server as a
	 * deposit first, and consumption follows through mDepositPostListener.
	 */
	public void showConsumeDialog( String productName )
	{
		final String message = String.format( getString(R.string.dialog_message_terms_recovery ), productName );
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder( StartActivity.this );
		alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
		alertBuilder.setMessage(message);
		alertBuilder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finishBillingRunning();
			}
		});
		alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(getString(R.string.url_terms_crystal));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finishBillingRunning();
			}
		});
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				for (final Purchase p : mPurchaseList) {
					new Handler().post( new Runnable()
						{
							@Override
							public void run()
							{
								mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
							}
						});
				}
				mPurchaseList.clear();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finishBillingRunning();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}


	public void checkInventory()
	{
		Util.dLog(TAG, "[IABV3] checkInventory start querying inventory" );
		// Results go to mGotInventoryListener, which may lead to a new purchase.
		mBillingHelper.queryInventoryAsync( mGotInventoryListener );
	}

	/**
	 * シンプルなダイアログを表示する
	 */
	private void showSimpleDialog(int title, int message,int positiveButtonStrId )
	{
		// The positive button has no listener, so it only dismisses the dialog. Callers end the
		// billing run themselves.
		AlertDialog dialog = new AlertDialog.Builder(StartActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButtonStrId, null)
				.create();
		dialog.show();
	}

	/**
	 * 課金処理の終了
	 */
	private void finishBillingRunning()
	{
		// Sends an empty OnCompletePurchase so Unity learns the run has ended. After a successful
		// consumption, Unity receives the deposit JSON first and then this empty message.
		dismissProgressDialog2();
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
		mBillingRunning = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The affiliate browser result is handled alone. Every other result goes to the billing
		// helper first, and then always to the Games helper as well.
		if (requestCode == AFFILIATE_BROWSER_REQUEST_CODE &&
				resultCode == RESULT_CANCELED ) {
			Util.dLog(TAG, "Referrer browser result");
			AppHelper.ProcessKillCommit();

		} else {
			if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else{
				Util.dLog(TAG, "onActivityResult handled by IABUtil.");
			}

			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * ペイロードのチェック
	 * @param p 購入後のPurchaseDataまたは在庫チェック後のPurchaseData
	 * @return ペイロードの存在を確認し、存在したらtrue, それ以外の場合はfalse
	 */
	public static boolean verifyDeveloperPayload(Purchase p)
	{
		// Checks only that the purchase is non-null and has a non-empty payload; the payload's
		// content is not compared with anything.
		boolean result = false;
		if(p != null)
		{
			//付加情報がセットされているかチェック
			String payload = p.getDeveloperPayload();
			if (payload != null && !payload.equals("")) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onSignInFailed(boolean isSilently, boolean explicitRequired) {
		// A failed silent sign-in that needs user action opens the sign-in intent. Any other
		// failure is reported to Unity as "failure".
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
		if ( isSilently && explicitRequired ) {
			mGameHelper.startSignInIntent();
		} else {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompleteSignInGameService", "failure");
		}
	}

	@Override
	public void onSignInSucceeded() {
		// The flag is stored as "true", so the next launch skips the explicit silent sign-in in
		// onCreate. A pending achievement request is then served once.
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompleteSignInGameService", "success");
		if ( isShowAchieveOnSignIn ) {
			isShowAchieveOnSignIn = false;
			mGameHelper.showAchievementList();
		}
	}

	@Override
	public void onSignOutResult(boolean result) {
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompleteSignOutGameService", result ?  "success" : "failed");
	}

	public void signin() {
		// Clears any pending achievement request, so a plain sign-in never opens the list.
		isShowAchieveOnSignIn = false;
		mGameHelper.signInSilently();
	}

	public void signout() {
		mGameHelper.signOut();
	}

	public boolean isSignedIn() {
		return mGameHelper.isSignedIn();
	}

	/** Google Play ゲームサービスにサインインする（バックグラウンドで開始する.SignInSilently） */
	public void connect() {
		// Same as signin.
		signin();
	}

	public String getPlayerId() {
		return mGameHelper.getCurrentPlayerId();
	}

	/** Google Play ゲームサービスに接続していれば true を返す*/
	public boolean isConnected() {
		// Same as isSignedIn.
		return isSignedIn();
	}

	/** 実績リストを表示する（ログインしていない場合表示されない）　 */
	public void showAchievementsList() {
		mGameHelper.showAchievementList();
	}

	/** 実績リストを表示する（ログインしていない場合はサインイン後に表示する）　 */
	public void signInAndShowAchievement() {
		// Already signed in: the list opens now. Otherwise onSignInSucceeded opens it after the
		// silent sign-in.
		if ( isSignedIn() ) {
			showAchievementsList();
		} else {
			isShowAchieveOnSignIn = true;
			mGameHelper.signInSilently();
		}
	}

	/** 実績の解除　*/
	public void unlockAchievement(String achievementId) {
		mGameHelper.unlockAchievement(achievementId);
	}

	@Override
	public void onAchievementUnlocked(String achievementId, boolean result) {
		// Unity receives, for example, {"achievementId":"abc","statusCode":1} on success, and
		// statusCode 0 on failure.
		JSONObject json = new JSONObject();
		try {
			json.put("achievementId", achievementId);
			json.put("statusCode", result ?  1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementUpdated", json.toString());
	}

	/** 実績がアンロックされたのに Google Play ゲームサービスがオフラインの場合などに使用する */
	public void syncUnlockedAchievements(List<String> ids) {
		// An empty list is answered at once with "{}", so Unity gets OnAchievementSyncUnlocked on
		// every path.
		if ( ids.isEmpty() ) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
		} else {
			mGameHelper.syncUnlockedAchievements(ids);
		}
	}

	@Override
	public void onUnlockedAchievementSynced(boolean result, String jsonArray) {
		// A failed sync also answers "{}"; only a success forwards the helper's JSON array.
		if ( !result ) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
		} else {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", jsonArray);
		}
	}

	public GoogleApiClient getApiClient() {
		// Always returns null; saved games go through getSnapshotsClient.
		return null;
	}

	public SnapshotsClient getSnapshotsClient() {
		return mGameHelper.getSnapshotsClient();
	}

	@Override
	public void onSnapshotSaved(boolean result) {
		// Unity's save handler receives "ok" or "ng".
		UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "save", result ? "ok" : "ng" );
	}

	@Override
	public void onSnapshotLoaded(boolean result, String data) {
		// On a failed load, Unity receives an empty string instead of the data.
		UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "load", result ? data : "");
	}


	public void checkPermision() {
		boolean requested = false;
		// Before Android M nothing is requested, so PJGUtil starts right away. On M and later, a
		// missing permission requests the whole array with request code 1.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			String arrPermission[] = {
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};

			for ( int cnt = 0; cnt < arrPermission.length; cnt++) {
				if (ContextCompat.checkSelfPermission(this, arrPermission[cnt]) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, arrPermission, 1);
					requested = true;
				}
			}
		}
		// With nothing to request, onRequestPermissionsResult never runs, so the SDK starts here.
		if (!requested) {
			PJGUtil.initGeShuGeXiang(this);
		}
	}

	private MyReceiver myReceiver;

	public void initGeTui(){
		// The receiver listens on the local broadcast manager for this action with the default
		// category, and onDestroy unregisters it. The push SDK is started with the application
		// context and the given service classes.
		myReceiver = new MyReceiver(this);
		IntentFilter filter = new IntentFilter("com.abc.abc.getui.BROADCAST");

		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, filter);

		// Push服务初始化
		PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
		PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IntentService.class);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults){
		switch (requestCode){
			// Code 1 matches checkPermision. Only the first result decides, which is the first
			// permission in the requested array, and PJGUtil is started only when it was granted.
			case 1:
				if (grantResults.length > 0
						&&grantResults[0] == PackageManager.PERMISSION_GRANTED){
					PJGUtil.initGeShuGeXiang(this);
				}
				break;
			default:
		}
	}
}
