/*
 * Drives StartActivity through Robolectric. launch builds it fully with the given intent, idle
 * drains the main looper, count matches Unity messages by prefix, and prefs reads the preferences
 * named after the package. setUp clears the Unity messages, shop mode and PJGUtil.initialized, so
 * each test starts from the same static state, and tearDown resets shop mode again. Each test
 * drives lifecycle, intents, menus or results and reads back views, preferences, started services
 * or recorded Unity calls.
 */
package jp.valdefen.alice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.sypj.gexiang.PJGUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import jp.valdefen.libs.NtcIntentService;

/** Launch, lifecycle, deep links, menu, daily present, push and permissions of StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityAppTest {
	private ActivityController<StartActivity> controller;
	private StartActivity activity;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		AppHelper.setShopMode(false);
		PJGUtil.initialized = false;
	}

	@After
	public void tearDown() {
		AppHelper.setShopMode(false);
	}

	private StartActivity launch(Intent intent) {
		// setup takes the activity through create, start, resume and visible, so every test begins
		// with it fully shown.
		controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		return activity = controller.get();
	}

	private StartActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(String message) {
		int n = 0;
		// Iterates while holding the list's lock, so messages added from other threads cannot
		// disturb the count.
		synchronized (UnityPlayer.messages) {
			for (String m : UnityPlayer.messages)
				if (m.startsWith(message)) n++;
		}
		return n;
	}

	private SharedPreferences prefs() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	@Test
	public void launchShowsUnityRegistersChannelAndClearsNotifications() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		launch();
		ViewGroup unityLayout = activity.findViewById(R.id.UnityLayout);
		// The Unity view must be the first child of UnityLayout, and the purchase status text must
		// start hidden.
		assertSame(activity.mUnityPlayer.getView(), unityLayout.getChildAt(0));
		assertEquals(View.GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
		assertNotNull(nm.getNotificationChannel("ChannelId_1"));

		// The notification is posted after launch, so running the NtcIntentService start that the
		// launch requested must clear it.
		nm.notify(7, new Notification.Builder(app, "ChannelId_1").setSmallIcon(R.drawable.notify).build());
		Intent ntc = null;
		// If several matching services were started, the last one is kept.
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (NtcIntentService.class.getName().equals(i.getComponent().getClassName())) ntc = i;
		assertNotNull(ntc);
		Robolectric.buildService(NtcIntentService.class, ntc).create().startCommand(0, 1);
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	public void pauseStopsBgmAndUnlockRestoresItOnlyBehindKeyguard() {
		launch();
		// A pause must send exactly one PauseBgmFromNative(false) and pause the player.
		controller.pause();
		assertEquals(1, count("SoundManager.PauseBgmFromNative(false)"));
		assertTrue(activity.mUnityPlayer.calls.contains("pause"));

		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard in restricted input mode, the user-present broadcast after resume must
		// produce exactly one RestoreBgmFromNative.
		shadowOf(km).setInRestrictedInputMode(true);
		controller.resume();
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(1, count("SoundManager.RestoreBgmFromNative()"));

		// 画面ロックなしで復帰した場合は BGM 復帰の通知をしない.
		controller.pause();
		shadowOf(km).setInRestrictedInputMode(false);
		controller.resume();
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(1, count("SoundManager.RestoreBgmFromNative()"));
	}

	@Test
	public void deepLinkStoresAllowedKeyAndPushIntentKeepsMessage() throws Exception {
		// The link with k=lt and v=42 stores 42 under key lt, and mStartParam keeps the path with
		// its query, /top?k=lt&v=42.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("coloplalice://a.game.example/top?k=lt&v=42")));
		assertEquals("42", prefs().getString("lt", null));
		assertEquals("/top?k=lt&v=42", activity.mStartParam);

		// After the preferences are cleared, none of the three following links may store anything:
		// another key, an empty value, and a link with no host. A pause and resume follow each
		// link before the checks.
		prefs().edit().clear().commit();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("coloplalice://a.game.example/top?k=other&v=1")));
		controller.pause().resume();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("coloplalice://a.game.example/top?k=lt&v=")));
		controller.pause().resume();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("coloplalice:top?k=lt&v=5")));	// no host
		controller.pause().resume();
		assertNull(prefs().getString("lt", null));
		assertNull(prefs().getString("other", null));

		// An intent carrying google.message_id sets mNotificationStartParam, saves its string
		// extras as JSON under fcm_message and notifies Unity once.
		Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1").putExtra("startParam", "/gift");
		controller.newIntent(push);
		assertEquals("/gift", activity.mNotificationStartParam);
		assertEquals("/gift", new JSONObject(prefs().getString("fcm_message", "{}")).getString("startParam"));
		assertEquals(1, count("NativeReceiver.OnReceiveNotification("));
	}

	@Test
	public void menuQuitOpensAffiliatePageAndCancelledResultEndsApp() {
		launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// In shop mode the first item becomes purchase history, and clicking it must start no
		// activity for result.
		AppHelper.setShopMode(true);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_purchased_history), menu.getItem(0).getTitle().toString());
		ShadowActivity sa = shadowOf(activity);
		while (sa.getNextStartedActivityForResult() != null) ;	// サインイン画面などを読み飛ばす
		sa.clickMenuItem(0);
		assertNull(sa.getNextStartedActivityForResult());

		AppHelper.setShopMode(false);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_quit_app), menu.getItem(0).getTitle().toString());
		sa.clickMenuItem(0);
		// Outside shop mode the same item is quit, which opens the affiliate URL with
		// AFFILIATE_BROWSER_REQUEST_CODE and sets isBootBrowserForAffiliate.
		ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
		assertEquals(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, started.requestCode);
		assertEquals(Uri.parse(activity.getString(R.string.affiliate_url)), started.intent.getData());
		assertTrue(activity.isBootBrowserForAffiliate);

		// Coming back from that browser with RESULT_CANCELED finishes the activity and kills the
		// process.
		sa.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void wakeLockBackKeyAndProgressBar() {
		launch();
		// Acquire returns true only when it newly takes the lock, so a second acquire returns
		// false, and release then clears it.
		assertTrue(activity.AcquireWakeLock());
		assertTrue(activity.isWakeLock());
		assertFalse(activity.AcquireWakeLock());
		assertTrue(activity.ReleaseWakeLock());
		assertFalse(activity.isWakeLock());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed while it is enabled and not after setEnabelBackKey(false); across both
		// presses exactly one keyDown 4, the back key code, reaches the player.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		activity.setEnabelBackKey(false);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, activity.mUnityPlayer.calls.stream().filter(c -> c.equals("keyDown 4")).count());

		// The looper is idled before each check, so view changes queued to the main thread have
		// run.
		activity.setProgressBar(true);
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		activity.setProgressBar(false);
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void dailyPresentIsAskedOnceADay() throws Exception {
		// A local GameServer on port 18080 answers the request. The loop polls up to 100 times
		// with 50 ms sleeps, about 5 seconds in all, idling the looper so the answer reaches
		// Unity.
		GameServer.start(18080);
		launch();
		for (int i = 0; i < 100 && count("NativeReceiver.OnDailyPresent(") == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(1, count("NativeReceiver.OnDailyPresent({"));
		assertTrue(UnityPlayer.messages.toString().contains("present"));

		// A pause and resume on the same day must not ask again, so after waiting 500 ms the count
		// is still 1.
		controller.pause().resume();
		Thread.sleep(500);
		idle();
		assertEquals(1, count("NativeReceiver.OnDailyPresent("));
	}

	@Test
	public void pushClientIdReachesUnity() {
		Application app = RuntimeEnvironment.getApplication();
		launch();
		List<String> started = new ArrayList<>();
		Intent event = null;
		// Collects the services the launch started and keeps the push IntentService; its data
		// extra is the client id.
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			started.add(i.getComponent().getClassName());
			if (com.abc.abc.getui.IntentService.class.getName().equals(i.getComponent().getClassName())) event = i;
		}
		assertTrue(started.contains(com.abc.abc.getui.PushService.class.getName()));
		assertNotNull(event);
		// Running that service must send the same id to Unity at least once.
		Robolectric.buildService(com.abc.abc.getui.IntentService.class, event).create().startCommand(0, 1);
		idle();
		String cid = event.getStringExtra("data");
		// The data extra must not be empty, which ties the checked Unity message to a real id.
		assertFalse(cid.isEmpty());
		assertTrue(count("NativeReceiver.OnGetuiClientId(" + cid + ")") >= 1);
	}

	@Test
	public void permissionGrantInitsSdkAndDenyDoesNot() {
		launch();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Launch asks for both permissions together with request code 1.
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request.requestedPermissions);

		// One denial out of the two leaves the SDK uninitialized; only a result with both granted
		// initializes it.
		activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertFalse(PJGUtil.initialized);
		activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertTrue(PJGUtil.initialized);

		// 許可済みで起動: 要求なしで初期化
		PJGUtil.initialized = false;
		// With both permissions granted beforehand, a fresh launch initializes the SDK without any
		// permission result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		launch();
		assertTrue(PJGUtil.initialized);
	}
}
