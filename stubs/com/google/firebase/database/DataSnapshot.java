// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of a node taken at event time.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public Object getValue() {
        return Repo.plain(value);
    }

    public Object e() {
        return getValue();
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Repo.convert(value, type);
    }

    public <T> T a(Class<T> type) {
        return getValue(type);
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, Repo.get(value, Repo.segments(child.path.substring(ref.path.length()))));
    }

    public DataSnapshot a(String path) {
        return child(path);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : Repo.children(value).entrySet()) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return children;
    }

    public Iterable<DataSnapshot> a() {
        return getChildren();
    }

    public long getChildrenCount() {
        return Repo.children(value).size();
    }

    public long b() {
        return getChildrenCount();
    }

    public String getKey() {
        return ref.getKey();
    }

    public String c() {
        return getKey();
    }

    public DatabaseReference d() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }
}
