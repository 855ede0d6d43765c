// Stand-in for Firebase Storage UploadTask under its minified name k0; b_2 is its snapshot.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class k0 extends d0<UploadTask.TaskSnapshot> {
    k0(Task<UploadTask.TaskSnapshot> task) {
        super(task);
    }

    public static class b_2 {
    }
}
