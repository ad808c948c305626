/*
 * Wraps Google Play Games sign-in, achievements and saved-game snapshots for one Activity, and
 * reports every outcome through a GoogleGameHelperListener. A successful sign-in, whether from a
 * cached account, silent sign-in or the interactive sign-in screen, passes through onConnected,
 * which builds the achievements, snapshots and players clients from that account. onDisconnected
 * clears the achievements client, the snapshots client and the player id. Public operations check
 * isSignedIn and then whether the matching client exists before doing anything. The host Activity
 * must forward its onActivityResult and onResume calls here, because interactive sign-in and
 * resuming an interrupted silent sign-in depend on them.
 */
package jp.valdefen.libs.gms;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.valdefen.alice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlayGameService helper class.
 *
 */
public class GoogleGameHelper {

    // request code
    private static final int REQUEST_CODE_SHOW_INTENT = 1000;
    /**
     * onActivityResult tells results apart by these request codes, so each one must differ from
     * any code the host Activity uses for its own activities.
     */
    private static final int REQUEST_CODE_SIGNIN = 1001;

    private static final String TAG = "GoogleSignInHelpler";

    private Activity mActivity = null;

    /**
     * These clients are null until onConnected runs with a signed-in account; any failure inside
     * onConnected leaves them null.
     */
    private GoogleSignInClient mGoogleSignInClient = null;
    private AchievementsClient mAchievementsClient = null;
    private SnapshotsClient mSnapshotsClient = null;
    private PlayersClient mPlayersClient = null;

    /**
     * Filled in asynchronously after onConnected, so it can still be null for a short time after
     * sign-in succeeds.
     */
    private String mCurrentPlayerId = null;

    private GoogleGameHelperListener mListener = null;

    /**
     * True from the start of a silent sign-in until its completion callback runs; onResume uses it
     * to start an attempt again if the callback never arrived.
     */
    private boolean isSignInSilentlyRunning;

