/*
 * Bridges JavaScript calls to the floating overlay service, and carries the overlay's button
 * presses back to JavaScript. Each plugin method builds an Intent for GuardOverlayService whose
 * action (SHOW, HIDE or UPDATE) and extras say what to do, then resolves the call at once without
 * waiting for the service. In the other direction, load() registers a local receiver for the
 * action the service broadcasts and turns each broadcast into an overlayActionPerformed event for
 * listeners. The permission methods read Settings.canDrawOverlays, and isVisible reads a static
 * flag on the service.
 */
package com.jalbelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * GuardOverlayPlugin
 *
 * Capacitor plugin that controls the floating shift overlay.
 *
 * This plugin:
 * - show() - Start the floating overlay service
 * - hide() - Stop the floating overlay service
 * - updateStatus() - Update shift/patrol status of overlay
 * - checkPermission() - Check if overlay permission is granted
 * - requestPermission() - Open settings to request overlay permission
 * - isVisible() - Check if overlay is currently showing
 */
@CapacitorPlugin(name = "GuardOverlay")
public class GuardOverlayPlugin extends Plugin {

    private static final String TAG = "GuardOverlayPlugin";
    /**
     * GuardOverlayService.sendAction broadcasts under this action, and the filter in load() must
     * match it exactly for any overlay button press to reach JavaScript.
     */
    public static final String ACTION_OVERLAY_EVENT = "com.jalbelio.app.OVERLAY_ACTION";

    /**
     * Created in load() and unregistered in handleOnDestroy(), so it lives only as long as the
     * plugin; a broadcast sent while no receiver is registered reaches no listener.
     */
    private BroadcastReceiver actionReceiver;

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "GuardOverlayPlugin loaded");

        // Register receiver for overlay actions
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These extra keys match the ones set in GuardOverlayService.sendAction; the
                // action string, such as check_call or start_patrol, is forwarded under the key
                // actionId.
                String action = intent.getStringExtra("action");
                String clientId = intent.getStringExtra("clientId");
                String clientName = intent.getStringExtra("clientName");

                Log.d(TAG, "Received overlay action: " + action);

                JSObject data = new JSObject();
                data.put("actionId", action);
                // Null extras are left out of the event rather than sent as null, but empty
                // strings still pass, so a shift with no client yields clientId "".
                if (clientId != null) data.put("clientId", clientId);
                if (clientName != null) data.put("clientName", clientName);

                notifyListeners("overlayActionPerformed", data);
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_OVERLAY_EVENT);
        // LocalBroadcastManager delivers only within this app's process, which is where the
        // service sends from.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionReceiver);
        }
    }

    /**
     * Show the floating overlay.
     * Starts the foreground service with SYSTEM_ALERT_WINDOW.
     */
    @PluginMethod
    public void show(PluginCall call) {
        // Missing options fall back to shift and empty strings, so this path never hands the
        // service null extras.
        String status = call.getString("status", "shift");
        String clientName = call.getString("clientName", "");
        String clientId = call.getString("clientId", "");

        Log.d(TAG, "show() - status: " + status + ", clientName: " + clientName);

        // Check permission first
        if (!Settings.canDrawOverlays(getContext())) {
            call.reject("Overlay permission not granted");
            return;
        }

        Intent serviceIntent = new Intent(getContext(), GuardOverlayService.class);
        serviceIntent.setAction(GuardOverlayService.ACTION_SHOW);
        serviceIntent.putExtra("status", status);
        serviceIntent.putExtra("clientName", clientName);
        serviceIntent.putExtra("clientId", clientId);

        // From Android O a service that is meant to go foreground is started with
        // startForegroundService, and the service then calls startForeground in onStartCommand for
        // every action except HIDE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }

        // Resolving here only means the intent was dispatched; the service creates the overlay
        // views later.
        call.resolve();
    }

    /**
     * Hide the floating overlay.
     * Stops the foreground service.
     */
    @PluginMethod
    public void hide(PluginCall call) {
        Log.d(TAG, "hide()");

        // HIDE is sent with plain startService; the service removes both windows, leaves the
        // foreground state and stops itself.
        Intent serviceIntent = new Intent(getContext(), GuardOverlayService.class);
        serviceIntent.setAction(GuardOverlayService.ACTION_HIDE);
        getContext().startService(serviceIntent);

        call.resolve();
    }

    /**
     * Update the overlay status (shift/patrol).
     */
    @PluginMethod
    public void updateStatus(PluginCall call) {
        String status = call.getString("status", "shift");
        String clientName = call.getString("clientName", "");
        String clientId = call.getString("clientId", "");

        Log.d(TAG, "updateStatus() - status: " + status);

        // No permission check is made here, because UPDATE only rewrites the stored status and
        // client and refreshes existing views and the notification; only SHOW creates the overlay
        // windows.
        Intent serviceIntent = new Intent(getContext(), GuardOverlayService.class);
        serviceIntent.setAction(GuardOverlayService.ACTION_UPDATE);
        serviceIntent.putExtra("status", status);
        serviceIntent.putExtra("clientName", clientName);
        serviceIntent.putExtra("clientId", clientId);
        getContext().startService(serviceIntent);

        call.resolve();
    }

    /**
     * Check if overlay permission is granted.
     */
    @PluginMethod
    public void checkPermission(PluginCall call) {
        boolean granted = Settings.canDrawOverlays(getContext());

        Log.d(TAG, "checkPermission: " + granted);

        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    /**
     * Request overlay permission by opening system settings.
     */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // If permission is already held, the call resolves at once with granted true and no
        // settings screen opens.
        if (Settings.canDrawOverlays(getContext())) {
            // Already granted
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
        } else {
            // Open settings for overlay permission
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName())
            );

            Log.d(TAG, "Opening overlay permission settings");
            // Capacitor keeps the call and invokes the @ActivityCallback method named here once
            // the user leaves the settings screen.
            startActivityForResult(call, intent, "handlePermissionResult");
        }
    }

    /**
     * Handle the result from the permission request settings screen.
     */
    @ActivityCallback
    private void handlePermissionResult(PluginCall call, ActivityResult result) {
        // Returns without resolving when Capacitor supplies no saved call.
        if (call == null) {
            Log.e(TAG, "handlePermissionResult: call is null");
            return;
        }

        // Check permission again after user returns from settings
        boolean granted = Settings.canDrawOverlays(getContext());

        Log.d(TAG, "Permission result: " + granted);

        // The ActivityResult is not consulted; the answer comes only from re-reading
        // canDrawOverlays, and the call resolves, never rejects, with either value.
        JSObject data = new JSObject();
        data.put("granted", granted);
        call.resolve(data);
    }

    /**
     * Check if overlay is currently visible.
     */
    @PluginMethod
    public void isVisible(PluginCall call) {
        // Reading a static field needs no binding to the service; it turns true when the overlay
        // windows are created and false when they are removed, and turning the screen off does not
        // change it.
        boolean visible = GuardOverlayService.isOverlayVisible();

        JSObject result = new JSObject();
        result.put("visible", visible);
        call.resolve(result);
    }
}
