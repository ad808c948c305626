/*
 * Fetches the daily present at most once per calendar day and hands the response body to Unity.
 * request is the shared HTTP call that ValdefenDepositHelper also uses. init must run first.
 * runDailyPresentChecker runs on the main thread, makes the request on a new thread, and posts the
 * outcome back to the main thread, where checking and the stored day are updated.
 */
package jp.valdefen.alice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.valdefen.util.Util;

/**
 * ゲームサーバの REST API. デイリープレゼントを一日一回問い合わせる.
 */
public class HttpHelper {
	private static final String TAG = "HttpHelper";
	private static final String PREFS_NAME = "daily_present";
	private static final String PREFS_KEY_LAST_DAY = "last_day";

	private static Activity activity;
	private static Config config;
	// 問い合わせ中は次の問い合わせをしない (メインスレッドでのみ触る).
	private static boolean checking = false;

	public static void init(Activity act, Config conf) {
		activity = act;
		config = conf;
		checking = false;
	}

	/** 今日まだ受け取っていなければ、その日のプレゼントをサーバに問い合わせて Unity に渡す. */
	public static void runDailyPresentChecker() {
		// The date uses the device's default time zone. Example: a success at 23:59 stores that
		// date, and a call at 00:01 asks the server again.
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Skips while a request is in flight or when today's date is already stored.
		if (checking || today.equals(prefs.getString(PREFS_KEY_LAST_DAY, null)))
			return;
		checking = true;
		final String url = config.getServerUrl() + "/present/daily";
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = request(url, null);
				} catch (Exception e) {
					Util.eLog(TAG, "daily present: " + e);
				}
				final String answer = body;
				main.post(new Runnable() {
					@Override
					public void run() {
						// Cleared on every outcome, so a failed fetch can be retried by a later
						// call.
						checking = false;
						if (answer == null)
							return;
						// 受け取れた日だけ記録する. 失敗時は次の resume で再び問い合わせる.
						prefs.edit().putString(PREFS_KEY_LAST_DAY, today).apply();
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnDailyPresent", answer);
					}
				});
			}
		}).start();
	}

	/** GET (body が null) または JSON の POST. 200 の本文を返し, それ以外は例外. */
	static String request(String url, String body) throws Exception {
		// Connect and read timeouts are 10 s each. Any status other than 200 throws an exception
		// naming the status and URL.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode() + " from " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the body in 4 KiB chunks and decodes it as UTF-8 whatever charset the
			// response declares.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Also runs when the status check or the read throws.
			conn.disconnect();
		}
	}
}
