/*
 * Registers a notification channel with default importance. NotificationChannel exists only from
 * API 26, so callers must check the version first. Calling this again with an existing id keeps
 * the channel and updates its name and description.
 */
package jp.valdefen.alice;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 通知チャンネルの登録 (Android O 以降).
 */
public class NotificationChannelCreator {
	@TargetApi(Build.VERSION_CODES.O)
	public static void createChannel(Context context, String id, String name, String description) {
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(description);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}
}
