package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id service (FCM can't be had here). It keeps one token for
 * this install in the app's preferences, made on first use and made anew after a delete, and
 * answers through play-services-tasks.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("token", token).commit();
        }
        // This task is already complete, unlike Firebase's, which fetches the token in the
        // background.
        return Tasks.forResult(new InstanceIdResult(token));
    }

    public synchronized void deleteInstanceId() {
        prefs().edit().remove("token").commit();
    }
}
