/*
 * Reads and writes plain text on the system clipboard for Unity. get() returns the text of the
 * first clip item, or an empty string. set() posts the write to the UI thread.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

// クリップボード
public final class Clipboard
{
    public Clipboard()
    {
    }

    // 取りだし
    public static String get()
    {
        String result = "";
        try
        {
            final Activity activity = UnityPlayer.currentActivity;
            ClipboardManager clip = (ClipboardManager) activity.getSystemService( Context.CLIPBOARD_SERVICE );
            ClipData data = clip.getPrimaryClip();

            // Only the first item is read. If that item has no text, toString() throws, and the
            // catch leaves the result as the empty string.
            if ( data != null && data.getItemCount() > 0 )
            {
                ClipData.Item item = data.getItemAt( 0 );
                result = item.getText().toString();
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return( result );
    }

    // 設定
    public static void set( final String text )
    {
        try
        {
            final Activity activity = UnityPlayer.currentActivity;
            // Called off the UI thread, set() returns before the clipboard is written, so an
            // immediate get() may still see the old text.
            activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    ClipboardManager clip = (ClipboardManager)activity.getSystemService( Context.CLIPBOARD_SERVICE );
                    // The null label means the clip carries only the text.
                    clip.setPrimaryClip( ClipData.newPlainText( null , text ) );
                }
            } );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

}
