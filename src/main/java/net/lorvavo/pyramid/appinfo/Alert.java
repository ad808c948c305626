/*
 * Shows a one-button message box over the Unity activity and tells the Unity object
 * AppCoreInfoAlert, method resv, when the user presses the button or cancels the box. show()
 * builds the dialog on the UI thread and keeps it in dialog_g. close() dismisses it and both
 * callbacks clear it, so dialog_g refers to the open box until it is answered or closed.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

// 警告ボックス
public final class Alert
{
    /**
     * Set inside the UI-thread runnable, so right after show() returns it may still be null and
     * close() would then do nothing.
     */
    public static AlertDialog dialog_g = null;

    // 閉
    public static void close()
    {
        // close() sends nothing to Unity; only the button and cancel callbacks send resv.
        if ( dialog_g != null )
        {
            dialog_g.dismiss();
            dialog_g = null;
        }
    }

    // 表
    public static boolean show( final String title , final String msg , final String button )
    {
        boolean ret = false;
        try
        {
            final Activity activity = UnityPlayer.currentActivity;

            // A second show() before the first box is answered replaces dialog_g, and close() can
            // then no longer reach the earlier box.
            activity.runOnUiThread( new Runnable(){
                public void run()
                {
                    dialog_g = new AlertDialog.Builder( activity )
                        .setTitle( title )
                        .setMessage( msg )
                        .setPositiveButton( button , new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick( DialogInterface dialog , int which )
                                {
                                    dialog_g = null;
                                    UnityPlayer.UnitySendMessage( "AppCoreInfoAlert" , "resv" , "" );
                                }
                            } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener(){
                                public void onCancel( DialogInterface dialog )
                                {
                                    dialog_g = null;
                                    UnityPlayer.UnitySendMessage( "AppCoreInfoAlert" , "resv" , "" );
                                }
                            } )
                        .show();
                }
            } );

            // true only means the runnable was handed to the UI thread, not that the dialog
            // appeared.
            ret = true;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        return( ret );
    }

}
