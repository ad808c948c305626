/*
 * Started service that, on each start, cancels every notification this app has posted, then stops
 * itself for that start ID without asking to be restarted; binding is refused by returning null.
 */
package jp.valdefen.libs;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * アプリ起動時に、表示済みの通知をすべて消す.
 */
public class NtcIntentService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
