/*
 * Runs as a foreground service that keeps two floating windows over other apps, a small draggable
 * bubble and a wider action panel, of which one is shown at a time. Intents from
 * GuardOverlayPlugin drive it through onStartCommand: SHOW stores the status and client and
 * creates both windows, UPDATE stores them and refreshes the views and notification, and HIDE
 * removes the windows and stops the service. Panel buttons broadcast action ids back to the plugin
 * over LocalBroadcastManager, and some also bring MainActivity forward. The bubble position
 * persists in shared preferences, and a screen receiver hides the windows while the screen is off.
 */
package com.jalbelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * GuardOverlayService
 *
 * A foreground service that displays a floating overlay on top of all other apps.
 *
 * The overlay provides quick access to:
 * - Shift/Patrol status indicator
 * - Check Call action
 * - Start/Stop Patrol action
 * - Add Note action
 */
public class GuardOverlayService extends Service {

    private static final String TAG = "GuardOverlayService";
    private static final String CHANNEL_ID = "guard_overlay";
    /**
     * startForeground and updateOverlayStatus both post under this id, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2001;
    private static final String PREFS_NAME = "GuardOverlayPrefs";

    // Group the persistent shift notification is posted under
    private static final String NOTIFICATION_GROUP = "jalbelio_active_shift";

    // Actions
    public static final String ACTION_SHOW = "SHOW";
    /**
     * These action strings are the intent actions the plugin sets; onStartCommand compares them
     * with equals, and any other action only posts the foreground notification.
     */
    public static final String ACTION_HIDE = "HIDE";
    public static final String ACTION_UPDATE = "UPDATE";

    /**
     * Obtained in onCreate; both overlay windows are added to it and removed from it.
     */
    private WindowManager windowManager;
    /**
     * Both views are null until showOverlay runs and again after hideOverlay; showOverlay tests
     * collapsedView to decide whether the windows already exist.
     */
    private View collapsedView;
    private View expandedView;

    /**
     * True while the panel is the visible window; the screen receiver reads it to pick which view
     * to restore after unlock.
     */
    private boolean isExpanded = false;
    private String currentStatus = "shift"; // "shift" or "patrol"
    /**
     * Every SHOW or UPDATE intent replaces status, client name and client id together, turning
     * nulls into shift or empty strings; the values feed the views, the notification and each
     * broadcast action.
     */
    private String currentClientName = "";
    private String currentClientId = "";

    // Drag handling
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;
    private boolean isDragging = false;
    private long lastTapTime = 0;
    /**
     * Posted with a 300 ms delay on a single tap and removed by a second tap; it shares the
     * main-thread handler with the auto-collapse timer, which is why hideOverlay removes it from
     * that handler.
     */
    private final Runnable pendingToggleRunnable = this::toggleExpanded;
    /**
     * Movement beyond 10 px on either axis since the touch went down turns the gesture into a
     * drag; smaller jitter still counts as a tap.
     */
    private static final int CLICK_THRESHOLD = 10; // pixels
    private static final long DOUBLE_TAP_TIMEOUT = 300; // ms

    // Auto-collapse timer
    private Handler autoCollapseHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the scheduled collapse so it can be cancelled; null when no timer is pending.
     */
    private Runnable autoCollapseRunnable;
    private static final long AUTO_COLLAPSE_DELAY = 5000; // 5 seconds

    // Static flag for plugin to check
    private static boolean isVisible = false;

    // Screen state receiver
    private BroadcastReceiver screenReceiver;

    /**
     * Switch from the collapsed bubble to the expanded panel.
     */
    private void expand() {
        // The early return keeps a repeated expand from restarting the timer or moving the panel
        // again.
        if (isExpanded) return;

        isExpanded = true;
        collapsedView.setVisibility(View.GONE);
        expandedView.setVisibility(View.VISIBLE);
        updateExpandedStatus();
        // Clamping runs after the labels are set, so the measured size reflects the current text.
        adjustExpandedPosition();
        // The panel collapses on its own 5 seconds after opening unless a button or the close
        // control collapses it first; touches on the panel do not restart the timer.
        startAutoCollapseTimer();
    }

