// Stand-in for Firebase Storage (see FirebaseStorage): a file of the storage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String name) {
        return new StorageReference(new File(file, name));
    }

    /**
     * A missing file fails with FileNotFoundException here, where Firebase Storage fails with a
     * StorageException.
     */
    public Task<StorageMetadata> getMetadata() {
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException(file.getPath()));
        return Tasks.forResult(new StorageMetadata(file.lastModified()));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException(file.getPath() + " is larger than " + maxDownloadSizeBytes + " bytes");
            }
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
