// Stand-in for the Firebase Realtime Database client: transactions on the one in-memory tree of this process.
package com.google.firebase.database;

public class Transaction {

    private Transaction() {
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public static Result abort() {
        return new Result(false, null);
    }

    /** What doTransaction decided: commit the given data, or leave the tree as it is. */
    public static class Result {
        private final boolean success;
        private final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }

        boolean isSuccess() {
            return success;
        }

        MutableData getData() {
            return data;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
