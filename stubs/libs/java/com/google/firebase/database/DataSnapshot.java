// Stand-in for Firebase Realtime Database's snapshot: a copy of one node of the in-memory tree.
package com.google.firebase.database;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = FirebaseDatabase.copy(value);
    }

    public String getKey() {
        return ref.getKey();
    }

    // Maps come back as HashMaps (in insertion order), whole numbers as Long.
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
