// Stand-in for Firebase Storage FileDownloadTask under its minified name d_2; a_2 is its snapshot (b() bytes done, c() total).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class d_2 extends d0<FileDownloadTask.TaskSnapshot> {
    d_2(Task<FileDownloadTask.TaskSnapshot> task) {
        super(task);
    }

    public static class a_2 {
        private final long bytes;

        a_2(long bytes) {
            this.bytes = bytes;
        }

        public long b() {
            return bytes;
        }

        public long c() {
            return bytes;
        }
    }
}
