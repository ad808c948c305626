// Plain stand-in for Play Games' saved game snapshot: its metadata and contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(String uniqueName, byte[] data, long lastModified) {
        metadata = new SnapshotMetadata(uniqueName, lastModified);
        contents = new SnapshotContents(metadata, data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
