/*
 * Schedules a one-shot alarm that later posts a system notification, and tracks whether the app is
 * in the foreground so that the notification is skipped while the user is in the app. notify
 * stores message, ticker and category as extras on a broadcast to Receiver and hands it to
 * AlarmManager. When the alarm fires, Receiver checks isForeground and, if the app is in the
 * background, builds and posts the notification. Foreground state lives in the static counter
 * activeCount_g, updated by LifecycleCallbacks, which setup registers on the Application; until
 * setup runs the counter stays 0, so every alarm is treated as arriving in the background.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class LocalNotification {

    final static String paramKeyCategory_g = "category";
    final static String paramKeyMessage_g  = "msg";
    final static String paramKeyTicker_g   = "ticker";

    /**
     * Count of activity start and resume events minus pause and stop events, clamped at 0; any
     * value of 1 or more counts as foreground.
     */
    private static int activeCount_g = 0;

    static boolean isForeground()
    {
        boolean isForeground = true;

        if(activeCount_g < 1)
        {
            Log.i("Unity", "isForeground: false");
            isForeground = false;
        }
        else
        {
            Log.i("Unity", "isForeground: true");
        }

        return isForeground;
    }

    final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Seeds the counter with 1 because registration happens while an activity is already
         * running and its earlier start and resume were not seen. Trace: setup gives 1, pause 0,
         * stop stays 0 by the clamp, start 1, resume 2.
         */
        public LifecycleCallbacks() { activeCount_g = 1; }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            ++activeCount_g;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ++activeCount_g;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The clamp keeps the counter from going negative when both pause and stop follow the
            // seeded value.
            activeCount_g = Math.max(activeCount_g - 1, 0);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activeCount_g = Math.max(activeCount_g - 1, 0);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }


    /**
     * Each call registers another LifecycleCallbacks, and every registered instance updates the
     * same static counter.
     */
    public LocalNotification()
    {
        try {
            Activity activity = UnityPlayer.currentActivity;
            // The application context is cast to Application to reach
            // registerActivityLifecycleCallbacks; a failure is only logged.
            Context context = activity.getApplicationContext();

            ((Application)context).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setup()
    {
        new LocalNotification();
    }

    /**
     * date is wall-clock time in milliseconds; RTC_WAKEUP wakes the device if it is asleep when
     * the alarm is due.
     */
    public static void notify(String msg, long date, int category, String ticker)
    {
        try
        {
            Log.i("Unity", "START notify()");

            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();

            Intent intent = new Intent(context, Receiver.class);
            intent.putExtra(paramKeyMessage_g, msg);
            intent.putExtra(paramKeyTicker_g, ticker);
            intent.putExtra(paramKeyCategory_g, category);

            // Request code -1 and the same target class make every call match the same
            // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, and set with a matching
            // PendingIntent replaces the earlier alarm, so only the latest scheduled notification
            // is kept.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, date, pIntent);

            Log.i("Unity", "END notify()");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancel()
    {
        try
        {
            NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted, whatever its tag or id; scheduled
            // alarms are left in place.
            notificationManager.cancelAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancelAll()
    {
        cancel();

        try
        {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();

            Intent intent = new Intent(context, Receiver.class);
            // FLAG_NO_CREATE returns the PendingIntent made by notify, or null if none exists;
            // with null the calls below throw and the catch logs it.
            PendingIntent sender = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_NO_CREATE);
            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            // Cancelling the PendingIntent as well means the next getBroadcast creates a new one.
            sender.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            try
            {
                Log.i("Unity","START onReceive()");

                // While in the foreground the alarm is consumed without showing anything.
                if(isForeground())
                {
                    Log.i("Unity","Application is foreground!!");
                }
                else
                {
                    String msg = receivedIntent.getStringExtra(paramKeyMessage_g);
                    String ticker = receivedIntent.getStringExtra(paramKeyTicker_g);

                    // Both extras are set by notify; a broadcast without them is logged and
                    // ignored.
                    if(null != msg && null != ticker)
                    {
                        int category = receivedIntent.getIntExtra(paramKeyCategory_g, 0);

                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), ai.icon);
                        // Looks up a drawable named notify in this package; getIdentifier returns
                        // 0 when it does not exist.
                        int smallIcon = context.getResources().getIdentifier("notify", "drawable", context.getPackageName());
                        int nFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                        Intent intent = null;
                        // Tapping the notification opens the first Unity activity class found by
                        // getActivityClass, through request code 1.
                        Class<?> cc = getActivityClass(context);
                        if (cc != null)
                        {
                            intent = new Intent(context, cc);
                        }
                        PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, nFlags);
                        String title = (String) pm.getApplicationLabel(ai);
                        Notification notification = new Notification.Builder(context)
                                .setContentIntent(pIntent)
                                .setContentTitle(title)
                                .setContentText(msg)
                                .setSmallIcon(smallIcon)
                                .setLargeIcon(largeIconBmp)
                                .setTicker(ticker)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .build();
                        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Package name as tag and category as id, so a later notification with the
                        // same category replaces the earlier one and different categories stack.
                        manager.notify(context.getPackageName(), category, notification);

                        Log.i("Unity", "END onReceive()");
                    }
                    else
                    {
                        Log.i("Unity","ERROR param not found");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a class by name through the context's class loader, returning null instead of
     * throwing when it is not found.
     */
    private static Class<?> getClass(Context context, String className)
    {
        Class<?> clazz = null;
        try
        {
            ClassLoader cLoader = context.getClassLoader();

            clazz = cLoader.loadClass(className);
            Log.i("Unity", "class found : " + className);
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            Log.i("Unity", "class not found : " + className);
            clazz = null;
        }
        return clazz;
    }

    /**
     * Tries the three Unity activity class names in a fixed order and returns the first that
     * loads, or null if none do.
     */
    private static Class<?> getActivityClass(Context context)
    {
        Class<?> clazz = getClass(context, "com.unity3d.player.UnityPlayerNativeActivity");
        if (clazz != null)
        {
            return clazz;
        }
        clazz = getClass(context, "com.unity3d.player.UnityPlayerActivity");
        if (clazz != null)
        {
            return clazz;
        }
        clazz = getClass(context, "com.unity3d.player.UnityPlayerProxyActivity");
        if (clazz != null)
        {
            return clazz;
        }

        return null;
    }
}
