/*
 * Exercises the activity's purchase, restore, deposit and consume paths through a Host that
 * launches it and runs text commands. Each command returns the lines it made visible: call
 * results, Unity messages, dialogs and toasts. Purchases are built as JSON with a fixed signature
 * string and registered as owned with BillingService when a consume should succeed. Retry counts
 * are read from the log entries under the activity's tag.
 */
package jp.valdefen.alice;

import static org.junit.Assert.assertEquals;

import com.android.vending.billing.BillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Purchase;
import jp.valdefen.start.Host;

/** Purchase and restore jobs of StartActivity; behind the signature check, deposit and consume. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String SKU = "jp.valdefen.alice.crystal_100";
	private static final String DONE = "unity: NativeReceiver.OnCompletePurchase()";
	private static final String NETWORK_ERROR = "dialog: 通信エラー | 通信エラーが発生しました。時間をおいて再度お試しください。 | positive=OK";
	private static final String RECOVERY = "dialog: 購入の復旧 | クリスタル100個 の購入が完了していません。復旧しますか？ | positive=復旧する, negative=閉じる, neutral=利用規約を確認";
	/**
	 * Response 0, so the listener treats each purchase reported with it as a success.
	 */
	private static final IabResult OK = new IabResult(0, "ok");
	private Host host;
	private StartActivity act;

	@Before
	public void setUp() {
		host = new Host();
		host.launch();
		act = host.activity();
	}

	@Test
	public void purchaseJob() {
		host.run("set jp.valdefen.alice.InAppBillingHelper productId " + SKU);
		host.run("set jp.valdefen.alice.InAppBillingHelper productName クリスタル100個");
		String terms = "dialog: 購入の確認 | クリスタル100個 を購入します。利用規約に同意の上、購入してください。"
				+ " | positive=同意して購入, negative=キャンセル, neutral=利用規約を確認";
		// While the terms dialog is open, a second start shows nothing new, so only one
		// confirmation is on screen at a time.
		assertEquals(Arrays.asList("=> null", terms), host.run("call activity inappbillingStart"));
		assertEquals(Arrays.asList("=> null"), host.run("call activity inappbillingStart"));
		// Declining the terms still tells Unity the purchase flow is complete, and a later start
		// shows the dialog again.
		assertEquals(Arrays.asList(DONE), host.run("press negative"));
		assertEquals(Arrays.asList("=> null", terms), host.run("call activity inappbillingStart"));
		// 規約に同意: ペイロードを受け取って購入を開くが, Play の代役は購入させない.
		assertEquals(Arrays.asList(DONE, "dialog: 通信エラー | 購入に失敗しました。 | positive=OK"), host.run("press positive"));
	}

	@Test
	public void restoreJob() {
		// A visible restore (true) shows a progress dialog and then the nothing-to-restore
		// message, while a restore with false only reports completion.
		assertEquals(Arrays.asList("=> null", DONE, "dialog:  | 購入情報を確認しています… | ",
				"dialog: 購入の復旧 | 復旧できる購入はありません。 | positive=OK"), host.run("call activity restoreInventory true"));
		assertEquals(Arrays.asList("=> null", DONE), host.run("call activity restoreInventory false"));
	}

	@Test
	public void depositedPurchaseIsConsumedAndItsDepositReachesUnity() throws Exception {
		// The purchase is registered as owned before it is reported, so the consume succeeds.
		// Unity then gets the deposit answer with status 200 and order_id o-tok-1, taken from the
		// token.
		Purchase p = purchase(payload(), "tok-1", 0);
		BillingService.addOwnedPurchase(p.getOriginalJson(), p.getSignature());
		act.mPurchaseFinishedListener.onIabPurchaseFinished(OK, p);
		assertEquals(Arrays.asList(
				"unity: NativeReceiver.OnCompletePurchase({\"status\":200,\"item_id\":\"" + SKU + "\",\"order_id\":\"o-tok-1\"})",
				DONE, "dialog: 購入完了 | クリスタル100個 を購入しました。 | positive=OK", "toast: クリスタル100個 を購入しました。"), settle());
		// キャンセル済みの購入は入金せずに消費する.
		p = purchase("not-issued", "tok-2", 1);
		BillingService.addOwnedPurchase(p.getOriginalJson(), p.getSignature());
		act.mPurchaseFinishedListener.onIabPurchaseFinished(OK, p);
		// Only the first visible line is checked; an empty undeposited list afterwards shows the
		// canceled purchase was not kept for later.
		assertEquals(DONE, settle().get(0));
		assertEquals(0, new ValdefenDepositHelper(act).getUndepositedPurchase().size());
	}

	@Test
	public void ownedPurchaseDepositedBeforeIsRestoredAndConsumed() throws Exception {
		Purchase p = purchase(payload(), "tok-5", 0);
		// The deposit is made first, so accepting the recovery dialog for the owned purchase must
		// consume it and forward the stored deposit answer.
		new ValdefenDepositHelper(act).postDepositAsync(p, r -> {});
		settle();
		BillingService.addOwnedPurchase(p.getOriginalJson(), p.getSignature());
		act.mPurchaseList.add(p);
		act.showConsumeDialog("クリスタル100個");
		assertEquals(RECOVERY, settle().get(0));
		assertEquals(Arrays.asList(
				"unity: NativeReceiver.OnCompletePurchase({\"status\":200,\"item_id\":\"" + SKU + "\",\"order_id\":\"o-tok-5\"})",
				DONE, "dialog: 購入完了 | クリスタル100個 を購入しました。 | positive=OK", "toast: クリスタル100個 を購入しました。"), host.run("press positive"));
	}

	@Test
	public void undepositedPurchaseIsOfferedFirstAndItsDepositTriedThrice() throws Exception {
		ValdefenDepositHelper deposits = new ValdefenDepositHelper(act);
		// A stored undeposited purchase is offered before any new purchase and again on restore,
		// as the third output line.
		deposits.addUndepositedPurchase(purchase("not-issued", "tok-3", 0));
		assertEquals(Arrays.asList("=> null", RECOVERY), host.run("call activity inappbillingStart"));
		assertEquals(Arrays.asList(DONE), host.run("press negative"));
		assertEquals(RECOVERY, host.run("call activity restoreInventory true").get(2));
		// Accepting recovery while the deposit keeps failing gives a network error after exactly
		// three logged attempts, and the purchase stays stored.
		assertEquals(Arrays.asList(DONE, NETWORK_ERROR), host.run("press positive"));
		assertEquals(3, logs("Post deposit failed"));
		assertEquals(1, deposits.getUndepositedPurchase().size());
	}

	@Test
	public void consumeStopsAtResponse8AndAfterThreeFailures() throws Exception {
		// Play の代役が持っていない購入: 応答 8 は再試行しない.
		act.mPurchaseFinishedListener.onIabPurchaseFinished(OK, purchase(payload(), "tok-4", 0));
		assertEquals(Arrays.asList(DONE, "dialog: 通信エラー | 購入の処理が遅れています。しばらくしてから再度お試しください。 | positive=OK"), settle());
		// A single log entry shows that response 8 ends consumption after one try.
		assertEquals(1, logs("Consumption failed"));
		// トークンのない購入は消費できない: 三回で諦める.
		act.mPurchaseFinishedListener.onIabPurchaseFinished(OK, purchase(payload(), null, 0));
		// Putting a null token removes the key from the JSON, so the token is empty. Three more
		// failures raise the count from 1 to 4.
		assertEquals(Arrays.asList(DONE, NETWORK_ERROR), settle());
		assertEquals(4, logs("Consumption failed"));
	}

	/** Runs the main looper and the background work until they settle; returns what became visible. */
	private List<String> settle() {
		List<String> out = host.run("call activity isWakeLock");
		// Drops the first line, which is the call's own result, and keeps only what settling made
		// visible.
		return out.subList(1, out.size());
	}

	private String payload() {
		final String[] got = new String[1];
		// The payload arrives through a callback, so it is stored in the array and read only after
		// settle.
		new ValdefenDepositHelper(act).prepareDepositAsync(SKU, r -> got[0] = r.getPayload());
		settle();
		return got[0];
	}

	private static Purchase purchase(String payload, String token, int state) throws Exception {
		// orderId is built from the token, so tok-1 gives o-tok-1, the order_id expected in the
		// Unity message.
		JSONObject o = new JSONObject().put("orderId", "o-" + token).put("productId", SKU)
				.put("purchaseState", state).put("developerPayload", payload).put("purchaseToken", token);
		return new Purchase("inapp", o.toString(), "c2ln");
	}

	private static int logs(String text) {
		int n = 0;
		// Each retry logged once under this tag adds one to the count.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("aliceStartActivity")) if (i.msg.contains(text)) n++;
		return n;
	}
}
