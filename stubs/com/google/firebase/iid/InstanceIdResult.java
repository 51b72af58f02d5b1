package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result (FCM can't be had here): holds this install's token.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /**
     * Firebase's InstanceIdResult also offers getId(); this stub keeps only the token.
     */
    public String getToken() {
        return token;
    }
}
