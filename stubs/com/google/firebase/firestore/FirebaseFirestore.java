// Stand-in for Firebase Firestore, a server that can't be had here: an in-memory document store
// shared by every getInstance() of the process. Only the members the app calls.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // collection name -> document id -> fields
    final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    // "collection/document" -> its snapshot listeners
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }
}
