/*
 * Stores push message data where Unity can read it; init must run first, because saving uses the
 * stored activity's application context. Both public entry points go through saveMessage, which
 * ignores bundles without google.message_id. saveMessage copies only the String extras into a JSON
 * object and writes it under fcm_message in the preferences named after the package, replacing any
 * earlier message. handleReceivedMessage also sends the same JSON to Unity's NativeReceiver.
 */
package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdefen.util.Util;

/**
 * FCM のプッシュメッセージを Unity に渡す. メッセージのデータ (文字列の extras) を JSON にして、
 * Unity が読むパッケージ名のプリファレンスにキー fcm_message で保存する.
 */
public class ValdefenFCMHelper {
	private static final String TAG = "ValdefenFCMHelper";
	public static final String PREFS_KEY_MESSAGE = "fcm_message";
	private static Activity activity;

	public static void init(Activity act) {
		activity = act;
	}

	/** 起動インテントがプッシュメッセージなら保存する. */
	public static void saveFcmMessageIfAvailable(Bundle extras) {
		saveMessage(extras);
	}

	/** 新しいインテントで届いたメッセージを保存し、Unity に知らせる. */
	public static void handleReceivedMessage(Bundle extras) {
		String data = saveMessage(extras);
		if (data != null)
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceiveNotification", data);
	}

	// プッシュメッセージ (google.message_id あり) でなければ何もせず null.
	private static String saveMessage(Bundle extras) {
		if (extras == null || !extras.containsKey("google.message_id"))
			return null;
		JSONObject json = new JSONObject();
		try {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Extras that are not strings are dropped; if a JSONException stops the copy,
				// whatever was added before it is still saved.
				if (value instanceof String)
					json.put(key, value);
			}
		} catch (JSONException e) {
			Util.eLog(TAG, "saveMessage: " + e);
		}
		String data = json.toString();
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// apply writes to disk in the background, but a read in the same process sees the new
		// value at once.
		prefs.edit().putString(PREFS_KEY_MESSAGE, data).apply();
		return data;
	}
}
