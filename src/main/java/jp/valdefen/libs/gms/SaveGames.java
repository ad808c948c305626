/*
 * Reads and writes Play Games snapshots as UTF-8 strings and reports each outcome through one
 * static SaveGameListener. save opens the snapshot (creating it if needed), settles any conflict,
 * writes and commits it on an AsyncTask background thread, then reports success or failure on the
 * main thread. load opens an existing snapshot, settles conflicts, hands the contents to onLoad,
 * and closes the snapshot without changes. Both paths settle conflicts through
 * processOpenDataOrConflict, which keeps whichever conflicting copy was modified more recently and
 * retries when the resolution yields a new conflict. The boolean returned by save and load only
 * says whether the work was started.
 */
package jp.valdefen.libs.gms;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Snapshot操作クラス.
 *
 */
public final class SaveGames {

    /**
     * ログ用タグ.
     */
    public static final String TAG = "PydSaveGames";

    /**
     * リトライ上限回数.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    /**
     * SaveGameリスナ.
     */
    private static SaveGameListener saveGameListener = null;

    /**
     * リスナを登録する.
     *
     * @param l リスナ
     */
    public static void setListener(SaveGameListener l) {
        // A single static listener is shared by every save and load, so setting a new one
        // redirects the results of requests still in flight.
        saveGameListener = l;
    }

