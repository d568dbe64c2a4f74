// Stand-in for Firebase Firestore (see FirebaseFirestore): one document of the in-memory store.
// Whole numbers are stored as Long, as the service reads them back.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    private DocumentSnapshot snapshot() {
        Map<String, Object> data = collection.documents().get(id);
        return new DocumentSnapshot(id, data == null ? null : new HashMap<>(data));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /**
     * A FieldValue.delete() in data just leaves the field out here, whereas Firestore's set
     * rejects it.
     */
    public Task<Void> set(Map<String, Object> data) {
        collection.documents().put(id, new HashMap<>());
        return update(data);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> fields = collection.documents().get(id);
        if (fields == null) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + id));
        }
        // Each key is one top-level field; Firestore's update reads a dotted key as a path into
        // nested maps.
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            if (value == FieldValue.delete()) fields.remove(field.getKey());
            else fields.put(field.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        for (EventListener<DocumentSnapshot> listener : listeners()) deliver(listener);
        return Tasks.forResult(null);
    }

    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        listeners().add(listener);
        deliver(listener);
    }

    private List<EventListener<DocumentSnapshot>> listeners() {
        return collection.store.listeners.computeIfAbsent(collection.name + "/" + id, k -> new ArrayList<>());
    }

    private void deliver(EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = snapshot();
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
    }
}
