/*
 * Runs a live view session through start intents. A START intent puts the service in the
 * foreground with its notification, records the session uid and adds the overlay control. Any
 * other start, including STOP or a null intent, removes the control, drops the notification and
 * ends the service. The control's click listener broadcasts an event tagged with the stored uid,
 * so sessionUid is set before the control is added. onCreate gets the WindowManager and the
 * notification channel that these later steps rely on, and onDestroy removes the overlay if it is
 * still attached.
 */
package com.jalbelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * LiveViewService
 *
 * A foreground service that runs while a live view session is on. It shows an ongoing
 * notification and a small "Stop Live View" control over other apps. A tap on the control tells
 * GuardLiveViewPlugin; the service itself stops only when the app sends STOP.
 */
public class LiveViewService extends Service {

    private static final String TAG = "LiveViewService";
    private static final String CHANNEL_ID = "guard_live_view";
    private static final int NOTIFICATION_ID = 2002;

    // Actions
    public static final String ACTION_START = "START";
    public static final String ACTION_STOP = "STOP";

    private WindowManager windowManager;
    private View controlView;
    /**
     * Session id carried on every broadcast event; a missing extra is stored as an empty string,
     * so it is never null.
     */
    private String sessionUid = "";

    private void showControl() {
        // A second START while the control is shown adds nothing, so this service instance holds
        // at most one overlay window.
        if (controlView != null) return;

        TextView control = new TextView(this);
        control.setText("Stop Live View");
        control.setTextColor(Color.WHITE);
        control.setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
        // Eight density-independent pixels converted to pixels, e.g. density 2.0 gives 16 px on
        // every side.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        control.setPadding(padding, padding, padding, padding);
        control.setOnClickListener(v -> sendAction("stop"));

        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older releases use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath, and WRAP_CONTENT sizes the
        // window to the label.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        controlView = control;
        windowManager.addView(controlView, params);
    }

    private void hideControl() {
        if (controlView != null) {
            try {
                windowManager.removeView(controlView);
            } catch (Exception e) {
                Log.e(TAG, "Error removing live view control: " + e.getMessage());
            }
            // The field is cleared even when removal fails, so a later showControl adds a fresh
            // view instead of returning early.
            controlView = null;
        }
    }

    private void sendAction(String actionId) {
        Log.d(TAG, "sendAction: " + actionId);
        Intent actionIntent = new Intent(GuardLiveViewPlugin.ACTION_LIVE_VIEW_EVENT);
        actionIntent.putExtra("action", actionId);
        actionIntent.putExtra("sessionUid", sessionUid);
        // LocalBroadcastManager delivers only to receivers registered in this process; the only
        // action id sent here is "stop".
        LocalBroadcastManager.getInstance(this).sendBroadcast(actionIntent);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; below that the builder's CHANNEL_ID is ignored and the
        // priority set on the notification applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Live View", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while a live view session is running");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; a tap on the
        // notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Live View")
                .setContentText("Live view is on")
                .setSmallIcon(R.drawable.ic_notif_default)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "onStartCommand: action=" + action);

        if (ACTION_START.equals(action)) {
            // The channel created in onCreate must already exist when this call posts the
            // notification.
            startForeground(NOTIFICATION_ID, createNotification());
            String uid = intent.getStringExtra("sessionUid");
            sessionUid = uid == null ? "" : uid;
            showControl();
            // With START_NOT_STICKY the system does not recreate the service after its process is
            // killed unless start intents are still pending.
            return START_NOT_STICKY;
        }

        // STOP, or a restart without an intent: nothing is running any more.
        hideControl();
        // stopForeground(true) also removes the ongoing notification; stopSelf then leads to
        // onDestroy, whose hideControl finds the field already null.
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        hideControl();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start intents.
        return null;
    }
}
