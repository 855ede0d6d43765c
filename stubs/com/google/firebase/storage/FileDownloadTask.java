// Stand-in for Firebase Storage FileDownloadTask: the task of getFile(File).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/**
 * Both byte counts are the same number, since getFile copies the whole file first.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }
}