    private void collapse() {
        if (!isExpanded) return;

        isExpanded = false;
        expandedView.setVisibility(View.GONE);
        collapsedView.setVisibility(View.VISIBLE);
        cancelAutoCollapseTimer();
    }

    private void toggleExpanded() {
        if (isExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    // Keep the expanded panel inside the screen with an 8dp margin
    private void adjustExpandedPosition() {
        if (expandedView == null) return;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) expandedView.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // measure(0, 0) passes unspecified specs and gives the panel's natural size, and the 200dp
        // floor matches the width set in createExpandedView. Example at density 3 on a 1080 px
        // wide screen: width 600, maxX = 1080 - 600 - 24 = 456, so a saved x of 870 is pulled back
        // to 456.
        expandedView.measure(0, 0);
        int width = Math.max(expandedView.getMeasuredWidth(), dpToPx(200));
        int height = Math.max(expandedView.getMeasuredHeight(), dpToPx(200));
        int maxX = metrics.widthPixels - width - dpToPx(8);
        int maxY = metrics.heightPixels - height - dpToPx(8);
        params.x = Math.max(dpToPx(8), Math.min(params.x, maxX));
        params.y = Math.max(dpToPx(8), Math.min(params.y, maxY));
        // Only the panel moves here; the bubble keeps its own coordinates, so the two windows can
        // sit apart until the next drag ends.
        windowManager.updateViewLayout(expandedView, params);
    }

    private void startAutoCollapseTimer() {
        // Cancelling first keeps at most one collapse pending.
        cancelAutoCollapseTimer();
        autoCollapseRunnable = () -> collapse();
        autoCollapseHandler.postDelayed(autoCollapseRunnable, AUTO_COLLAPSE_DELAY);
    }

    private void cancelAutoCollapseTimer() {
        if (autoCollapseRunnable != null) {
            autoCollapseHandler.removeCallbacks(autoCollapseRunnable);
            autoCollapseRunnable = null;
        }
    }

    private void showOverlay() {
        // A second SHOW while the windows exist only refreshes them with the new status rather
        // than adding duplicate windows.
        if (collapsedView != null) {
            Log.d(TAG, "Overlay already showing, updating");
            updateOverlayStatus();
            return;
        }

        Log.d(TAG, "Creating overlay views");
        isVisible = true;
        createCollapsedView();
        createExpandedView();
        // Both windows exist from here on, and visibility alone decides which one the user sees,
        // starting with the bubble.
        isExpanded = false;
        collapsedView.setVisibility(View.VISIBLE);
        expandedView.setVisibility(View.GONE);
    }

    private void hideOverlay() {
        Log.d(TAG, "hideOverlay");
        isVisible = false;

        if (collapsedView != null) {
            // removeView throws if the window is not attached; the error is logged and the
            // reference is cleared anyway, so the next showOverlay builds fresh windows.
            try {
                windowManager.removeView(collapsedView);
            } catch (Exception e) {
                Log.e(TAG, "Error removing collapsed view: " + e.getMessage());
            }
            collapsedView = null;
        }

        if (expandedView != null) {
            try {
                windowManager.removeView(expandedView);
            } catch (Exception e) {
                Log.e(TAG, "Error removing expanded view: " + e.getMessage());
            }
            expandedView = null;
        }

        cancelAutoCollapseTimer();
        // Clears a tap toggle still waiting out its 300 ms delay, so it cannot run against the
        // now-null views.
        autoCollapseHandler.removeCallbacks(pendingToggleRunnable);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O onward; earlier
        // releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and
        // FLAG_LAYOUT_NO_LIMITS lets the window be placed partly off screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag and clamp code relies on.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private void createCollapsedView() {
        collapsedView = LayoutInflater.from(this).inflate(R.layout.overlay_collapsed, null);

        WindowManager.LayoutParams params = createLayoutParams();
        // A 56dp square; at density 2.75, dpToPx gives Math.round(154.0) = 154 px per side.
        params.width = dpToPx(56);
        params.height = dpToPx(56);

        int[] position = getSavedPosition();
        params.x = position[0];
        params.y = position[1];

        // The touch listener captures this same params object, so a drag changes it in place
        // before calling updateViewLayout.
        setupTouchListener(collapsedView, params);
        updateCollapsedIcon();
        windowManager.addView(collapsedView, params);
    }

    private void createExpandedView() {
        expandedView = LayoutInflater.from(this).inflate(R.layout.overlay_expanded, null);

        WindowManager.LayoutParams params = createLayoutParams();
        params.width = dpToPx(200);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The panel starts at the bubble's saved origin, and adjustExpandedPosition pulls it
        // inside the screen each time it expands.
        int[] position = getSavedPosition();
        params.x = position[0];
        params.y = position[1];

        setupExpandedViewListeners();
        updateExpandedStatus();
        windowManager.addView(expandedView, params);
    }

    // Drag moves the bubble; a single tap toggles the panel, a double tap opens the app
    private void setupTouchListener(View view, WindowManager.LayoutParams params) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Start-of-gesture snapshot of the window origin and the raw screen touch
                    // point; each move computes its offset against these.
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    isDragging = false;
                    return true;

                case MotionEvent.ACTION_MOVE: {
                    // Raw coordinates are relative to the screen, so the offset is not thrown off
                    // by the window moving under the finger.
                    int deltaX = (int) (event.getRawX() - initialTouchX);
                    int deltaY = (int) (event.getRawY() - initialTouchY);

                    if (Math.abs(deltaX) > CLICK_THRESHOLD || Math.abs(deltaY) > CLICK_THRESHOLD) {
                        isDragging = true;
                    }

                    if (isDragging) {
                        params.x = initialX + deltaX;
                        params.y = initialY + deltaY;

                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // The clamp keeps the whole bubble on screen; on a 1080 px wide screen
                        // with a 168 px bubble, x stays within 0 to 912.
                        params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - v.getWidth()));
                        params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - v.getHeight()));
                        windowManager.updateViewLayout(v, params);
                    }
                    return true;
                }

                case MotionEvent.ACTION_UP:
                    if (!isDragging) {
                        // Example: a tap at 0 ms posts the toggle for 300 ms; a second tap at 200
                        // ms gives 200 < 300, so it cancels the toggle and opens the app, and the
                        // panel never opens.
                        long now = System.currentTimeMillis();
                        // A single tap toggles the panel once no second tap follows, so the bubble
                        // stays up for the second tap, which opens the app instead. lastTapTime
                        // updates either way, so a quick third tap also opens the app.
                        if (now - lastTapTime < DOUBLE_TAP_TIMEOUT) {
                            autoCollapseHandler.removeCallbacks(pendingToggleRunnable);
                            openApp();
                        } else {
                            autoCollapseHandler.postDelayed(pendingToggleRunnable, DOUBLE_TAP_TIMEOUT);
                        }
                        lastTapTime = now;
                    } else {
                        // Only a finished drag is stored, and both windows read this stored origin
                        // when they are next created.
                        savePosition(params.x, params.y);

                        // Move the expanded panel along with the bubble
                        if (expandedView != null) {
                            WindowManager.LayoutParams expandedParams =
                                    (WindowManager.LayoutParams) expandedView.getLayoutParams();
                            expandedParams.x = params.x;
                            expandedParams.y = params.y;
                            windowManager.updateViewLayout(expandedView, expandedParams);
                        }
                    }
                    return true;

                default:
                    // Other events, such as ACTION_CANCEL, are not consumed; isDragging is reset
                    // at the next ACTION_DOWN.
                    return false;
            }
        });
    }

    private void setupExpandedViewListeners() {
        View closeButton = expandedView.findViewById(R.id.overlay_close_btn);
        // Each control is wired only if the layout contains a view with its id.
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> collapse());
        }

        View header = expandedView.findViewById(R.id.overlay_header);
        if (header != null) {
            header.setOnClickListener(v -> collapse());
        }

        View checkCallButton = expandedView.findViewById(R.id.overlay_btn_check_call);
        if (checkCallButton != null) {
            checkCallButton.setOnClickListener(v -> {
                sendAction("check_call");
                collapse();
            });
        }

        View patrolButton = expandedView.findViewById(R.id.overlay_btn_patrol);
        if (patrolButton != null) {
            patrolButton.setOnClickListener(v -> {
                // The choice depends on currentStatus, which this click does not change; the label
                // switches only when the plugin sends an UPDATE with the new status.
                String actionId = "patrol".equals(currentStatus) ? "stop_patrol" : "start_patrol";
                // Stopping a patrol also brings the app to the foreground
                if ("stop_patrol".equals(actionId)) {
                    openApp();
                }
                sendAction(actionId);
                collapse();
            });
        }

        View noteButton = expandedView.findViewById(R.id.overlay_btn_note);
        if (noteButton != null) {
            noteButton.setOnClickListener(v -> {
                openApp();
                sendAction("add_note");
                collapse();
            });
        }
    }

    private void updateCollapsedIcon() {
        if (collapsedView == null) return;

        ImageView icon = collapsedView.findViewById(R.id.overlay_icon);
        if (icon != null) {
            // Any status other than patrol, including an unknown string, shows the shift icon, and
            // the panel texts follow the same rule.
            icon.setImageResource("patrol".equals(currentStatus)
                    ? R.drawable.ic_overlay_patrol
                    : R.drawable.ic_overlay_shift);
        }
    }

    private void updateExpandedStatus() {
        if (expandedView == null) return;

        TextView statusText = expandedView.findViewById(R.id.overlay_status_text);
        if (statusText != null) {
            statusText.setText("patrol".equals(currentStatus) ? "On Patrol" : "On Shift");
        }

        TextView clientText = expandedView.findViewById(R.id.overlay_client_text);
        if (clientText != null) {
            clientText.setText(currentClientName);
            // An empty client name hides the client line entirely instead of leaving a blank row.
            clientText.setVisibility(currentClientName.isEmpty() ? View.GONE : View.VISIBLE);
        }

        TextView patrolText = expandedView.findViewById(R.id.overlay_btn_patrol_text);
        if (patrolText != null) {
            patrolText.setText("patrol".equals(currentStatus) ? "Stop Patrol" : "Start Patrol");
        }
    }

    private void updateOverlayStatus() {
        updateCollapsedIcon();
        updateExpandedStatus();

        // Re-posting under NOTIFICATION_ID replaces the foreground notification's text with the
        // new status and client.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, createNotification());
        }
    }

    private int[] getSavedPosition() {
        int[] position = new int[2];
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // By default the bubble sits 70dp in from the right edge and a third of the way down; on a
        // 1080x2340 screen at density 3 that gives x = 870 and y = 780.
        int defaultX = metrics.widthPixels - dpToPx(70);
        int defaultY = metrics.heightPixels / 3;
        position[0] = prefs.getInt("overlay_x", defaultX);
        position[1] = prefs.getInt("overlay_y", defaultY);
        return position;
    }

    private void savePosition(int x, int y) {
        // apply writes in the background, so the end of a drag does not wait on storage.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putInt("overlay_x", x)
                .putInt("overlay_y", y)
                .apply();
    }

    private int dpToPx(int dp) {
        // Rounded to the nearest pixel; 70dp at density 2.625 is 183.75, which becomes 184.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O onward; creating one with an id that already exists
        // updates that channel rather than adding another, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Shift Overlay", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Required for floating shift status overlay");
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        // Android 12 and later require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // reuses request code 0 each time the notification is rebuilt.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = "patrol".equals(currentStatus) ? "On Patrol" : "On Shift";
        // With a client, the text reads, for example, "Site A · Tracking your location".
        String text = currentClientName.isEmpty()
                ? "Tracking your location"
                : currentClientName + " \u00b7 Tracking your location";

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif_default)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setGroup(NOTIFICATION_GROUP)
                .setGroupSummary(true)
                .build();
    }

    // Hide the overlay while the screen is off and show it again once unlocked
    private void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    Log.d(TAG, "Screen off - hiding overlay");
                    // The views are only set to GONE, not removed, so the windows and the static
                    // visible flag remain and unlocking can show them again.
                    if (collapsedView != null) {
                        collapsedView.setVisibility(View.GONE);
                    }
                    if (expandedView != null) {
                        expandedView.setVisibility(View.GONE);
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    Log.d(TAG, "Device unlocked - showing overlay");
                    // ACTION_USER_PRESENT arrives after unlock rather than at screen-on, so the
                    // overlay stays hidden over the lock screen; only the view matching isExpanded
                    // is restored.
                    if (isExpanded) {
                        if (expandedView != null) {
                            expandedView.setVisibility(View.VISIBLE);
                        }
                    } else if (collapsedView != null) {
                        collapsedView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // These screen broadcasts reach only receivers registered at runtime, which is why the
        // registration is done in code during onCreate.
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                // unregisterReceiver throws for a receiver that is not registered; the error is
                // logged and the field is cleared either way.
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screen receiver: " + e.getMessage());
            }
            screenReceiver = null;
        }
    }

    private void openApp() {
        Log.d(TAG, "openApp");
        Intent mainIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP reuses
        // MainActivity when it is already on top instead of stacking another copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
    }

    private void sendAction(String actionId) {
        Log.d(TAG, "sendAction: " + actionId);

        Intent actionIntent = new Intent(GuardOverlayPlugin.ACTION_OVERLAY_EVENT);
        actionIntent.putExtra("action", actionId);
        // Neither value is null here, because the fields start as "" and every SHOW or UPDATE
        // replaces nulls with empty strings.
        actionIntent.putExtra("clientId", currentClientId);
        actionIntent.putExtra("clientName", currentClientName);
        // Delivered in-process to the plugin's receiver, which forwards it to JavaScript; if the
        // plugin is not loaded, no receiver gets it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(actionIntent);
    }

    public static boolean isOverlayVisible() {
        return isVisible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Set before any intent is handled, since onCreate runs before onStartCommand and
        // showOverlay adds its windows through this manager.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createNotificationChannel();
        registerScreenReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart after the process is killed delivers a null intent; the service
        // then stops instead of rebuilding an overlay without its status.
        if (intent == null) {
            Log.d(TAG, "onStartCommand: null intent, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "onStartCommand: action=" + action);

        // HIDE is handled before startForeground, so stopping never posts the notification first.
        if (ACTION_HIDE.equals(action)) {
            hideOverlay();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Start as foreground service first
        startForeground(NOTIFICATION_ID, createNotification());

        // SHOW and UPDATE read the same extras; SHOW goes on to create the windows when none
        // exist, while UPDATE only refreshes what is already there.
        if (ACTION_SHOW.equals(action)) {
            currentStatus = intent.getStringExtra("status");
            currentClientName = intent.getStringExtra("clientName");
            currentClientId = intent.getStringExtra("clientId");

            if (currentStatus == null) currentStatus = "shift";
            if (currentClientName == null) currentClientName = "";
            if (currentClientId == null) currentClientId = "";

            showOverlay();
        } else if (ACTION_UPDATE.equals(action)) {
            currentStatus = intent.getStringExtra("status");
            currentClientName = intent.getStringExtra("clientName");
            currentClientId = intent.getStringExtra("clientId");

            if (currentStatus == null) currentStatus = "shift";
            if (currentClientName == null) currentClientName = "";
            if (currentClientId == null) currentClientId = "";

            updateOverlayStatus();
        }

        // Sticky lets the system restart the service after killing it, and that restart takes the
        // null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removing the windows here means no overlay outlives the service, and it resets the
        // static visible flag that the plugin reads.
        hideOverlay();
        unregisterScreenReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so returning null refuses binding.
        return null;
    }

}
