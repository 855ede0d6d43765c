// Stand-in for Firebase Storage UploadTask: the task of putFile(Uri); its snapshot is also a k0.b_2.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends k0 {
    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot extends k0.b_2 {
    }
}
