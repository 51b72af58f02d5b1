/*
 * Creates an Android notification channel from an id, a visible title and an importance level in
 * one static call.
 */
package app.core;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String channelId, CharSequence title, int importance) {
        return new NotificationChannel(channelId, title, importance);
    }
}
