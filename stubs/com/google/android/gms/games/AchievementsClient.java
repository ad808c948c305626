// Plain stand-in for Play Games' achievements client: the player's unlocked achievement ids are
// kept in the app's SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AchievementsClient {
    /** Action of the achievements screen. */
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    private final SharedPreferences prefs;
    private final String key;

    AchievementsClient(Context context, String playerId) {
        this.prefs = Games.prefs(context);
        this.key = "achievements." + playerId;
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }

    public Task<Void> unlockImmediate(String id) {
        unlock(id);
        return Tasks.forResult(null);
    }

    public void unlock(String id) {
        synchronized (prefs) {
            Set<String> ids = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
            ids.add(id);
            prefs.edit().putStringSet(key, ids).apply();
        }
    }

    /** Reports the player's unlocked achievements. */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // Only unlocked ids are listed, with no names or other fields, unlike Play Games, whose
        // load returns every achievement of the game, locked and hidden ones included.
        List<Achievement> list = new ArrayList<Achievement>();
        synchronized (prefs) {
            for (String id : prefs.getStringSet(key, new HashSet<String>())) {
                list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
            }
        }
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(list)));
    }
}
