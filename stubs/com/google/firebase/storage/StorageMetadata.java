// Stand-in for Firebase Storage StorageMetadata: the size of a stored object.
package com.google.firebase.storage;

public class StorageMetadata {
    private final long size;

    StorageMetadata(long size) {
        this.size = size;
    }

    public long getSizeBytes() {
        return size;
    }
}
