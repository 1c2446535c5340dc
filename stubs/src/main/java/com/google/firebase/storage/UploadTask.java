/*
 * Stand-in for Firebase Storage (not served; written from its callers). Only the snapshot type of
 * a finished upload is used, and its callers read nothing from it.
 */
package com.google.firebase.storage;

public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
