// Stand-in for Firebase's FirebaseInstanceId (the SDK needs Google Play services and Google's
// servers): hands out one token, made once for this install, through a completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // This task is already complete, unlike Firebase's, which finishes later.
        return Tasks.forResult((InstanceIdResult) () -> token);
    }
}
