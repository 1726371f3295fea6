// Stand-in for Firebase Realtime Database, a hosted database that does not run here: one
// in-memory tree per process. Writes take effect at once; child events go to the listeners on
// the main thread, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * Children keep insertion order, which child events and previousChildName follow; Firebase
     * orders children by key.
     */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final DatabaseReference ref;
        final ChildEventListener listener;

        Registration(DatabaseReference ref, ChildEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Collections.emptyList(), path);
    }

    // Deep copy as the database stores values: maps as LinkedHashMaps without empty maps,
    // whole numbers as Long.
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> children(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(segment) : null;
        }
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(value -> value instanceof Map && prune((Map<String, Object>) value));
        return node.isEmpty();
    }

    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        List<Map<String, Object>> before = new ArrayList<>();
        for (Registration registration : registrations) {
            Object children = copy(children(registration.ref.path));
            before.add(children == null ? Collections.emptyMap() : (Map<String, Object>) children);
        }
        // Lists and other objects are stored as given; Firebase turns objects into maps and lists
        // into children keyed by index.
        Object stored = copy(value);
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) {
                root.putAll((Map<String, Object>) stored);
            }
        } else {
            Map<String, Object> node = root;
            for (String segment : path.subList(0, path.size() - 1)) {
                Object child = node.get(segment);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(segment, child);
                }
                node = (Map<String, Object>) child;
            }
            if (stored == null) {
                node.remove(path.get(path.size() - 1));
            } else {
                node.put(path.get(path.size() - 1), stored);
            }
            prune(root);
        }
        for (int i = 0; i < registrations.size(); i++) {
            Registration registration = registrations.get(i);
            Map<String, Object> old = before.get(i);
            Map<String, Object> now = children(registration.ref.path);
            String previous = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                Object oldValue = old.get(entry.getKey());
                if (oldValue == null) {
                    post(registration, entry.getKey(), entry.getValue(), previous, true);
                } else if (!oldValue.equals(entry.getValue())) {
                    post(registration, entry.getKey(), entry.getValue(), previous, false);
                }
                previous = entry.getKey();
            }
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(registration.ref.child(entry.getKey()), entry.getValue());
                    deliver(registration, () -> registration.listener.onChildRemoved(snapshot));
                }
            }
        }
    }

    // The value of an existing or added child is copied now, so later writes don't change it.
    private void post(Registration registration, String key, Object value, String previous, boolean added) {
        DataSnapshot snapshot = new DataSnapshot(registration.ref.child(key), value);
        deliver(registration, added
                ? () -> registration.listener.onChildAdded(snapshot, previous)
                : () -> registration.listener.onChildChanged(snapshot, previous));
    }

    // Nothing reaches a listener after it has been removed.
    private void deliver(Registration registration, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!registrations.contains(registration)) {
                    return;
                }
            }
            event.run();
        });
    }

    synchronized void addListener(DatabaseReference ref, ChildEventListener listener) {
        Registration registration = new Registration(ref, listener);
        registrations.add(registration);
        String previous = null;
        for (Map.Entry<String, Object> entry : children(ref.path).entrySet()) {
            post(registration, entry.getKey(), entry.getValue(), previous, true);
            previous = entry.getKey();
        }
    }

    synchronized void removeListener(DatabaseReference ref, ChildEventListener listener) {
        registrations.removeIf(registration -> registration.listener == listener && registration.ref.path.equals(ref.path));
    }
}
