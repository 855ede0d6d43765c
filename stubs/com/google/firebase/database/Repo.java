// Stand-in for Firebase Realtime Database's local repository: the shared tree and its listeners.
// Nodes are String, Long, Double, Boolean or a non-empty TreeMap; nodes are never changed once stored
// (writes copy the maps along the path), so snapshots hold them as they were.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Unlike Firebase, no server or security rules check writes here: every write is accepted at once,
 * no listener's onCancelled is ever called, and the data lasts only as long as the process.
 */
final class Repo {
    /** Keys that are 32-bit integers come first by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (x, y) -> {
        Integer i = asInt(x), j = asInt(y);
        if (i != null && j != null) return i.compareTo(j);
        if (i != null || j != null) return i != null ? -1 : 1;
        return x.compareTo(y);
    };
    private static final Object LOCK = new Object();
    private static final Object UNSEEN = new Object();
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last = UNSEEN;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    private Repo() {
    }

    private static Integer asInt(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static String[] segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list.toArray(new String[0]);
    }

    static String join(String path, String child) {
        return String.join("/", segments(path + "/" + child));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof TreeMap ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static Object get(Object node, String[] path) {
        for (String s : path) {
            node = children(node).get(s);
        }
        return node;
    }

    static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
        }
    }

    /**
     * Keys are not checked here, whereas Firebase rejects a key containing '.', '#', '$', '[' or
     * ']' with a DatabaseException.
     */
    static void write(String path, Object value) {
        Object node = toTree(value);
        synchronized (LOCK) {
            root = put(root, segments(path), 0, node);
            for (Registration r : new ArrayList<>(registrations)) dispatch(r);
        }
    }

    /** A single-value read is answered on the main looper's next turn, as the real one waits for the server,
     *  so it sees the writes made before then. */
    static void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Registration r = new Registration(query, value, child);
        if (once) {
            post(r, () -> {
                synchronized (LOCK) {
                    dispatch(r);
                }
            });
            return;
        }
        synchronized (LOCK) {
            registrations.add(r);
            dispatch(r);
        }
    }

    static void unlisten(Query query, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if ((r.value == listener || r.child == listener) && r.query.path.equals(query.path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        map.putAll(children(node));
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Posts the events a registration has not seen yet: its node's value, or its children's changes. */
    private static void dispatch(Registration r) {
        Object now = get(root, segments(r.query.path));
        if (r.query.limit > 0 && children(now).size() > r.query.limit) {
            TreeMap<String, Object> map = (TreeMap<String, Object>) children(now);
            Iterator<String> keys = map.descendingKeySet().iterator();
            String first = null;
            for (int n = 0; n < r.query.limit; n++) first = keys.next();
            now = new TreeMap<>(map.tailMap(first, true));
        }
        if (Objects.equals(now, r.last)) return;
        Map<String, Object> before = children(r.last), after = children(now);
        r.last = now;
        DatabaseReference ref = r.query.getRef();
        if (r.value != null) {
            DataSnapshot snapshot = new DataSnapshot(ref, now);
            post(r, () -> r.value.onDataChange(snapshot));
            return;
        }
        for (Map.Entry<String, Object> e : before.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            if (!after.containsKey(e.getKey())) post(r, () -> r.child.onChildRemoved(snapshot));
        }
        for (int pass = 0; pass < 2; pass++) {
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String prev = previous;
                Object old = before.get(e.getKey());
                if (pass == 0 && old == null) post(r, () -> r.child.onChildAdded(snapshot, prev));
                if (pass == 1 && old != null && !old.equals(e.getValue())) post(r, () -> r.child.onChildChanged(snapshot, prev));
                previous = e.getKey();
            }
        }
    }

    private static void post(Registration r, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) event.run();
        });
    }

    /** Turns a written value into a node: numbers as Long or Double, maps, lists and objects as maps. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        try {
            if (value instanceof Map) {
                // Any map key is turned into a string here, while Firebase refuses to write a map
                // whose keys are not strings.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putChild(map, "" + e.getKey(), e.getValue());
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) putChild(map, "" + i, list.get(i));
            } else {
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) putChild(map, f.getName(), f.get(value));
                }
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length > 0
                            || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                    m.setAccessible(true);
                    putChild(map, property(name.substring(prefix)), m.invoke(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot write " + value.getClass(), e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        Object node = toTree(value);
        if (node != null) map.put(key, node);
    }

    /** Property name of a getter/setter without its prefix: "Fname" -> "fname", "URL" -> "url". */
    private static String property(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /** A node as getValue() gives it: maps as HashMap, children keyed 0..n-1 as a List. */
    static Object plain(Object node) {
        Map<String, Object> map = children(node);
        if (map.isEmpty()) return node;
        int i = 0;
        for (String key : map.keySet()) {
            if (i >= 0) i = key.equals("" + i) ? i + 1 : -1;
        }
        // Only keys that are exactly 0..n-1 give a List here; Firebase also returns a List, with
        // nulls in the gaps, when every key is an integer and more than half of those from 0 to
        // the largest are present.
        if (i > 0) {
            List<Object> list = new ArrayList<>();
            for (Object child : map.values()) list.add(plain(child));
            return list;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), plain(e.getValue()));
        return copy;
    }

    /** A node as getValue(type) gives it; objects are made by their no-arg constructor, unknown properties ignored. */
    static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        // Any node becomes a string here, while Firebase throws a DatabaseException when asked for
        // a String from a number, boolean or map.
        if (type == String.class) return "" + plain(node);
        if (type == Long.class || type == long.class) return ((Number) node).longValue();
        if (type == Integer.class || type == int.class) return ((Number) node).intValue();
        if (type == Double.class || type == double.class) return ((Number) node).doubleValue();
        if (type == Boolean.class || type == boolean.class || type.isInstance(plain(node))) return plain(node);
        Map<String, Object> map = children(node);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
                    f.set(object, convert(map.get(f.getName()), f.getType()));
                }
            }
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if (!name.startsWith("set") || name.length() == 3 || m.getParameterTypes().length != 1) continue;
                String key = property(name.substring(3));
                if (map.containsKey(key)) {
                    m.setAccessible(true);
                    m.invoke(object, convert(map.get(key), m.getParameterTypes()[0]));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type, e);
        }
    }
}
