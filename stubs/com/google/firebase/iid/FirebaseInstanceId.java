// Stands in for Firebase Instance ID (com.google.firebase.iid), a push cloud that can't be reached:
// it hands out one token per app run, as the cloud would for this install.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString().replace("-", "");
    /**
     * A new token every run, where Firebase keeps an install's token across restarts.
     */
    private final String token = id.substring(0, 11) + ":APA91b" + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult(id, token));
    }
}
