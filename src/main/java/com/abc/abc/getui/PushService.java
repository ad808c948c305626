/*
 * Does no work of its own: START_STICKY asks the system to recreate it after a kill, and onBind
 * returns null, so it cannot be bound.
 */
package com.abc.abc.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * プッシュ SDK が動くサービス. SDK の PushManager.initialize が起動する.
 */
public class PushService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
