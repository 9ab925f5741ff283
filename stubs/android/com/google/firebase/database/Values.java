// Stand-in for the Firebase Realtime Database client: helpers for the one in-memory tree of this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Paths and values of the in-memory tree. A node is a String, Long, Double, Boolean or a
 * TreeMap of String keys to nodes; null means "no data". A map that is part of the tree is
 * never changed: a write builds new maps along its path, so a subtree taken at some moment
 * keeps that moment's data.
 */
final class Values {

    private Values() {
    }

    /** Splits "a/b/c" into its keys; empty segments are skipped, so "" and "/" are the root. */
    static List<String> parsePath(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return Collections.unmodifiableList(keys);
    }

    static List<String> concat(List<String> parent, List<String> child) {
        List<String> keys = new ArrayList<>(parent);
        keys.addAll(child);
        return Collections.unmodifiableList(keys);
    }

    /** The last key of the path, or null for the root. */
    static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Turns a value given by the app into a node: Integer/Short/Byte to Long, Float to Double. */
    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                // Only empty keys and '/' are refused; the real client also refuses '.', '#', '$',
                // '[' and ']'.
                if (!(key instanceof String) || ((String) key).isEmpty() || ((String) key).contains("/")) {
                    throw new IllegalArgumentException("Invalid key in map: " + key);
                }
                Object child = normalise(entry.getValue());
                if (child != null) {
                    map.put((String) key, child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // The real client also takes Lists and plain Java objects; here they throw.
        throw new IllegalArgumentException("This stand-in stores only String, Number, Boolean and Map"
                + " values, not " + value.getClass().getName());
    }

    /** The node at the path below the given node, or null if there is none. */
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Returns a new node equal to the given one with the value put at the path (null removes).
     * Maps on the path are copied, never changed; a map left without children is removed.
     */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(index);
        Object child = set(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A deep copy the app may change: maps become LinkedHashMaps in key order. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    /** Reads a node as the given type, converting numbers the way the real client does. */
    static <T> T convert(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        // A map comes back only as a Map here; the real client can also fill a plain Java object
        // from it.
        if (node instanceof Map) {
            Object copy = copy(node);
            if (type.isInstance(copy)) {
                return type.cast(copy);
            }
        } else if (type.isInstance(node)) {
            return type.cast(node);
        } else if (node instanceof Number) {
            Number number = (Number) node;
            if (type == Double.class) {
                return type.cast(number.doubleValue());
            }
            if (type == Long.class) {
                return type.cast(number.longValue());
            }
            if (type == Integer.class) {
                return type.cast(number.intValue());
            }
            if (type == Float.class) {
                return type.cast(number.floatValue());
            }
        }
        throw new IllegalArgumentException("Failed to convert value of type "
                + node.getClass().getName() + " to " + type.getName());
    }
}
