/*
 * Stand-in for Firebase Storage (not served; written from its callers). Uploads are kept on the
 * device: the object "<path>" is stored as the file <files dir>/uploads/<path>.
 */
package com.google.firebase.storage;

import com.miterio.idexpert_c.controller.IDExpertApplication;

import java.io.File;

public class FirebaseStorage {
    static final String UPLOAD_DIR = "uploads";

    private FirebaseStorage() {
    }

    // The bucket only names the cloud store; every bucket is kept in the same local folder.
    public static FirebaseStorage getInstance(String bucket) {
        return new FirebaseStorage();
    }

    // The root of the bucket
    public StorageReference getReference() {
        return new StorageReference(new File(IDExpertApplication.appContext.getFilesDir(), UPLOAD_DIR), "");
    }
}
