// Stand-in for Firebase Storage FileDownloadTask: the task of getFile(File); its snapshot is also a d_2.a_2.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends d_2 {
    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot extends d_2.a_2 {
        TaskSnapshot(long bytes) {
            super(bytes);
        }
    }
}