    /**
     * コンストラクタ
     *
     */
    public GoogleGameHelper(Activity activity, GoogleGameHelperListener listener, boolean alreadySignin) {
        // With alreadySignin true, a cached account is used without any UI and without a listener
        // callback; otherwise the caller must start sign-in itself.
        this.mActivity = activity;
        this.mListener = listener;
        this.isSignInSilentlyRunning = false;
        // supress exceptions.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER) // Drive API を使う場合
                    .build();
            // Any exception in this block is only printed, so the object is still built even if
            // the client was not created.
            this.mGoogleSignInClient = GoogleSignIn.getClient(this.mActivity , gso);
            if (alreadySignin) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.mActivity);
                if (account != null) {
                    onConnected(account);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ログイン状態チェック
     *
     * @return {@code true} ログイン済み, {@code false} ログイン前.
     */
    public boolean isSignedIn() {

        // Reads the account cached by Google Sign-In rather than this object's fields, so it can
        // be true while mAchievementsClient is still null; the public operations check both.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.mActivity);
        if (account != null) {
            Log.d(TAG, "isSignedIn(): ok");
            return true;
        } else {
            Log.d(TAG, "isSignedIn(): ng");
            return false;
        }
    }

    /**
     * startSignInIntent.
     */
    public void startSignInIntent() {
        Log.d(TAG, "startSignInIntent()");
        // The outcome comes back through onActivityResult with REQUEST_CODE_SIGNIN, where
        // onConnected and the listener are called.
        this.mActivity.startActivityForResult(this.mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGNIN);
    }

    /**
     * Signs in without showing any UI.
     */
    public void signInSilently() {
        Log.d(TAG, "signInSilently()");

        // The completion listener is tied to the Activity, and such listeners are removed when the
        // Activity stops, so if it stops first the flag stays true and onResume issues the call
        // again.
        this.isSignInSilentlyRunning = true;
        this.mGoogleSignInClient.silentSignIn().addOnCompleteListener(this.mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        isSignInSilentlyRunning = false;
                        if (task.isSuccessful()) {
                            // The signed in account is stored in the task's result.
                            Log.d(TAG, "signInSilently(): success");
                            GoogleSignInAccount signedInAccount = task.getResult();
                            onConnected(signedInAccount);
                            if (mListener != null) {
                                mListener.onSignInSucceeded();
                            }
                        } else {
                            boolean need_startSignInIntent = false;
                            // Player will need to sign-in explicitly using via UI.

                            Exception e = task.getException();

                            if (e instanceof ApiException) {
                                ApiException apiException = (ApiException) e;
                                int status = apiException.getStatusCode();
                                // Only these two status codes set the second listener argument,
                                // which tells the caller that interactive sign-in is needed; any
                                // other failure, including a non-API exception, passes false.
                                if (CommonStatusCodes.SIGN_IN_REQUIRED == status || CommonStatusCodes.INTERNAL_ERROR == status) {
                                    need_startSignInIntent = true;
                                }
                            }

                            Log.d(TAG, "sgignInSilently(): failure");
                            onDisconnected();
                            if (mListener != null) {
                                mListener.onSignInFailed(true, need_startSignInIntent);
                            }
                        }
                    }
                });
    }

    public void signOut() {
        Log.d(TAG, "signOut()");

        // When there is no account, success is reported at once and the sign-out client is not
        // called.
        if (!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            if (this.mListener != null) {
                this.mListener.onSignOutResult(true);
            }
            return;
        }

        this.mGoogleSignInClient.signOut().addOnCompleteListener(this.mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));
                        // Logged only; the result sent to the listener comes from the task alone.
                        boolean isSigned = isSignedIn();
                        Log.d(TAG, "isSigned status: " + (isSigned ? "success" : "failed"));
                        // Clears the clients whether or not the sign-out task succeeded.
                        onDisconnected();
                        if (mListener != null) {
                            mListener.onSignOutResult(successful);
                        }
                    }
                });
    }

    public String getCurrentPlayerId() {
        String playerId = this.mCurrentPlayerId;
        // Even a cached id is hidden once the account is gone; a null result can also mean the
        // player-id request has not finished yet.
        if (!isSignedIn()) {
            playerId = null;
            Log.e(TAG, "can't get current player id, please signin first.");
        }

        return playerId;
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        // supress exceptions.
        try {
            this.mAchievementsClient = Games.getAchievementsClient(this.mActivity, googleSignInAccount);
            this.mSnapshotsClient = Games.getSnapshotsClient(this.mActivity, googleSignInAccount);
            this.mPlayersClient = Games.getPlayersClient(this.mActivity, googleSignInAccount);
            // The player id arrives later; a failed request leaves mCurrentPlayerId as it was.
            this.mPlayersClient.getCurrentPlayerId()
                    .addOnCompleteListener(this.mActivity,
                            new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (task.isSuccessful()) {
                                        mCurrentPlayerId = task.getResult();
                                    }
                                }
                            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onStart() {
    }

    // activityResultが戻ってきた際の処理
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The sign-in screen returns its result through getSignedInAccountFromIntent, which
        // reports a failure or a cancelled screen as an ApiException.
        if (requestCode == REQUEST_CODE_SIGNIN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

            Log.d(TAG, "onActivityResult: " + requestCode);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                onConnected(account);
                if (this.mListener != null) {
                    this.mListener.onSignInSucceeded();
                }
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    // Falls back to a resource string when the exception carries no message; the
                    // message is only passed to handleException.
                    message = this.mActivity.getString(R.string.signin_other_error);
                }

                handleException(apiException, message);
                if (this.mListener != null) {
                    // Interactive failures report false for the second argument, so the caller is
                    // not told to start the sign-in screen again.
                    this.mListener.onSignInFailed(true, false);
                }
                onDisconnected();
            }
        } else if (requestCode == REQUEST_CODE_SHOW_INTENT) {
            // 10001: reconnect required
            if (resultCode == 10001) {
                Log.d(TAG, "Disconnection from Play Services called from activity with code: " + requestCode);
                // A result code of 10001 from an activity started with REQUEST_CODE_SHOW_INTENT
                // leads to signOut, which then reports through onSignOutResult.
                signOut();
            }
        }
    }


    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");

        // mPlayersClient is left as it is; onConnected replaces it on the next sign-in.
        this.mAchievementsClient = null;
        this.mSnapshotsClient = null;
        this.mCurrentPlayerId = null;
    }

    // Something went wrong processing a Play Games Services API call
    private void handleException(Exception e, String details) {
        Log.e(TAG, "handleException: ", e);
    }

    public void showAchievementList() {
        if (!isSignedIn()) {
            Log.e(TAG, "can't show achievement list, please signin first.");
            return;
        }

        // Covers the gap where an account exists but onConnected has not built the client, such as
        // a constructor call with alreadySignin false.
        if (this.mAchievementsClient == null) {
            Log.e(TAG, "showAchievementList. mAchievementsClient is null.");
            return;
        }

        this.mAchievementsClient.getAchievementsIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Intent intent = task.getResult();
                            // The achievements screen is started with REQUEST_CODE_SHOW_INTENT so
                            // that its result reaches the disconnect check in onActivityResult.
                            mActivity.startActivityForResult(intent, REQUEST_CODE_SHOW_INTENT);
                        } else {
                            Exception e = task.getException();
                            handleException(e, mActivity.getString(R.string.achievements_exception));
                        }
                    }
                });
    }

    public void unlockAchievement(final String achievementId) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return;
        }

        if (this.mAchievementsClient == null) {
            Log.e(TAG, "unlockAchievement. mAchievementsClient is null.");
            return;
        }

        // unlock
        this.mAchievementsClient.unlockImmediate(achievementId)
                .addOnCompleteListener(this.mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (mListener != null) {
                            // unlockImmediate completes only after the server request finishes, so
                            // the listener gets the outcome for this one id.
                            mListener.onAchievementUnlocked(achievementId, task.isSuccessful());
                        }
                    }
                });
    }

    /**
     * すでに取得済みの実績との同期を取る.
     *
     * @param achievements 不足実績一覧
     */
    public void syncUnlockedAchievements(final List<String> achievements) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return;
        }

        if (this.mAchievementsClient == null) {
            Log.e(TAG, "syncAchievements. mAchievementsClient is null.");
            return;
        }

        // 実績状況を取得
        final AchievementsClient achievementsClient = this.mAchievementsClient;
        // load(false) may return locally cached achievement data instead of forcing a server
        // refresh.
        this.mAchievementsClient.load(false)
                .addOnCompleteListener(this.mActivity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                        if (task.isSuccessful()) {
                            List<String> unlockedAchievements = new ArrayList<String>();
                            AchievementBuffer buf = task.getResult().get();
                            Iterator<Achievement> it = buf.iterator();
                            while (it.hasNext()) {
                                final Achievement achievement = it.next();
                                final String aid = achievement.getAchievementId();
                                if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                    unlockedAchievements.add(aid);
                                }
                            }
                            // The buffer is released only after every id has been copied out as a
                            // String, because Achievement objects cannot be used after release.
                            buf.release();

                            JSONArray jsonAchievementIds = new JSONArray();
                            // すでに取得済みの場合もあるので未取得のものにしぼる
                            for (String achievementId : achievements) {
                                // For example, if achievements is [A, B, C] and the server shows
                                // only B unlocked, A and C are unlocked and the listener receives
                                // {"achievementIds":["A","C"]}; an empty list gives an empty
                                // array.
                                if (!unlockedAchievements.contains(achievementId)) {
                                    // 未解除実績を解除試行
                                    achievementsClient.unlock(achievementId);
                                    jsonAchievementIds.put(achievementId);
                                }
                            }
                            JSONObject result = new JSONObject();
                            try {
                                result.put("achievementIds", jsonAchievementIds);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mListener != null) {
                                mListener.onUnlockedAchievementSynced(true, result.toString());
                            }
                        } else {
                            if (mListener != null) {
                                // A failed load reports false with null data and unlocks nothing.
                                mListener.onUnlockedAchievementSynced(false, null);
                            }
                        }
                    }
                });
    }

    public SnapshotsClient getSnapshotsClient() {
        // May return null before sign-in or after onDisconnected.
        return this.mSnapshotsClient;
    }

    /**
     * Snapshotの読み込み.
     *
     * @param filename ファイル名
     * @return {@code true} 成功, {@code false} 失敗
     */
    public boolean loadSnapShot(String filename) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return false;
        }

        if (this.mSnapshotsClient == null) {
            Log.e(TAG, "loadSnapShot. mSnapshotsClient is null.");
            return false;
        }

        // A true result only means the load was started; the data arrives later through the
        // SaveGames listener.
        return SaveGames.load(this.mSnapshotsClient, filename);
    }

    /**
     * Snapshotの保存.
     *
     * @param filename ファイル名
     * @param data     書き込むデータ
     * @return {@code true} 成功, {@code false} 失敗
     */
    public boolean saveSnapShot(String filename, String data) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return false;
        }

        if (this.mSnapshotsClient == null) {
            Log.e(TAG, "loadSnapShot. mSnapshotsClient is null.");
            return false;
        }
        // As with loading, true only means the save task was started; the outcome arrives through
        // SaveGameListener.onSnapshotSaved.
        return SaveGames.save(this.mSnapshotsClient, filename, data);
    }

    public void onResume() {

        Log.d(TAG, "isSignInSilentlyRunning: " + (isSignInSilentlyRunning ? "true" : "false"));
        // Starts silent sign-in again only when the previous attempt's completion callback never
        // ran.
        if (this.isSignInSilentlyRunning) {
            this.signInSilently();
        }
    }

}
