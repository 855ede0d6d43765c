// Stand-in for Firebase Storage StorageTask under its minified name d0 (the app holds it raw).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class d0<S> extends StorageTask<S> {
    d0(Task<S> task) {
        super(task);
    }
}
