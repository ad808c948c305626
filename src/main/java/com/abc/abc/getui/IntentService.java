/*
 * Copies the type and data strings of each start intent into a local broadcast with action
 * BROADCAST and the default category, then stops this start. A null intent sends nothing but still
 * stops.
 */
package com.abc.abc.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * プッシュ SDK のイベント (この端末のクライアント ID、メッセージ) を受け、
 * ローカルブロードキャスト BROADCAST で MyReceiver に渡す.
 * イベントは extras の "type" (TYPE_CLIENT_ID / TYPE_MESSAGE) と "data".
 */
public class IntentService extends Service {
	public static final String BROADCAST = "com.abc.abc.getui.BROADCAST";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_DATA = "data";
	public static final String TYPE_CLIENT_ID = "cid";
	public static final String TYPE_MESSAGE = "payload";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Intent event = new Intent(BROADCAST);
			event.addCategory(Intent.CATEGORY_DEFAULT);
			event.putExtra(EXTRA_TYPE, intent.getStringExtra(EXTRA_TYPE));
			event.putExtra(EXTRA_DATA, intent.getStringExtra(EXTRA_DATA));
			LocalBroadcastManager.getInstance(this).sendBroadcast(event);
		}
		// Stops only if startId is the latest start, so a newer pending start keeps the service.
		// START_NOT_STICKY means the system does not recreate it after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
