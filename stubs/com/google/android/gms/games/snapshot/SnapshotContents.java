// Plain stand-in for Play Games' snapshot contents: bytes in memory until the snapshot is committed.
// Writing stamps the snapshot's modification time.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private final SnapshotMetadata metadata;
    private byte[] data;

    SnapshotContents(SnapshotMetadata metadata, byte[] data) {
        this.metadata = metadata;
        this.data = data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        metadata.lastModified = System.currentTimeMillis();
        return true;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }
}
