// Stand-in for Firebase Storage StorageReference: a path under the storage folder; downloads, size and delete are
// done at once on local files, uploads two turns of the main looper later, and a missing object fails its task.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference((path + "/" + name).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Reads the file later, as the real upload reads it in the background: two turns of the main looper on
     *  (one to open the upload session, one to send), so a single request made at the same time ends first. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> upload = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> main.post(() -> {
            File target = new File(FirebaseStorage.root(), path);
            target.getParentFile().mkdirs();
            try (InputStream in = FirebaseApp.context().getContentResolver().openInputStream(uri)) {
                copy(in, target);
                upload.setResult(new UploadTask.TaskSnapshot());
            } catch (IOException e) {
                upload.setException(e);
            }
        }));
        return new UploadTask(upload.getTask());
    }

    public FileDownloadTask getFile(File destination) {
        Task<FileDownloadTask.TaskSnapshot> task;
        try (InputStream in = new FileInputStream(stored())) {
            task = Tasks.forResult(new FileDownloadTask.TaskSnapshot(copy(in, destination)));
        } catch (IOException e) {
            task = Tasks.forException(e);
        }
        return new FileDownloadTask(task);
    }

    public Task<StorageMetadata> getMetadata() {
        try {
            return Tasks.forResult(new StorageMetadata(stored().length()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        try {
            return stored().delete() ? Tasks.forResult(null) : Tasks.forException(new IOException("Could not delete " + path));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private File stored() throws FileNotFoundException {
        File file = new File(FirebaseStorage.root(), path);
        if (!file.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + path);
        }
        return file;
    }

    private static long copy(InputStream in, File target) throws IOException {
        long total = 0;
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(target)) {
            for (int n; (n = in.read(buffer)) > 0; total += n) {
                out.write(buffer, 0, n);
            }
        }
        return total;
    }
}
