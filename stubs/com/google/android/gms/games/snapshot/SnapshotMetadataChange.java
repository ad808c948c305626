// Plain stand-in for Play Games' snapshot metadata change: only the empty change.
package com.google.android.gms.games.snapshot;

/**
 * No Builder here, unlike Play Games.
 */
public class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
