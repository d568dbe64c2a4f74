// Stand-in for Firebase Firestore (see FirebaseFirestore): a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {

    final FirebaseFirestore store;
    final String name;

    CollectionReference(FirebaseFirestore store, String name) {
        this.store = store;
        this.name = name;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(this, id);
    }

    Map<String, Map<String, Object>> documents() {
        return store.collections.computeIfAbsent(name, k -> new HashMap<>());
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        // Lists documents in HashMap order, unlike Firestore, which orders a collection's
        // documents by id.
        for (Map.Entry<String, Map<String, Object>> d : documents().entrySet()) {
            list.add(new QueryDocumentSnapshot(d.getKey(), new HashMap<>(d.getValue())));
        }
        return Tasks.forResult(new QuerySnapshot(list));
    }
}
