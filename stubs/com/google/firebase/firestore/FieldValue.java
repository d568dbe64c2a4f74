// Stand-in for Firebase Firestore (see FirebaseFirestore): the marker that update() takes to remove a field.
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue DELETE = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
