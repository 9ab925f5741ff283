// Stand-in for the Firebase Realtime Database client: a path in the one in-memory tree of this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference at a path below this one; the path may contain '/'. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Values.concat(path, Values.parsePath(pathString)));
    }

    /** Writes the value (a Map, String, Number or Boolean; null removes); the task is already complete. */
    public Task<Void> setValue(Object value) {
        database.setValue(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Sets each child in one write; keys may be paths, null values remove. */
    public Task<Void> updateChildren(Map<String, Object> children) {
        database.updateChildren(path, children);
        return Tasks.forResult(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    /** Registers the listener; it is first posted the current value, then each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /**
     * Runs doTransaction once, on the calling thread; the real client may run it several times,
     * off the main thread.
     */
    public void runTransaction(Transaction.Handler handler) {
        database.runTransaction(path, handler);
    }
}
