/*
 * Shows a local notification when an alarm broadcast arrives, but only while no activity of the
 * app is counted as active. setup() registers activity lifecycle callbacks once on the Unity
 * application, and those callbacks keep a shared static counter that isForeground() reads.
 * onReceive takes the id, title and body extras from the intent and builds a notification whose
 * tap opens a custom-scheme view intent. It posts the notification under that id, so a repeated id
 * replaces the earlier notification.
 */
package jp.valdefen.unity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.alice.R;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

  // チャンネルID 定数
  public static final String NOTIFICATION_CHANNEL = "ChannelId_1";
  /** Extra用のキーID **/
  public static final String EXTRA_ID = "id";
  /** Extra用のキーTITLE **/
  public static final String EXTRA_TITLE = "title";
  /** Extra用のキーBODY **/
  public static final String EXTRA_BODY = "body";

  // アクティビティの状態フラグ
  private static int activeCount_g = 0;
  /**
   * The counter is only changed by LifecycleCallbacks, so before setup() it stays 0 and every
   * alarm posts a notification.
   */
  static boolean isForeground() { return (1 <= activeCount_g); }
  // アクティビティの状態コールバック
  final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public LifecycleCallbacks()
    {
      // Registration runs from the current Unity activity, which is already visible, so the count
      // starts at 1 instead of 0.
      activeCount_g = 1;
    }

    @Override
    public void onActivityCreated(Activity _activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity _activity) {
      ++activeCount_g;
    }

    @Override
    public void onActivityResumed(Activity activity) {
      ++activeCount_g;
    }

    @Override
    public void onActivityPaused(Activity _activity) {
      // The floor at 0 stops the count going negative: from the initial 1, a pause gives 0 and the
      // following stop stays at 0. A later start and resume raise it to 2, and the next pause and
      // stop bring it back to 0.
      activeCount_g = Math.max(activeCount_g - 1, 0);
    }

    @Override
    public void onActivityStopped(Activity _activity) {
      activeCount_g = Math.max(activeCount_g - 1, 0);
    }
    @Override
    public void onActivitySaveInstanceState(Activity _activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}
  }
  public void setupLifecycleCallbacks()
  {
    try
    {
      Activity activity = UnityPlayer.currentActivity;
      // The application context is cast to Application because only Application offers
      // registerActivityLifecycleCallbacks; a failure here is only printed.
      Context context = activity.getApplicationContext();
      ((Application)context).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  private static boolean isSetup_g = false;
  public static void setup()
  {
    if(!isSetup_g)
    {
      LocalNotificationAlarmReceiver inst = new LocalNotificationAlarmReceiver();
      inst.setupLifecycleCallbacks();

      // This flag is set even when registration threw inside setupLifecycleCallbacks, so a later
      // call does not try again.
      isSetup_g = true;
    }
  }
    /**
     * Alarmを使って、通知スタートした場合に呼ばれるAlarm実行用のRecciver
     */
  @Override
  public void onReceive(Context context , Intent intent) {
    // 通知発行用Builderオブジェクトの作成.
    // 通知に表示する内容は得られたIntentから受け取っている
    try{
      Log.i("Unity","START onReceive()");
      //check wheter application is foreground or background.
      if( !isForeground() )
      {
        // ID
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // 通知テキスト.
        String title = intent.getStringExtra(EXTRA_TITLE);
        // 本文テキスト.
        String body = intent.getStringExtra(EXTRA_BODY);
        int icon = R.drawable.ic_notification0;

        //setContentIntent
        Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("coloplalice://alice.valdefen.jp"));
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification reuses the same
        // PendingIntent, which is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(icon)
            .setContentIntent(contentIntent)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .setChannelId(NOTIFICATION_CHANNEL);

        // API LEVEL 21未満
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
          //LargeIcon
          Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large);
          int maxWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
          int maxHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
          // The icon is scaled only when a side exceeds the platform size, and it is scaled to
          // exactly that size. For example, with a 128x128 limit, a 256x256 bitmap becomes
          // 128x128.
          if (largeIconBitmap.getWidth() > maxWidth || largeIconBitmap.getHeight() > maxHeight ) {
            largeIconBitmap = Bitmap.createScaledBitmap(largeIconBitmap,
                maxWidth,
                maxHeight,
                true);
          }

          // The large icon and ticker text are set only on API levels below 21.
          nb
              .setLargeIcon(largeIconBitmap)
              .setTicker(title);
        }
        //NotificationManager
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知発行
        nm.notify(id, nb.build());

        Log.i("Unity","SuccessReceive");
      }
      else
      {
        Log.i("Unity","Application is foreground!!");
      }
    }
    catch(Exception e)
    {
      // Any exception is only printed, so the receiver returns normally and no notification is
      // shown.
      e.printStackTrace();
    }
  }
}
