/*
 * Downloads an APK from a URL into the public Downloads folder, named after the app's package, and
 * then hands it to the system package installer. run() first requires that the manifest requests
 * INTERNET and ACCESS_NETWORK_STATE and that external storage is mounted. It then starts an
 * asynchronous download from the UI thread. Progress, success and failure go to the Unity object
 * AppCoreInfoAutoAppInstaller through the methods resv, ok and ng. installApk runs before ok is
 * sent.
 */
package net.lorvavo.pyramid.appinfo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

//---------------------------------------------------------------------------
// APKを自動ダウンロード後インストール
//---------------------------------------------------------------------------
public final class AutoAppInstaller
{
    public AutoAppInstaller()
    {
    }

    // インストール実行
    public static void installApk( final String apkPath )
    {
        try
        {
            Log.d( "DBG" , "インストール開始" );

            Activity activity = UnityPlayer.currentActivity;

            Intent installIntent = new Intent( Intent.ACTION_VIEW );
            // From Android 7 a file URI may not leave the app, so the installer reads the APK through the FileProvider.
            Uri apkUri = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                    ? FileProvider.getUriForFile( activity , activity.getPackageName() + ".fileprovider" , new File( apkPath ) )
                    : Uri.fromFile( new File( apkPath ) );
            installIntent.setDataAndType( apkUri , "application/vnd.android.package-archive" );
            // NEW_TASK lets the installer start as its own task. The read grant lets the installer
            // open the FileProvider content URI. The URI authority is packageName plus
            // ".fileprovider", so a provider with that authority must cover the download path.
            installIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION );

            activity.startActivity( installIntent );
        }
        catch ( Exception ex )
        {
            // Failures, such as a path the FileProvider does not cover, are only printed; Unity is
            // not told.
            ex.printStackTrace();
        }
    }

    // ネットワークが使用可か
    private static boolean haveInternetPermissions()
    {
        // Checks what the manifest requests, not whether a network is reachable. Each requested
        // permission is removed from this set, and true needs the set emptied. Example: a manifest
        // with only INTERNET leaves one entry, so the method returns false.
        Set<String> requiredPerms = new HashSet<String>();
        requiredPerms.add( Manifest.permission.INTERNET             );
        requiredPerms.add( Manifest.permission.ACCESS_NETWORK_STATE );

        final Activity activity = UnityPlayer.currentActivity;
        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();

        int flags = PackageManager.GET_PERMISSIONS;
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pm.getPackageInfo( packageName, flags );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
        if ( ( null != packageInfo.requestedPermissions ) && ( 0 < packageInfo.requestedPermissions.length ) )
        {
            for ( String p : packageInfo.requestedPermissions )
            {
                requiredPerms.remove( p );
            }
            if ( 0 == requiredPerms.size( ) )
            {
                return( true );
            }
        }
        return( false );
    }

    public static boolean run( final String url )
    {
        boolean ret = false;
        try
        {
            // ネットワークアクセス可能か
            if ( ! haveInternetPermissions() )
            {
                Log.d( "DBG" , "ネットアクセス利用不可" );
            }
            else
            {
                // SDカードが存在しているか
                String state = Environment.getExternalStorageState();
                // Any state other than MEDIA_MOUNTED, including read-only, ends here and run()
                // returns false.
                if ( android.os.Environment.MEDIA_MOUNTED.equals( state ) )
                {
                    final Activity activity = UnityPlayer.currentActivity;

                    // ダウンロード先を決める
                    final String dstPath =
                          Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).toString()
                              + "/"
                              + activity.getPackageName()
                              + ".apk";

                    Log.d( "DBG" , String.format( "download url : %s -> %s" , url , dstPath ) );

                    // The file name is fixed per package, so every download goes to the same path
                    // that installApk later opens.
                    final File fileStrm = new File( dstPath );
                    final AsyncHttpClient client = new AsyncHttpClient();
                    // The client is started from the UI thread, whose looper then delivers the
                    // handler callbacks.
                    activity.runOnUiThread( new Runnable()
                    {
                        public void run()
                        {
                            client.get( url, new FileAsyncHttpResponseHandler( fileStrm )
                            {
                                // ダウンロード完了後（成功）
                                @Override
                                public void onSuccess( int statusCode , Header[] headers , File file )
                                {
                                    // Installation starts from dstPath, the file the handler wrote
                                    // to. ok is sent once the installer activity has been
                                    // requested, not after installation finishes.
                                    installApk( dstPath );
                                    UnityPlayer.UnitySendMessage( "AppCoreInfoAutoAppInstaller" , "ok" , "" );
                                }

                                // ダウンロード完了後（失敗）
                                @Override
                                public void onFailure( int statusCode , Header[] headers , Throwable error , File file )
                                {
                                    //通信エラーの場合
                                    Log.d( "DBG" , "retrieving informations failed" );
                                    Log.d( "DBG" , error.toString() );
                                    UnityPlayer.UnitySendMessage( "AppCoreInfoAutoAppInstaller" , "ng" , "" );
                                }

                                @Override
                                public void onProgress( final long bytesWritten , final long totalSize )
                                {
                                    // 進捗（書き込み済みバイト数）を通知
                                    final String rate = String.valueOf( bytesWritten );
                                    // Unity gets the count of bytes written so far, not a
                                    // fraction; totalSize is not sent.
                                    UnityPlayer.UnitySendMessage( "AppCoreInfoAutoAppInstaller" , "resv" , rate );
                                }
                            } );
                        }
                    } );

                    // true means the download was started. The outcome arrives later as ok or ng.
                    ret = true;
                }
                else
                {
                    Log.d( "DBG" , "外部ストレージを使用不可" );
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        return( ret );
    }

}
