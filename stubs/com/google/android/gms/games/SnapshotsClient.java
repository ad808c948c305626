// Plain stand-in for Play Games' saved games (not the real service). Snapshots are kept by name
// in the app's SharedPreferences, each with a version. A commit on a snapshot whose version was
// overtaken by another commit is kept as a conflict, which the next open reports.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class SnapshotsClient {
    /** The version each open snapshot was read at (-1: a conflicting version). */
    private static final Map<Snapshot, Integer> opened = new WeakHashMap<Snapshot, Integer>();
    /**
     * Snapshots live only in this device's preferences, unlike Play Games, which stores them on
     * its servers for every device of the player.
     */
    private final SharedPreferences prefs;
    private final String prefix;

    SnapshotsClient(Context context, String playerId) {
        prefs = Games.prefs(context);
        prefix = "snapshot." + playerId + ".";
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (opened) {
            int version = prefs.getInt(prefix + name + ".version", 0);
            if (version == 0 && !createIfNotFound) {
                // 26570: snapshot not found
                return Tasks.forException(new ApiException(new Status(26570, "snapshot not found: " + name)));
            }
            Snapshot current = read(name, "", version);
            if (!prefs.contains(prefix + name + ".conflict.data")) {
                return Tasks.forResult(new DataOrConflict<Snapshot>(current, null));
            }
            SnapshotConflict conflict = new SnapshotConflict(name + "#" + version, current, read(name, "conflict.", -1));
            return Tasks.forResult(new DataOrConflict<Snapshot>(null, conflict));
        }
    }

    /**
     * The change is ignored here, unlike Play Games, which applies its description, cover image
     * and played time to the snapshot's metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (opened) {
            Integer base = opened.remove(snapshot);
            if (base == null) {
                return Tasks.forException(new IllegalStateException("snapshot is not open"));
            }
            String name = snapshot.getMetadata().getUniqueName();
            int version = prefs.getInt(prefix + name + ".version", 0);
            if (base == version) {
                write(name, "", snapshot).putInt(prefix + name + ".version", version + 1).apply();
            } else {
                // overtaken by another commit: kept as the conflicting version
                write(name, "conflict.", snapshot).apply();
            }
            return Tasks.forResult(snapshot.getMetadata());
        }
    }

    /** Closes an open snapshot without writing it. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (opened) {
            opened.remove(snapshot);
            return Tasks.forResult(null);
        }
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (opened) {
            String name = snapshot.getMetadata().getUniqueName();
            String k = prefix + name + ".";
            int version = prefs.getInt(k + "version", 0);
            if (!prefs.contains(k + "conflict.data") || !conflictId.equals(name + "#" + version)) {
                return Tasks.forException(new ApiException(new Status(26570, "no such conflict: " + conflictId)));
            }
            write(name, "", snapshot).putInt(k + "version", version + 1)
                    .remove(k + "conflict.data").remove(k + "conflict.time").apply();
            opened.remove(snapshot);
            return Tasks.forResult(new DataOrConflict<Snapshot>(read(name, "", version + 1), null));
        }
    }

    private Snapshot read(String name, String part, int version) {
        String k = prefix + name + "." + part;
        byte[] data = Base64.decode(prefs.getString(k + "data", ""), Base64.NO_WRAP);
        Snapshot snapshot = new Snapshot(name, data, prefs.getLong(k + "time", System.currentTimeMillis()));
        opened.put(snapshot, version);
        return snapshot;
    }

    private SharedPreferences.Editor write(String name, String part, Snapshot snapshot) {
        String k = prefix + name + "." + part;
        byte[] data;
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return prefs.edit().putString(k + "data", Base64.encodeToString(data, Base64.NO_WRAP))
                .putLong(k + "time", snapshot.getMetadata().getLastModifiedTimestamp());
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
