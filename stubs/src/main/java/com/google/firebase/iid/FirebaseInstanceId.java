// Stand-in for the Firebase instance id library: the push service is not rebuilt; the token is made on the device, once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current;
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                // Held only in memory, whereas the library keeps the token across restarts until
                // it is deleted.
                token = UUID.randomUUID().toString();
            }
            current = token;
        }
        Task<InstanceIdResult> task = new Task<>();
        task.setResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
        return task;
    }
}
