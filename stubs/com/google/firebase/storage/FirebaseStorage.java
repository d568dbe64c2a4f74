// Stand-in for Firebase Storage, a server that can't be had here: its files are those of a folder of
// this machine, stubs/storage/ unless the system property firebase.storage names another.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage", "stubs/storage")));
    }
}
