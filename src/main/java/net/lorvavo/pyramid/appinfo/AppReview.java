/*
 * Decides whether to ask the user to rate the app on the Play Store and shows a three-button
 * review dialog. Each outcome goes to the Unity object AppCoreInfoAppReview as the ordinal of an
 * AgreeState value. All state lives in one private SharedPreferences file: the first-launch time,
 * a launch counter, the time Later was last chosen and the agreement state. initialize() must run
 * on each launch so the install date and counter are current before
 * openReviewDialogIfMeetsConditions reads them. Button handlers save the new state before
 * notifying Unity, and Accept then opens the store page.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

// アプリレビュー
public final class AppReview
{
    // チェック項目
    private enum AgreeState
    {
        /**
         * Ordinals are both what is saved and what Unity receives, so reordering or inserting
         * values changes the meaning of stored data and of the codes sent. None is 0, which
         * matches the default read when nothing is stored.
         */
        None                , // 未完了
        Later               , // 後で
        Accept              , // 同意
        Denial              , // 拒否
        ConditionMisMach    , // 条件未達
        Finish              , // 完了済み
    };

    /**
     * Both links are formed by appending appId. The market scheme targets the Play Store app, and
     * the web URL is tried only when starting the first intent throws.
     */
    private static final String GOOGLE_PLAY_STORE_APP = "market://details?id=";
    private static final String GOOGLE_PLAY_STORE_WEB = "http://play.google.com/store/apps/details?id=";
    private static final String PREF_FILE_NAME = "urgeappreview_pref_file";
    private static final String PREF_INSTALL_DATE = "urgeappreview_install_date";
    private static final String PREF_LAUNCH_TIMES = "urgeappreview_launch_time";
    private static final String PREF_REMIND_INTERVAL = "urgeappreview_remind_interval";
    private static final String PREF_AGREE_STATE = "urgeappreview_agree_state";

    /**
     * Default returned by readInstallDate when nothing is stored. writeInstallDate replaces any
     * stored or default value that lies after the current time with the current time.
     */
    private static long INSTALL_DEFAULT_DATE_TIME = 32503647600000L;


    public AppReview()
    {
    }

    /**
     * Called on each launch. It records the first-launch time if no valid one is stored and adds
     * one to the launch counter that isOverLaunchTime compares against launchTimes.
     */
    public static void initialize()
    {
        Activity activity = UnityPlayer.currentActivity;
        writeInstallDate( activity.getApplicationContext() );
        writeLaunchTime( activity.getApplicationContext() );
    }

    public static int getAgreeState()
    {
        Activity activity = UnityPlayer.currentActivity;
        // Returns the raw stored ordinal, which is 0 (None) when nothing has been saved.
        return( readAgreeStateInt( activity ) );
    }

    public static void clearLocalData()
    {
        Activity activity = UnityPlayer.currentActivity;
        // Removes all four keys. The next initialize() therefore starts the install date and
        // counter afresh, and the agreement state reads as None.
        removeSharedPreferencesData( activity.getApplicationContext() );
    }

    // 無効化 - 「未完了」に戻す
    public static void resetAgreeState()
    {
        Activity activity = UnityPlayer.currentActivity;
        // Install date, launch counter and remind time are kept. The dialog can therefore show
        // again as soon as the install and launch conditions hold.
        writeAgreeState( activity.getApplicationContext() , AgreeState.None );
    }

    // 表示
    // アプリインストール後「installDays」日以上経過し、かつアプリの起動回数が「launchTimes」回以上なら
    // Google Playストアへのアプリ評価、アプリレビューを促す画面を「title」,「message」というタイトルと文章で表示
    // ※すでに同意・拒否済みの時は表示しない
    // ※「あとで」が選択された後は、リマインド間隔「remindIntervalDays」日以上経過時に再表示
    // 押されたボタンはUnityへ通知
    public static boolean openReviewDialogIfMeetsConditions(
        final int    installDays        , // インストールからこのくらい日数を経とう
        final int    launchTimes        , // このくらい起動させよう
        final int    remindIntervalDays , // リマインド間隔
        final String appId              , // アプリ固有ID（パッケージID）
        final String title              , // タイトル
        final String message            ,
        final String acceptBtn          , // 同意
        final String denialBtn          , // 拒否
        final String laterBtn             // 後で
        )
    {
        boolean ret = false;
        final Activity activity = UnityPlayer.currentActivity;
        try
        {
            Context ctx = activity.getApplicationContext();

            boolean isOpenDialog = false;
            // The stored ordinal is compared directly against AgreeState ordinals, so its order
            // matters here.
            int agreeStateInt = readAgreeStateInt( ctx );
            // Any ordinal above Later (Accept, Denial and the values after them) means the
            // question is settled: Unity gets Finish and no dialog is built.
            if ( AgreeState.Later.ordinal() < agreeStateInt )
            {
                onClickDialogButton( AgreeState.Finish.ordinal() );
                ret = true;
            }
            else
            {
                long nowTime = (new Date()).getTime();
                // None requires both first-show conditions. Later requires only the time since
                // Later was last pressed. Example: remindIntervalDays 7 with Later pressed 8 days
                // ago opens the dialog again.
                if ( AgreeState.None.ordinal() == agreeStateInt )
                {
                    if (    ( isOverInstallDate  ( ctx , nowTime , installDays ) )
                            && ( isOverLaunchTime  ( ctx , launchTimes )          )
                            )
                    {
                        // インストールから「installDays」日経った　＆　登録回数が「launchTimes」起動超えてたら、表示
                        isOpenDialog = true;
                    }
                }
                else if ( AgreeState.Later.ordinal() == agreeStateInt )
                {
                    if ( isOverRemindIntervalDate( ctx , nowTime , remindIntervalDays ) )
                    {
                        // リマインド間隔「remindIntervalDays」日以上経過時は表示。
                        isOpenDialog = true;
                    }
                }

                if ( isOpenDialog )
                {
                    // The dialog is built and shown on the UI thread, and this method returns
                    // before the user answers. The answer reaches Unity only through
                    // onClickDialogButton.
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dialog sDialog = getReviewDialog( activity , appId , title  , message , acceptBtn , denialBtn , laterBtn );
                            sDialog.show();
                        }
                    } );
                }
                else
                {
                    // Unity is told the conditions were not met, so it gets exactly one callback
                    // whether or not a dialog appears.
                    onClickDialogButton( AgreeState.ConditionMisMach.ordinal() );
                }

                // true means a decision was made: either a dialog was posted or Unity was
                // notified. false comes only from a caught exception.
                ret = true;
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            ret = false;
        }

        return( ret );
    }

    // 無条件の表示
    public static boolean openReviewDialog(
        final String appId                  , // アプリ固有ID（パッケージID）
        final String title      			, // タイトル
        final String message    			,
        final String acceptBtn  			, // accept 同意
        final String denialBtn  			, // denial 拒否
        final String laterBtn    			  // laster 後で
        )
    {
        boolean ret = false;
        final Activity activity = UnityPlayer.currentActivity;
        try
        {
            // Ignores the stored state and all conditions. The buttons still save Accept, Denial
            // or Later exactly as in the conditional path.
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    Dialog sDialog = getReviewDialog( activity , appId , title  , message , acceptBtn , denialBtn , laterBtn );
                    sDialog.show();
                }
            } );

            ret = true;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            ret = false;
        }

        return( ret );
    }

    private static Dialog getReviewDialog(
        final Activity activity, 
        final String   appId   ,
        final String   title   ,
        final String   message ,
        final String   acceptBtn , // accept 同意
        final String   denialBtn , // denial 拒否
        final String   laterBtn    // laster 後で
        )
    {
        android.app.AlertDialog.Builder sDialogBuilder = getDialogBuilder( activity );

        // An empty title is simply not set. title must not be null because isEmpty() is called on
        // it.
        if ( ! title.isEmpty() )
        {
            sDialogBuilder.setTitle( title );
        }
        sDialogBuilder.setMessage( message );
        // Touching outside does nothing. Back is handled by the key listener below and counts as
        // Later.
        sDialogBuilder.setCancelable( false );

        // はい
        sDialogBuilder.setPositiveButton( acceptBtn , new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialogInterface , int i )
            {
                // State is saved before Unity is notified and the store is opened, so a later
                // conditional call reports Finish without showing the dialog.
                writeAgreeState( activity.getApplicationContext() , AgreeState.Accept );

                onClickDialogButton( AgreeState.Accept.ordinal() );
                openGooglePlayStore( activity , appId );
            }
        } );

        // いいえ
        sDialogBuilder.setNegativeButton( denialBtn , new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialogInterface , int i )
            {
                // Denial is final as well: the next conditional call reports Finish, until
                // resetAgreeState or clearLocalData is used.
                writeAgreeState( activity.getApplicationContext() , AgreeState.Denial );
                onClickDialogButton( AgreeState.Denial.ordinal() );
            }
        } );

        // あとで
        sDialogBuilder.setNeutralButton( laterBtn   , new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialogInterface , int i )
            {
                onClickLaterButton( activity );
            }
        } );

        sDialogBuilder.setOnKeyListener( new DialogInterface.OnKeyListener()
        {
            public boolean onKey( DialogInterface dialogInterface , int keyCode , KeyEvent keyEvent )
            {
                boolean ret = false;
                // Only Back is consumed. It records Later and dismisses the dialog by hand because
                // the dialog is not cancelable. Other keys return false and keep their default
                // handling.
                switch ( keyCode )
                {
                    case KeyEvent.KEYCODE_BACK:
                        onClickLaterButton( activity );
                        dialogInterface.dismiss();
                        ret = true;
                        break;
                }
                return( ret );
            }
        } );

        return( sDialogBuilder.create() );
    }

    private static void openGooglePlayStore( final Activity activity , final String appId )
    {
        // ストアアプリをうごかしてみる
        try
        {
            // If the store app cannot be started, for example because no activity handles the
            // market URI, the web URL is tried. A second failure is only printed.
            activity.startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse( GOOGLE_PLAY_STORE_APP + appId ) ) );
        }
        catch ( Exception ex )
        {
            // それでもだめならWEBから
            try
            {
                activity.startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse( GOOGLE_PLAY_STORE_WEB + appId ) ) );
            }
            catch ( Exception ee )
            {
                ee.printStackTrace();
            }
        }
    }


    // 基準日時から指定日数以上経過していればtrueを返す
    private static boolean isOverDateTime( long nowTime, long baseDateTime, int days )
    {
        boolean ret = false;
        long diffDate = nowTime - baseDateTime;
        // 86,400,000 ms fits in an int, and days times MSECS_ONE_DAY is computed as a long.
        // Example: days 3 needs a difference of at least 259,200,000 ms. With days 0, any
        // non-negative difference is enough.
        final long MSECS_ONE_DAY = ( 1000 * 60 * 60 * 24 );

        if ( diffDate >= ( days * MSECS_ONE_DAY ) )
        {
            ret = true;
        }
        return( ret );
    }

    private static boolean isOverInstallDate( Context ctx, long nowTime, int days )
    {
        return isOverDateTime( nowTime, readInstallDate( ctx ), days );
    }

    private static boolean isOverLaunchTime( Context ctx , int launchNum )
    {
        // Once initialize() has run, the counter includes the current launch. launchTimes 5 is
        // therefore met on the fifth counted launch.
        return readLaunchTime( ctx ) >= launchNum;
    }

    private static boolean isOverRemindIntervalDate( Context ctx, long nowTime, int days )
    {
        // With no stored remind time the base is 0. The difference is then the whole current epoch
        // time, so any realistic interval is met.
        return isOverDateTime( nowTime, readRemindInterval( ctx ), days );
    }

    private static AlertDialog .Builder getDialogBuilder( final Activity activity )
    {
        // Theme 0 lets the builder use the default alert dialog theme of the activity.
        return ( new AlertDialog .Builder( activity , 0 ) );
    }

    private static void onClickDialogButton(final int clickButton)
    {
        // Unity receives the ordinal as a decimal string, for example "3" for Denial or "5" for
        // Finish.
        UnityPlayer.UnitySendMessage( "AppCoreInfoAppReview" , "onClickDialogButton" , String.valueOf( clickButton ) );
    }

    /**
     * Saves the current time as the remind base before switching the state to Later, so the remind
     * interval is counted from this press or Back key.
     */
    private static void onClickLaterButton( final Activity activity )
    {
        // リマインド送ったタイマー初期化
        writeRemindInterval( activity.getApplicationContext() );

        // チェック項目を「後で」へ
        writeAgreeState( activity.getApplicationContext() , AgreeState.Later );

        // コールバック呼び出し
        onClickDialogButton( AgreeState.Later.ordinal() );
    }

    //-----------------------------------------
    // SharedPreferencesデータ取得
    //-----------------------------------------
    public static SharedPreferences getSharedPreferences( Context ctx )
    {
        // Every reader and writer in this class goes through this one file name, so all four keys
        // live in the same file.
        return ( ctx.getSharedPreferences( PREF_FILE_NAME , Context.MODE_PRIVATE ) );
    }

    //-----------------------------------------
    // SharedPreferencesデータエディタ取得
    //-----------------------------------------
    public static SharedPreferences.Editor getSharedPreferencesEditor( Context ctx )
    {
        return ( getSharedPreferences( ctx ).edit() );
    }

    public static void removeSharedPreferencesData( Context ctx )
    {
        SharedPreferences.Editor editor = getSharedPreferencesEditor( ctx );
        editor.remove( PREF_INSTALL_DATE   );
        editor.remove( PREF_LAUNCH_TIMES     );
        editor.remove( PREF_REMIND_INTERVAL );
        editor.remove( PREF_AGREE_STATE     );
        // apply() writes to disk in the background, but reads through the same SharedPreferences
        // see the removal at once.
        editor.apply();
    }

    private static void writeInstallDate( Context ctx )
    {
        long nowDate = (new Date()).getTime();

        // インストール日時 → 現在日付より後のときは、現在日付にしとく
        long instDate = readInstallDate( ctx );
        // Only a stored 0 or a time after now is replaced, so the first recorded time survives
        // later launches. When nothing is stored, the read returns INSTALL_DEFAULT_DATE_TIME; that
        // value is replaced only if it is after the current time.
        if ( 0 == instDate || instDate > nowDate )
        {
            SharedPreferences.Editor editor = getSharedPreferencesEditor( ctx );
            editor.putLong( PREF_INSTALL_DATE, nowDate );
            editor.apply();
        }
    }

    private static void writeLaunchTime( Context ctx )
    {
        int launchTime = readLaunchTime( ctx );

        SharedPreferences.Editor editor = getSharedPreferencesEditor( ctx );
        // Example: a stored 4 becomes 5. With nothing stored, the read gives 0 and 1 is saved.
        editor.putInt( PREF_LAUNCH_TIMES , ( launchTime + 1 ) );
        editor.apply();
    }

    private static void writeRemindInterval( Context ctx )
    {
        SharedPreferences.Editor editor = getSharedPreferencesEditor( ctx );
        // Always overwritten with the current time; only the last Later press counts toward the
        // remind interval.
        editor.putLong( PREF_REMIND_INTERVAL , (new Date()).getTime() );
        editor.apply();
    }

    // チェック項目を保存
    private static void writeAgreeState( Context ctx , AgreeState agreeState )
    {
        SharedPreferences.Editor editor = getSharedPreferencesEditor( ctx );
        editor.putInt( PREF_AGREE_STATE , agreeState.ordinal() );
        editor.apply();
    }

    private static long readInstallDate( Context ctx )
    {
        return getSharedPreferences( ctx ).getLong( PREF_INSTALL_DATE , INSTALL_DEFAULT_DATE_TIME );
    }

    private static int readLaunchTime( Context ctx )
    {
        return getSharedPreferences( ctx ).getInt( PREF_LAUNCH_TIMES , 0 );
    }

    private static long readRemindInterval( Context ctx )
    {
        return getSharedPreferences( ctx ).getLong( PREF_REMIND_INTERVAL , 0 );
    }

    private static int readAgreeStateInt( Context ctx )
    {
        // The default of 0 equals None.ordinal(), so a fresh install starts in None.
        return getSharedPreferences( ctx ).getInt( PREF_AGREE_STATE , 0 );
    }

    private static AgreeState readAgreeState( Context ctx )
    {
        return( AgreeState.values()[ readAgreeStateInt( ctx ) ] );
    }

}
