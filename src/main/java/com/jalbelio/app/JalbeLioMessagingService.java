package com.jalbelio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.car.app.connection.CarConnection;
import androidx.car.app.notification.CarAppExtender;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Push service that passes every message on to Capacitor's push
 * handling, posts an in-car read-aloud alert while Android Auto is
 * connected (data keys car_read=1, car_title, car_body,
 * car_incident_id), and sends a receipt beacon to the paired server
 * when the data asks for one.
 */
public class JalbeLioMessagingService
    extends com.capacitorjs.plugins.pushnotifications.MessagingService
{
    private static final String TAG = "JalbeLioCar";

    /**
     * Reads must use the same preferences file name and keys as wherever these values are stored.
     */
    private static final String PREFS_NAME = "GuardCorePrefs";
    private static final String KEY_AA_CONNECTION = "aa_connection_type";
	private static final String KEY_SERVER_URL = "server_url";
    private static final String CAR_CHANNEL_ID = "jalbelio_car_alerts";

    // Receipt-beacon data keys.
    private static final String DATA_ACTION = "action";
    private static final String ACTION_RECEIPT_BEACON = "receipt_beacon";
    private static final String DATA_USER_ID = "user_id";
    private static final String DATA_NOTIFICATION_ID = "notification_id";
    private static final String DATA_SIG = "sig";

    // Car alert data keys.
    private static final String DATA_CAR_READ = "car_read";
    private static final String DATA_CAR_BODY = "car_body";
    private static final String DATA_CAR_TITLE = "car_title";
    private static final String DATA_CAR_INCIDENT_ID = "car_incident_id";

    /**
     * Same-incident id means same notification id, so redelivery won't
     * stack. Alerts without an id always use one fixed id so each new
     * one REPLACES the last rather than stacking.
     */
    private int carNotificationId(Map<String, String> data) {
        // Equal incident ids hash to equal notification ids, so a redelivered alert replaces the
        // shown one. The id is not trimmed, so " 12" and "12" give different ids.
        String incidentId = data.get(DATA_CAR_INCIDENT_ID);
        if (incidentId == null || incidentId.trim().isEmpty()) {
            return "jalbelio_car".hashCode();
        }
        return ("jalbelio_car_" + incidentId).hashCode();
    }

    /** Ensure the car channel exists (idempotent; no-op pre-O). */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // Returns early once the channel exists. Android keeps a channel's importance fixed after
        // creation, so changing IMPORTANCE_HIGH below has no effect on installed devices.
        if (nm.getNotificationChannel(CAR_CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CAR_CHANNEL_ID,
            "In-car alerts",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Incident alerts read aloud while connected to Android Auto.");
        nm.createNotificationChannel(channel);
    }

    /**
     * Reads the stored Android Auto connection type; native and projection
     * count as connected.
     */
    private boolean isConnectedToCar() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing value reads as not connected.
        int connection = prefs.getInt(KEY_AA_CONNECTION, CarConnection.CONNECTION_TYPE_NOT_CONNECTED);
        return connection == CarConnection.CONNECTION_TYPE_NATIVE
            || connection == CarConnection.CONNECTION_TYPE_PROJECTION;
    }

    private void maybePostCarAlert(Map<String, String> data) {
        // Only the exact string "1" turns the alert on. "true" or " 1" does not.
        if (data == null || !"1".equals(data.get(DATA_CAR_READ))) {
            return;
        }
        // Only post while a car is connected.
        if (!isConnectedToCar()) {
            return;
        }
        String body = data.get(DATA_CAR_BODY);
        // A blank body posts nothing, while a blank title falls back to "JalbeLio".
        if (body == null || body.trim().isEmpty()) {
            return;
        }
        String title = data.get(DATA_CAR_TITLE);
        if (title == null || title.trim().isEmpty()) {
            title = "JalbeLio";
        }

        ensureChannel();

        // Single MessagingStyle message with an explicit dispatcher
        // sender, so it is shown as a messaging notification.
        long postedAt = System.currentTimeMillis();
        Person dispatcher = new Person.Builder()
            .setName("JalbeLio Dispatch")
            .build();
        // MessagingStyle needs the device user as its own Person. The dispatcher is the sender of
        // the single message.
        Person self = new Person.Builder()
            .setName("You")
            .build();

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(self)
            .setConversationTitle(title)
            .addMessage(body, postedAt, dispatcher);

        PendingIntent contentIntent = openAppIntent();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CAR_CHANNEL_ID)
            .setSmallIcon(ResourceIds.drawable.ic_notif_default)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .extend(
                new CarAppExtender.Builder()
                    .setContentTitle(title)
                    .setContentText(body)
                    .setImportance(NotificationManagerCompat.IMPORTANCE_HIGH)
                    .build()
            );

        try {
            NotificationManagerCompat.from(this)
                .notify(carNotificationId(data), builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted.
            Log.w(TAG, "Car alert not posted, notifications permission missing");
        }
    }

    /**
     * Sends the push receipt beacon to the paired server when the data
     * carries action=receipt_beacon with user_id, notification_id and sig.
     * Nothing is sent when no server URL is stored.
     */
    private void maybeSendReceiptBeacon(Map<String, String> data) {
        if (data == null
                || !ACTION_RECEIPT_BEACON.equals(data.get(DATA_ACTION))) {
            return;
        }
        String userId = data.get(DATA_USER_ID);
        String notificationId = data.get(DATA_NOTIFICATION_ID);
        String sig = data.get(DATA_SIG);
        // Keys must be present, but empty strings still pass and are posted as they are.
        if (userId == null || notificationId == null || sig == null) {
            return; // malformed data payload — nothing to POST
        }
        String serverUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(KEY_SERVER_URL, null);
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            return; // nothing paired yet
        }
        String baseUrl = serverUrl.trim();
        // Strip trailing slashes.
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // http→https upgrade (no local-dev allowance here), and
        // https:// added when there is no scheme.
        if (baseUrl.startsWith("http://")) {
            baseUrl = "https://" + baseUrl.substring("http://".length());
        } else if (!baseUrl.startsWith("https://")) {
            baseUrl = "https://" + baseUrl;
        }

        final String finalBaseUrl = baseUrl;
        // POST on a worker thread, waiting at most 7s for it
        // (3s each of connect/read timeout).
        Thread t = new Thread(
            () -> postReceiptBeacon(finalBaseUrl, userId, notificationId, sig)
        );
        t.start();
        try {
            // onMessageReceived blocks here for at most 7 s. The timeouts add up to 6 s, with
            // about 1 s spare for the write. After the wait the thread may keep running, and its
            // outcome is not checked.
            t.join(7000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private PendingIntent openAppIntent() {
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        open.setFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Request code 0 and an equal intent mean every alert shares one PendingIntent, which
        // UPDATE_CURRENT refreshes. Apps targeting Android 12 or later must set FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        return PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Best-effort POST of the receipt beacon; failures are only logged.
     */
    private void postReceiptBeacon(
        String baseUrl, String userId, String notificationId, String sig
    ) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + "/wp-admin/admin-ajax.php");
            // Every value is form-encoded, so a space in sig is sent as "+".
            String body = "action=" + URLEncoder.encode("guard_push_received_receipt", "UTF-8")
                + "&user_id=" + URLEncoder.encode(userId, "UTF-8")
                + "&notification_id="
                + URLEncoder.encode(notificationId, "UTF-8")
                + "&sig=" + URLEncoder.encode(sig, "UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"
            );
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            // Reading the status completes the request. The response body is never read, and a
            // status other than 200 is only logged.
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "Receipt beacon HTTP " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "Receipt beacon POST failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Capacitor's handling runs first and always. Each step below has its own try, so a
        // car-alert failure cannot stop the receipt beacon.
        super.onMessageReceived(remoteMessage);
        try {
            maybePostCarAlert(remoteMessage.getData());
        } catch (Exception e) {
            Log.w(TAG, "Car read-aloud notification failed: " + e.getMessage());
        }
        try {
            maybeSendReceiptBeacon(remoteMessage.getData());
        } catch (Exception e) {
            Log.w(TAG, "Receipt beacon failed: " + e.getMessage());
        }
    }
}
