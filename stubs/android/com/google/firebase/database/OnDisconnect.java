// Stand-in for the Firebase Realtime Database client (in-memory, one process): nothing ever disconnects.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Writes planned for a disconnect; within one process there is none, so nothing is recorded. */
public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }
}
