// Stand-in for Firebase Storage OnProgressListener.
package com.google.firebase.storage;

public interface OnProgressListener<S> {
    void onProgress(S snapshot);
}
