// Stand-in for the Firebase Realtime Database client: the data a transaction works on (in-memory, one process).
package com.google.firebase.database;

import java.util.List;

/** The data of one transaction; a child shares it, so writing to a child writes to the whole. */
public class MutableData {

    private final MutableData top;
    private final List<String> path;
    private Object data;

    MutableData(Object data) {
        this.top = this;
        this.path = Values.parsePath("");
        this.data = data;
    }

    private MutableData(MutableData top, List<String> path) {
        this.top = top;
        this.path = path;
    }

    /** The data at a path below this one; the path may contain '/'. */
    public MutableData child(String pathString) {
        return new MutableData(top, Values.concat(path, Values.parsePath(pathString)));
    }

    public <T> T getValue(Class<T> type) {
        return Values.convert(value(), type);
    }

    /** Sets the value here (a Map, String, Number or Boolean; null removes). */
    public void setValue(Object value) {
        top.data = Values.set(top.data, path, 0, Values.normalise(value));
    }

    Object value() {
        return Values.get(top.data, path);
    }
}
