// Stand-in for the Firebase Realtime Database client: data read from the one in-memory tree of this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The data at one path at one moment; it does not change when the tree changes later. */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        return key;
    }

    /** The snapshot at a path below this one; the path may contain '/'. */
    public DataSnapshot child(String path) {
        List<String> keys = Values.parsePath(path);
        return keys.isEmpty() ? this : new DataSnapshot(Values.lastKey(keys), Values.get(value, keys));
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        // Key order is plain string order, so "10" precedes "9"; the real client sorts numeric
        // keys as numbers.
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** The value as the given type (null if there is none); a map comes as a copy. */
    public <T> T getValue(Class<T> type) {
        return Values.convert(value, type);
    }
}
