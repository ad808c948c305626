// Plain stand-in for Play services' Google sign-in (not the real service). The account chosen on
// the sign-in screen is kept in the app's SharedPreferences, so it survives a relaunch.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The sign-in screen's result carries the chosen account under this extra. */
    public static final String EXTRA_ACCOUNT = "account";
    static final String KEY_ACCOUNT = "account";
    private static Context appContext;

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("gms_standin", Context.MODE_PRIVATE);
    }

    /**
     * Options are ignored here; Play services requests their scopes at sign-in.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        prefs(activity);
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        // Fails as cancelled before any prefs call in this process, unlike Play services, which
        // needs only the intent.
        if (name == null || name.isEmpty() || appContext == null) {
            // 12501: the sign-in screen was left without choosing an account
            return Tasks.forException(new ApiException(new Status(12501, "sign-in cancelled")));
        }
        prefs(appContext).edit().putString(KEY_ACCOUNT, name).apply();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
