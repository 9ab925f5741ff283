// Stand-in for the Firebase Realtime Database client: listener for the one in-memory tree of this process.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
