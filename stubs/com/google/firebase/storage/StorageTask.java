// Stand-in for Firebase Storage StorageTask: a Task (c.a.b.b.h.k) with the storage listener methods; progress is
// reported once, with the finished transfer.
package com.google.firebase.storage;

import c.a.b.b.h.e_2;
import c.a.b.b.h.f_2;
import c.a.b.b.h.g_2;
import c.a.b.b.h.k;

import com.google.android.gms.tasks.Task;

public class StorageTask<S> extends k<S> {
    StorageTask(Task<S> task) {
        super(task);
    }

    public StorageTask<S> addOnProgressListener(OnProgressListener<? super S> listener) {
        return a(listener);
    }

    public StorageTask<S> a(i_2<? super S> listener) {
        addOnSuccessListener(listener::a);
        return this;
    }

    public StorageTask<S> a_10(g_2<? super S> listener) {
        a(listener);
        return this;
    }

    public StorageTask<S> a_9(f_2 listener) {
        a(listener);
        return this;
    }

    public StorageTask<S> a_8(e_2<S> listener) {
        a(listener);
        return this;
    }
}
