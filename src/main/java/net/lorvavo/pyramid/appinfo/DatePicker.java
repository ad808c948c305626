/*
 * Shows a date picker dialog over the Unity activity and reports the date to the Unity object
 * AppCoreInfoDatePicker as yyyy-MM-dd. The positive button sends it through decide; the negative
 * button or a cancel sends it through cancel. The dialog is built on the UI thread and kept in
 * dialog_g for close(), and each callback clears it. Selectable dates run from 1 January 1900 to
 * 31 December of the previous year, and the picker starts at 1 January 1995.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

// 日付選択
public final class DatePicker
{
    public static AlertDialog dialog_g = null;

    private static String getDate( android.widget.DatePicker picker )
    {
        // DatePicker months are 0-based, hence the +1. Example: 1 January 1995 gives year 1995,
        // month 0 and day 1, formatted as "1995-01-01".
        return( String.format( "%04d-%02d-%02d" , picker.getYear() , picker.getMonth() + 1 , picker.getDayOfMonth() ) );
    }

    // 閉じる
    public static void close()
    {
        if ( dialog_g != null )
        {
            dialog_g.dismiss();
            dialog_g = null;
        }
    }

    // 表示
    public static boolean show( final String title , final String decide , final String cancel )
    {
        boolean ret = false;
        try
        {
            final Activity activity = UnityPlayer.currentActivity;

            activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    final android.widget.DatePicker picker = new android.widget.DatePicker( activity );
                    AlertDialog dialog = new AlertDialog.Builder( activity )
                        .setView( picker )
                        .setTitle( title )
                        .setPositiveButton( decide , new DialogInterface.OnClickListener()
                        {
                        @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                dialog_g = null;
                                UnityPlayer.UnitySendMessage( "AppCoreInfoDatePicker" , "decide" , getDate( picker ) );
                            }
                        } )
                        .setNegativeButton( cancel , new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog , int which )
                            {
                                dialog_g = null;
                                // Cancel still sends the picker's current date, so Unity must tell
                                // the outcomes apart by method name, not by the payload.
                                UnityPlayer.UnitySendMessage( "AppCoreInfoDatePicker" , "cancel" , getDate( picker ) );
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                dialog_g = null;
                                UnityPlayer.UnitySendMessage( "AppCoreInfoDatePicker" , "cancel" , getDate( picker ) );
                            }
                        } )
                        .create();

                    dialog.show();

                    // Limits are applied after show(). The maximum uses the previous year: if the
                    // current year is Y, the latest selectable date is 31 December of Y-1.
                    Calendar c = Calendar.getInstance();

                    GregorianCalendar calF = new GregorianCalendar();
                    calF.set( c.get(Calendar.YEAR) - 1 , Calendar.DECEMBER , 31 );
                    picker.setMaxDate( calF.getTimeInMillis() );

                    GregorianCalendar calP = new GregorianCalendar();
                    calP.set( 1900 , Calendar.JANUARY , 1 );
                    picker.setMinDate( calP.getTimeInMillis() );
                    
                    // init sets the starting date after the range is in place. The null listener
                    // is enough because the date is read from the picker only when a button is
                    // pressed or the dialog is cancelled.
                    picker.init( 1995 , Calendar.JANUARY , 1 , null );

                    // Assigned only after the dialog is shown and set up, so close() before this
                    // runnable finishes does nothing.
                    dialog_g = dialog;
                }
            } );

            // true only means the runnable was handed to the UI thread, not that the picker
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
