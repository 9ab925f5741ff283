// Stand-in for the Firebase Realtime Database client: one in-memory tree for this process
// (the running Application stands for the process, so that each test host starts empty).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the data tree and the value listeners. Writes change the tree at once; listeners
 * hear about it later, through posts to the main looper, in the order the writes happened.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static Object application;

    private final Object lock = new Object();
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase() {
    }

    /**
     * Needs no FirebaseApp, unlike the real getInstance, which throws when the default app is not
     * initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        Object current = android.app.ActivityThread.currentApplication();
        if (instance == null || application != current) {
            instance = new FirebaseDatabase();
            application = current;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Values.parsePath(""));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.parsePath(path));
    }

    void setValue(List<String> path, Object value) {
        Object node = Values.normalise(value);
        synchronized (lock) {
            Object oldRoot = root;
            root = Values.set(root, path, 0, node);
            notifyListeners(oldRoot);
        }
    }

    /** Sets every child (keys may be paths) in one write, so listeners hear of it once. */
    void updateChildren(List<String> path, Map<String, Object> children) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            writes.put(Values.concat(path, Values.parsePath(entry.getKey())),
                    Values.normalise(entry.getValue()));
        }
        synchronized (lock) {
            Object oldRoot = root;
            for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
                root = Values.set(root, write.getKey(), 0, write.getValue());
            }
            notifyListeners(oldRoot);
        }
    }

    /**
     * No read ever fails here, so onCancelled is never called; the real client calls it when a
     * read is denied.
     */
    void addListener(List<String> path, ValueEventListener listener) {
        synchronized (lock) {
            Registration registration = new Registration(path, listener);
            registrations.add(registration);
            postDataChange(registration);
        }
    }

    void removeListener(List<String> path, ValueEventListener listener) {
        synchronized (lock) {
            registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
        }
    }

    /** Runs doTransaction at once on the current data; onComplete is posted to the main looper. */
    void runTransaction(List<String> path, Transaction.Handler handler) {
        synchronized (lock) {
            Transaction.Result result = handler.doTransaction(new MutableData(Values.get(root, path)));
            boolean committed = result != null && result.isSuccess();
            if (committed) {
                setValue(path, result.getData().value());
            }
            DataSnapshot snapshot = new DataSnapshot(Values.lastKey(path), Values.get(root, path));
            post(() -> handler.onComplete(null, committed, snapshot));
        }
    }

    /** Called with the lock held, after the root changed from oldRoot. */
    private void notifyListeners(Object oldRoot) {
        // Only listeners at, above or below the written paths can see a different value.
        // A copy of the list, in case a post runs at once and its listener adds or removes one.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (!Objects.equals(Values.get(oldRoot, registration.path), Values.get(root, registration.path))) {
                postDataChange(registration);
            }
        }
    }

    /** Called with the lock held: posts the listener's current value. */
    private void postDataChange(Registration registration) {
        DataSnapshot snapshot = new DataSnapshot(Values.lastKey(registration.path),
                Values.get(root, registration.path));
        post(() -> {
            synchronized (lock) {
                if (!registrations.contains(registration)) {
                    return;
                }
            }
            registration.listener.onDataChange(snapshot);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
