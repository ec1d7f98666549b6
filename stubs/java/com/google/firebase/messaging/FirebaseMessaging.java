/*
 * Stand-in for Firebase Cloud Messaging (a push service that can't be had here): only the members
 * that HomeActivity calls. A subscription is logged under the tag "FirebaseMessaging" and answered
 * with a completed Task of the served play-services-tasks; no message ever arrives.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to " + topic);
        return Tasks.forResult(null);
    }
}
