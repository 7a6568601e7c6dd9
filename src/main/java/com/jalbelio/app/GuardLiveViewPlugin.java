/*
 * Connects JavaScript to LiveViewService. start and stop send START and STOP intents carrying
 * session and REST details, and uploadMaster hands a checked file to GuardLiveViewUploader. In the
 * other direction, load registers a receiver on the local broadcast manager. That receiver
 * forwards each ACTION_LIVE_VIEW_EVENT broadcast to JavaScript as a liveViewActionPerformed event,
 * and handleOnDestroy unregisters it. start refuses to run unless the app may draw overlays.
 */
package com.jalbelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Capacitor plugin for Live View functionality.
 * Controls the LiveViewService from JavaScript.
 */
@CapacitorPlugin(name = "GuardLiveView")
public class GuardLiveViewPlugin extends Plugin {

    private static final String TAG = "GuardLiveViewPlugin";

    // Action constants for communication between Service and WebView
    public static final String ACTION_LIVE_VIEW_EVENT = "com.jalbelio.app.LIVE_VIEW_ACTION";

    /**
     * Null until load runs, which is why handleOnDestroy checks it before unregistering.
     */
    private BroadcastReceiver actionReceiver;

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "GuardLiveViewPlugin loaded");

        // Setup receiver for action events from LiveViewService
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing action extra gives a null actionId, which is passed on as is; a
                // missing sessionUid is left out of the event entirely.
                String actionId = intent.getStringExtra("action");
                String sessionUid = intent.getStringExtra("sessionUid");
                Log.d(TAG, "Received live view action: " + actionId);

                JSObject data = new JSObject();
                data.put("actionId", actionId);
                if (sessionUid != null) {
                    data.put("sessionUid", sessionUid);
                }
                // The event name must match the name JavaScript listeners subscribe to.
                notifyListeners("liveViewActionPerformed", data);
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_LIVE_VIEW_EVENT);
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
     * Check if Live View is available (always true on Android)
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Always true; no device or permission check is made here.
        result.put("available", true);
        call.resolve(result);
    }

    /**
     * Start the Live View service.
     * Requires overlay permission to be granted.
     */
    @PluginMethod
    public void start(PluginCall call) {
        // Missing options default to empty strings, so the service always receives all four
        // extras, possibly empty.
        String sessionUid = call.getString("sessionUid", "");
        String restUrl = call.getString("restUrl", "");
        String nonce = call.getString("nonce", "");
        String cookie = call.getString("cookie", "");

        Log.d(TAG, "start() - sessionUid: " + sessionUid);

        // Check for overlay permission
        if (!Settings.canDrawOverlays(getContext())) {
            // Rejecting here, before any intent is built, means the service is not contacted
            // without overlay permission.
            call.reject("Overlay permission not granted");
            return;
        }

        // Start the service
        Intent serviceIntent = new Intent(getContext(), LiveViewService.class);
        // LiveViewService reads this action string to tell a start from a stop.
        serviceIntent.setAction("START");
        serviceIntent.putExtra("sessionUid", sessionUid);
        serviceIntent.putExtra("restUrl", restUrl);
        serviceIntent.putExtra("nonce", nonce);
        serviceIntent.putExtra("cookie", cookie);

        // From API 26 (O) on, startForegroundService is used, and Android then expects the service
        // to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }

        // Resolves once the start request is sent, not once the service is running.
        call.resolve();
    }

    /**
     * Stop the Live View service
     */
    @PluginMethod
    public void stop(PluginCall call) {
        Log.d(TAG, "stop()");

        Intent serviceIntent = new Intent(getContext(), LiveViewService.class);
        serviceIntent.setAction("STOP");
        // The service receives the STOP action and handles it itself; the call resolves without
        // waiting for the service to stop.
        getContext().startService(serviceIntent);

        call.resolve();
    }

    /**
     * Start the automatic master file upload to the backend.
     * filePath is the path to the master file on the device.
     */
    @PluginMethod
    public void uploadMaster(PluginCall call) {
        String uid = call.getString("uid", "");
        String restUrl = call.getString("restUrl", "");
        String nonce = call.getString("nonce", "");
        String cookie = call.getString("cookie", "");
        String filePath = call.getString("filePath", "");

        Log.d(TAG, "uploadMaster() - uid: " + uid);

        // uid, restUrl and filePath are required, while nonce and cookie may be empty; for
        // example, an empty filePath is rejected before the file system is touched.
        if (uid.isEmpty() || restUrl.isEmpty() || filePath.isEmpty()) {
            call.reject("uploadMaster requires uid, restUrl and filePath");
            return;
        }

        File masterFile = new File(filePath);
        // isFile is false for a missing path and for a directory, so both are rejected.
        if (!masterFile.isFile()) {
            call.reject("Master file not found: " + filePath);
            return;
        }

        // The upload is started and the call resolves with started true at once; the result of the
        // upload is not reported through this call.
        GuardLiveViewUploader.start(masterFile, uid, restUrl, nonce, cookie);

        JSObject result = new JSObject();
        result.put("started", true);
        call.resolve(result);
    }
}
