/*
 * Builds a notification builder bound to a channel. The channel-id constructor needs API 26 or
 * later.
 */
package com.veltalix.capacitor_background_geolocation;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationSupport {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
