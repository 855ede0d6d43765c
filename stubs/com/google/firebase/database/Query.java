// Stand-in for Firebase Realtime Database's Query: a path, optionally limited to its last children.
package com.google.firebase.database;

public class Query {
    final String path;
    final int limit;

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    /**
     * A limit of zero or less means no limit here, where Firebase throws IllegalArgumentException.
     */
    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(this, listener, null, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unlisten(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.unlisten(this, listener);
    }

    /** The tree is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }
}
