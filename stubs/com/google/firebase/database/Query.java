// Stand-in for Firebase Realtime Database's Query: a path, optionally limited to its last children.
package com.google.firebase.database;

public class Query {
    final String path;
    final int limit;

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    public Query a(int limit) {
        return limitToLast(limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(this, listener, null, true);
    }

    public void a(ValueEventListener listener) {
        addListenerForSingleValueEvent(listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(this, listener, null, false);
        return listener;
    }

    public ValueEventListener b(ValueEventListener listener) {
        return addValueEventListener(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unlisten(this, listener);
    }

    public void c(ValueEventListener listener) {
        removeEventListener(listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.listen(this, null, listener, false);
        return listener;
    }

    public ChildEventListener a(ChildEventListener listener) {
        return addChildEventListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.unlisten(this, listener);
    }

    public void b(ChildEventListener listener) {
        removeEventListener(listener);
    }

    /** The tree is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public void a(boolean keepSynced) {
        keepSynced(keepSynced);
    }

    /** getRef */
    public DatabaseReference b() {
        return new DatabaseReference(path);
    }
}
