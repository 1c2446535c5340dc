/*
 * Stand-in for Firebase Storage (not served; written from its callers). A reference is a path in
 * the bucket; putStream stores the stream's bytes as the file for that path under the upload
 * folder of FirebaseStorage.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    // pathString is relative to this reference; leading and trailing '/' are ignored.
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Reads the stream to its end and stores it, replacing an earlier upload to the same path.
     * The task has already completed when it is returned: with a snapshot, or with the
     * IOException that stopped the copy. The stream is not closed here.
     */
    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream) {
        File target = new File(root, path);
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            target.delete();
            return Tasks.forException(e);
        }
    }
}
