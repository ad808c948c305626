package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

/**
 * Reaches Play services by reflection, so there is no compile-time dependency on it. When the
 * class is absent, check() returns -1.
 */
public final class GooglePlayServiceCheck
{
    /** A.PIとGPSサービス、ランタイムとの互換性を確認する際に使用する定数。 */

    /** success. You can carry on! */
    final static int SUCCESS = 0;
    /** service not installed. Try installing! */
    final static int SERVICE_MISSING = 1;
    /** your version is too old. Try updating! */
    final static int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /** you have disabled this service. Try enabling! */
    final static int SERVICE_DISABLED = 3;
    /** user not logged in. Try logging in! */
    final static int SIGN_IN_REQUIRED = 4;
    final static int INVALID_ACCOUNT = 5;
    final static int RESOLUTION_REQUIRED = 6;
    /** your mobile data connection is not available */
    final static int NETWORK_ERROR = 7;
    final static int INTERNAL_ERROR = 8;
    final static int SERVICE_INVALID = 9;
    final static int DEVELOPER_ERROR = 10;
    /** the application is not licensed to the user. */
    final static int LICENSE_CHECK_FAILED = 11;

    /**
     * Code 12 has no constant, so it returns -1 like every code the switch does not list.
     */
    final static int CANCELED = 13;
    /** the timeout was exceeded while waiting for the connection to complete. */
    final static int TIMEOUT = 14;
    /** the calling thread is interrupted during a blocking call. */
    final static int INTERRUPTED = 15;
    final static int API_UNAVAILABLE = 16;
    /** the Google account failed to authenticate */
    final static int SIGN_IN_FAILED = 17;
    final static int SERVICE_UPDATING = 18;

    /**
     * A.PIとGPSサービス、ランタイムとの互換性を確認します。
     * <br>
     * 0:SUCCESS, 1:SERVICE_MISSING, 2:SERVICE_VERSION_UPDATE_REQUIRED,
     * 3:SERVICE_DISABLED, 4:SERVICE_INVALID, 5:SERVICE_UPDATING, それ以外・失敗時は -1
     */
    public static int check()
    {
        // Codes are remapped rather than passed through. SERVICE_INVALID (9) becomes 4 and
        // SERVICE_UPDATING (18) becomes 5, as listed above.
        int iStatus = 0;
        try
        {
            final Class<?> GAClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            final Method hMethod_getInstance = GAClass.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            final Object hObject_getInstance = hMethod_getInstance.invoke(null);
            final Method hMethod_isGooglePlayServicesAvailable = GAClass.getMethod("isGooglePlayServicesAvailable", new Class[]{Context.class});
            final Activity appActivity = UnityPlayer.currentActivity;
            final Object hObject_isGooglePlayServicesAvailable = hMethod_isGooglePlayServicesAvailable.invoke(hObject_getInstance, appActivity);

            // The result is a boxed Integer; converting it to text and parsing it back gives its
            // int value.
            final String strStatus = hObject_isGooglePlayServicesAvailable.toString();
            final int iRes = Integer.parseInt(strStatus);

            // Only six codes are mapped. All others, such as SIGN_IN_REQUIRED or NETWORK_ERROR,
            // give -1.
            switch (iRes)
            {
                case SUCCESS:
                {
                    iStatus = 0;
                    break;
                }
                case SERVICE_MISSING:
                {
                    iStatus = 1;
                    break;
                }
                case SERVICE_VERSION_UPDATE_REQUIRED:
                {
                    iStatus = 2;
                    break;
                }
                case SERVICE_DISABLED:
                {
                    iStatus = 3;
                    break;
                }
                case SERVICE_INVALID:
                {
                    iStatus = 4;
                    break;
                }
                case SERVICE_UPDATING:
                {
                    iStatus = 5;
                    break;
                }
                default:
                {
                    iStatus = -1;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            iStatus = -1;
            e.printStackTrace();
        }

        return iStatus;
    }
}
