// Stand-in for Firebase Storage OnProgressListener under its minified name i_2 (a(snapshot) = onProgress).
package com.google.firebase.storage;

public interface i_2<S> {
    void a(S snapshot);
}
