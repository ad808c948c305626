/*
 * Environment checks that Unity can call to judge whether the device looks rooted, runs as an
 * emulator, has USB debugging enabled or allows mock locations. Each method reads the current
 * activity from UnityPlayer and returns a boolean. Errors push isJailbroken towards true, but the
 * other checks catch their exceptions and return their default of false.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

// クラッキング回避
public final class Crackify
{
    // Jailbreakチェック
    public static boolean isJailbroken()
    {
        PackageManager pkgMng = null;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            pkgMng = activity.getPackageManager();
        }
        catch ( Exception ex )
        {
            // Without an activity or package manager, the device is reported as rooted.
            return( true );
        }

        // su管理アプリがインストールされているか
        String[] targetPkgNames = new String[]{
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "eu.chainfire.newsupersu",
            "eu.chainfire.supersu.pro"
        };

        // pkgCnt counts packages that are absent. Any error other than NameNotFoundException is
        // not counted, which makes the final result true.
        int pkgCnt = 0;
        for ( int i = 0 ; i < targetPkgNames.length ; i++ )
        {
            try
            {
                pkgMng.getApplicationInfo( targetPkgNames[ i ] , 0 );
            }
            catch ( PackageManager.NameNotFoundException notFoundEx )
            {
                // ヒットしないパッケージ名がある
                pkgCnt++;
            }
            catch ( Exception ee )
            {
            }
        }

        // Runtimeからsuコマンド実行
        Process process = null;
        // Only an IOException from exec, such as a missing su binary, clears this flag. A started
        // process is destroyed at once, so success only means su could be launched.
        boolean isSuSucceed = true;
        try
        {
            process = Runtime.getRuntime().exec( "su" );
            process.destroy();
        }
        catch ( IOException ex )
        {
            isSuSucceed = false;
        }
        catch ( Exception ee )
        {
        }

        // 全てのsuパッケージが無く、かつsu実行できなかったときは非root端末
        if ( ( targetPkgNames.length == pkgCnt ) && ( false == isSuSucceed ) )
        {
            return( false );
        }
        else
        {
            return( true );
        }
    }
    
    
    // エミュレータ稼動か
    public static boolean isEmulator()
    {
        try
        {
            final Activity activity = UnityPlayer.currentActivity;

            // ANDROID_ID
            String androId = Settings.Secure.getString( activity.getContentResolver() , Settings.Secure.ANDROID_ID );
            // A missing ANDROID_ID counts as an emulator.
            if ( null == androId )
            {
                return( true );
            }
            
            // プロダクト
            if ( ( Build.PRODUCT.startsWith( "google_sdk" ) ) || ( Build.PRODUCT.startsWith( "sdk" ) ))
            {
                return( true );
            }
            
            // デバイスID
            TelephonyManager tpManager = (TelephonyManager)activity.getSystemService( Context.TELEPHONY_SERVICE );
            String deviceId = tpManager.getDeviceId();
            if (( deviceId.equals( "00000000000000" )))
            {
                return( true );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return( false );
    }

    // デバッガーが接続中か
    public static boolean isDebuggerConnected()
    {
        boolean ret = false;
        try
        {
            final Activity activity = UnityPlayer.currentActivity;
            // デバッグ監視
            if ( 0 != Settings.Global.getInt( activity.getContentResolver() , Settings.Global.ADB_ENABLED , 0 ) )
            {
                ret = true;
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return( ret );
    }

    // 擬似ロケーションが許可されているか
    public static boolean isMockLocationAllowed()
    {
        boolean ret = false;
        try
        {
            final Activity activity = UnityPlayer.currentActivity;

            // From Android M the app-op mode decides. Earlier versions read the secure setting:
            // any value other than "0" gives true, and a missing setting throws and leaves the
            // result false.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                AppOpsManager opsManager = (AppOpsManager) activity.getSystemService( Context.APP_OPS_SERVICE);
                ret = opsManager.checkOp(
                    AppOpsManager.OPSTR_MOCK_LOCATION ,
                    android.os.Process.myUid(),
                    activity.getPackageName()
                ) == AppOpsManager.MODE_ALLOWED;
            }
            else
            {
                boolean isMockLoc = Settings.Secure.getString( activity.getContentResolver() , Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
                ret = (! isMockLoc );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return( ret );
    }

}
