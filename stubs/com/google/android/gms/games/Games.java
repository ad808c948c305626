// Plain stand-in for Play Games services (not the real service). Each signed-in account gets a
// player id; the player's achievements and snapshots are kept in the app's SharedPreferences, so
// a relaunch sees them.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Random;

public final class Games {
    private Games() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gms_standin", Context.MODE_PRIVATE);
    }

    /** The account's player id, made on first use and kept. */
    static synchronized String playerId(Context context, GoogleSignInAccount account) {
        SharedPreferences prefs = prefs(context);
        String key = "player." + account.getEmail();
        String id = prefs.getString(key, null);
        if (id == null) {
            // A random id per email, unlike Play Games, where the server assigns the player id.
            id = String.valueOf(Math.abs(new Random().nextLong() % 1000000000000L) + 1);
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(context, playerId(context, account));
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient(context, playerId(context, account));
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(playerId(context, account));
    }
}
