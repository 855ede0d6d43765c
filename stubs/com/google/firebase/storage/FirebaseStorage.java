// Stand-in for Firebase Storage FirebaseStorage: objects are files under a local folder (property "storage.dir", default <files>/storage).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    static File root() {
        String dir = System.getProperty("storage.dir");
        return dir != null ? new File(dir) : new File(FirebaseApp.context().getFilesDir(), "storage");
    }
}
