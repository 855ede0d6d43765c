// Stand-in for Firebase Storage OnProgressListener: onProgress, also callable as the minified i_2.a.
package com.google.firebase.storage;

public interface OnProgressListener<S> extends i_2<S> {
    void onProgress(S snapshot);

    default void a(S snapshot) {
        onProgress(snapshot);
    }
}
