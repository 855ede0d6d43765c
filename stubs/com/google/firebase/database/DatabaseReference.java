// Stand-in for Firebase Realtime Database's DatabaseReference.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(Repo.join(this.path, path));
    }

    public Task<Void> setValue(Object value) {
        Repo.write(path, value);
        // Done at once; Firebase completes it after the server confirms.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
