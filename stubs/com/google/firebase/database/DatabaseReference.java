// Stand-in for Firebase Realtime Database's DatabaseReference.
package com.google.firebase.database;

import c.a.b.b.h.k;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(Repo.join(this.path, path));
    }

    public DatabaseReference a(String path) {
        return child(path);
    }

    public k<Void> setValue(Object value) {
        Repo.write(path, value);
        return k.of(null, null);
    }

    public k<Void> a(Object value) {
        return setValue(value);
    }

    public k<Void> removeValue() {
        return setValue(null);
    }

    public k<Void> f() {
        return removeValue();
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
