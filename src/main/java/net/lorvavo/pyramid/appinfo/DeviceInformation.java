/*
 * Static helpers that read device state from the activity held in UnityPlayer.currentActivity and
 * return it as plain ints, int arrays or a float for the Unity side. Battery status is packed into
 * one int, and display sizes come back as {width, height} arrays. The safe area builds on
 * getRealSize to give {left, top, width, height}. Each public method catches its own exceptions,
 * prints the stack trace and returns a fallback (a fixed int, null or 60) instead of throwing.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public final class DeviceInformation
{
    public static int getBatteryStatus()
    {
        // Returned unchanged when any step below throws, for example when there is no current
        // activity or scale is 0.
        int chargeStateFlag = 0x364;

        try
        {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver only reads the last sticky ACTION_BATTERY_CHANGED broadcast;
            // nothing stays registered, so there is nothing to unregister.
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Percentage from the raw level, e.g. level 45 with scale 50 gives 90; the extra
            // defaults give 0 when the level is missing.
            int batteryPct = level * 100 / scale;

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // Packed below as (chargeState << 8) | batteryPct, e.g. charging at 75% gives 0x200 |
            // 75 = 0x24B.
            int chargeState = 0;
            // Maps the platform status to 1 for discharging or not charging, 2 for charging (also
            // raw values 10 and 11) and 3 for full; an unknown status, or the -1 default, leaves
            // 0.
            switch (status)
            {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                case 10:
                case 11:
                    chargeState = 0x02;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    chargeState = 0x01;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    chargeState = 0x03;
                    break;
            }

            // 上位バイトに充電状態、下位バイトに残量(%)
            chargeStateFlag = (chargeState << 8) | batteryPct;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return chargeStateFlag;
    }

    /**
     * Sums the total PSS, in kilobytes, of this process as reported by ActivityManager; with a
     * single pid the array holds one entry. Unlike the public methods, exceptions reach the
     * caller.
     */
    private static long getUsedMemorySize()
    {
        ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        int[] myMempid = new int[]{android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(myMempid);
        long memSize = 0;
        for (Debug.MemoryInfo memoryInfo : memoryInfos)
        {
            memSize += memoryInfo.getTotalPss();
        }

        return memSize;
    }

    public static int[] getDisplaySize()
    {
        int[] screenSize = null;

        try {
            Display display;
            Point point;
            display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
            point = new Point();
            // getSize reports the area available to the app, which can be smaller than the
            // physical panel; getRealSize below gives the full panel.
            display.getSize(point);
            screenSize = new int[]{point.x, point.y};
        } catch(Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    public static int[] getRealSize()
    {
        try {
            Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
            Point point = new Point(0, 0);

            // API 17 and above expose getRealSize directly; API 13 to 16 reach the hidden
            // getRawWidth and getRawHeight through reflection. Older versions, or a failure in
            // either branch, fall through to null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point);
                Log.e("TAG","display w:"+point.x);
                Log.e("TAG", "display h:" + point.y);
                return new int[]{point.x, point.y};
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    int width = (Integer) mGetRawW.invoke(display);
                    int height = (Integer) mGetRawH.invoke(display);
                    point.set(width, height);
                    return new int[]{width, height};
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int[] getSafeAreaPlugin()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return null;
        }

        try
        {
            int[] screen_size = getRealSize();
            // Starts from the full panel at origin (0,0); a null from getRealSize throws here and
            // the catch returns null.
            Rect safeArea = new Rect(0, 0, screen_size[0], screen_size[1]);
            View rootView = UnityPlayer.currentActivity.getWindow().getDecorView();

            // Insets exist only once the decor view is attached; otherwise getRootWindowInsets
            // returns null and the catch returns null.
            DisplayCutout cutout = rootView.getRootWindowInsets().getDisplayCutout();
            if(null == cutout)
            {
                return new int[] {
                        safeArea.left,
                        safeArea.top,
                        safeArea.width(),
                        safeArea.height()
                };
            }

            // Shrinks the rectangle by the cutout's safe insets, e.g. a 1080x2340 panel with a top
            // inset of 80 gives {0, 80, 1080, 2260}.
            return new int[] {
                    safeArea.left  + cutout.getSafeInsetLeft(),
                    safeArea.top + cutout.getSafeInsetTop(),
                    safeArea.width() - (cutout.getSafeInsetLeft() + cutout.getSafeInsetRight()),
                    safeArea.height() - (cutout.getSafeInsetTop() + cutout.getSafeInsetBottom())
            };
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static float getDisplayRefreshRate()
    {
        try
        {
            // Falls back to 60 Hz when the display cannot be read.
            Display display = ((WindowManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            return display.getRefreshRate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 60.0f;
        }
    }
}