    /**
     * スナップショットに書き込む.
     *
     * @param client   SnapshotsClient
     * @param filename ファイル名
     * @param data     書き込むデータ
     * @return {@code true} 成功, {@code false} 失敗
     */
    public static boolean save(final SnapshotsClient client, final String filename, final String data) {
        // Stays false only if encoding or scheduling throws; in that case no listener callback
        // follows.
        boolean result = false;

        try {
            // The string is encoded on the calling thread before the background work starts, so
            // encoding errors surface here.
            final byte[] buffer = data.getBytes("UTF-8");
            // Tasks.await blocks and cannot be called on the main thread, which is why the open,
            // resolve and commit chain runs in doInBackground.
            AsyncTask<Void, Void, Boolean> updater = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    SnapshotsClient.DataOrConflict<Snapshot> result;
                    try {
                        // The second argument creates the snapshot when none exists under this
                        // name, so a first save never fails for lack of a file.
                        result = Tasks.await(client.open(filename, true));
                    } catch (Exception ex) {
                        Log.w(TAG, "Could not open Snapshot for update.");
                        return false;
                    }

                    Snapshot snapshot;
                    // See if any snapshot conflicts were generated from this open call
                    try {
                        // A null snapshot after conflict handling, or any failure while resolving
                        // or writing, ends the save with false.
                        snapshot = Tasks.await(processOpenDataOrConflict(client, result, 0));
                        if (snapshot == null) {
                            return false;
                        }

                        // Write the data into the snapshot.
                        snapshot.getSnapshotContents().writeBytes(buffer);
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to resolveConflict .");
                        return false;
                    }

                    // Commit the operation
                    try {
                        // Commits the new contents with no metadata change; the snapshot is only
                        // written once this commit succeeds.
                        Tasks.await(client.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE));
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to commit Snapshot.");
                        return false;
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // onPostExecute runs on the main thread, so the listener is called there
                    // whatever thread save was called from.
                    if (result) {
                        if (saveGameListener != null) {
                            saveGameListener.onSnapshotSaved(true);
                        }
                    } else {
                        if (saveGameListener != null) {
                            saveGameListener.onSnapshotSaved(false);
                        }
                    }
                }
            };
            updater.execute();
            // Only means the AsyncTask was scheduled; the real outcome goes to onSnapshotSaved.
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * データ読み込み完了時の動作.
     *
     * @param snapshot データ
     */
    static void onLoad(Snapshot snapshot) {
        // A null snapshot is read as zero bytes, so the listener receives success with an empty
        // string rather than a failure.
        byte[] saveGameData = new byte[0];
        try {
            if (snapshot != null) {
                saveGameData = snapshot.getSnapshotContents().readFully();
            }
            String data = new String(saveGameData, "UTF-8");
            if (saveGameListener != null) {
                saveGameListener.onSnapshotLoaded(true, data);
            }
            return;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // Reached only when reading or decoding failed, because the success path returns early.
        if (saveGameListener != null) {
            saveGameListener.onSnapshotLoaded(false, null);
        }
    }

    /**
     * スナップショットを読み込む.
     *
     * @param client   SnapshotsClient
     * @param filename ファイル名
     * @return {@code true} 成功, {@code false} 失敗
     */
    public static boolean load(final SnapshotsClient client, final String filename) {
        boolean result = false;
        try {
            // Unlike save, the snapshot is not created here, so opening a name that has never been
            // saved fails the task and reports false.
            client.open(filename, false)
                    .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                               @Override
                                               public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                                   if (task.isSuccessful()) {
                                                       processOpenDataOrConflict(client, task.getResult(), 0)
                                                               .addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                                                                   @Override
                                                                   public void onComplete(@NonNull Task<Snapshot> task) {
                                                                       if (task.isSuccessful()) {
                                                                           Snapshot snapshot = task.getResult();
                                                                           onLoad(snapshot);
                                                                           // A load only reads, so the snapshot is closed unchanged.
                                                                           if (snapshot != null) {
                                                                               client.discardAndClose(snapshot);
                                                                           }
                                                                       } else {
                                                                           if (saveGameListener != null) {
                                                                               saveGameListener.onSnapshotLoaded(false, null);
                                                                           }
                                                                       }
                                                                   }
                                                               });
                                                   } else {
                                                       if (saveGameListener != null) {
                                                           saveGameListener.onSnapshotLoaded(false, null);
                                                       }
                                                   }
                                               }
                                           }
                    );
            // True means only that the open request was issued; success, data or failure all
            // arrive through onSnapshotLoaded.
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Conflictの解消.
     */
    static Task<Snapshot> processOpenDataOrConflict(final SnapshotsClient client,
                                                    SnapshotsClient.DataOrConflict<Snapshot> result,
                                                    final int retryCount) {

        Task<Snapshot> resultTask;
        // Without a conflict the data is wrapped in a task that has already completed, so callers
        // can await or chain it the same way in both cases.
        if (!result.isConflict()) {
            // There was no conflict, so return the result of the source.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<Snapshot>();
            source.setResult(result.getData());
            resultTask = source.getTask();
        } else {
            Log.i(TAG, "Open resulted in a conflict! : " + retryCount);
            // There was a conflict.  Try resolving it.
            final SnapshotsClient.SnapshotConflict conflict = result.getConflict();

            final Snapshot snapshot = conflict.getSnapshot();
            final Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

            // Picks the later last-modified time; for example, 100 against 200 keeps the
            // conflicting copy, while equal times keep the first snapshot.
            final Snapshot resolvedSnapshot;
            // Resolve between conflicts by selecting the newest of the conflicting snapshots.
            if (snapshot.getMetadata().getLastModifiedTimestamp() <
                    conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                resolvedSnapshot = conflictSnapshot;
            } else {
                resolvedSnapshot = snapshot;
            }

            // Resolving can itself yield a new conflict, so the resulting DataOrConflict goes back
            // through this method; if resolveConflict failed, task.getResult() in then throws and
            // fails the returned task.
            resultTask = client.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                    .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                        @Override
                        public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                            // Calls start at retryCount 0, so resolveConflict can be called for
                            // counts 0 through 10, up to eleven times, before a conflict that is
                            // still there fails the task.
                            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                // Recursively attempt again
                                return processOpenDataOrConflict(client, task.getResult(), retryCount + 1);
                            } else {
                                throw new Exception("Could not resolve snapshot conflicts");
                            }
                        }
                    });
        }

        return resultTask;
    }

    /**
     * SaveGamesコールバック用インタフェース.
     *
     */
    public interface SaveGameListener {
        /**
         * データ読み込み完了イベント.
         *
         * @param success {@code true} = 成功, {@code false} = 失敗
         * @param data    読み込んだデータ
         */
        void onSnapshotLoaded(boolean success, String data);

        /**
         * データ保存完了イベント.
         *
         * @param success {@code true} = 成功, {@code false} = 失敗
         */
        void onSnapshotSaved(boolean success);
    }
}
