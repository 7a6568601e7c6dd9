/*
 * Gives a Capacitor app's web layer three calls: check background location permission, check fine
 * (foreground) location permission, and open this app's system settings page. Each check resolves
 * the call with a single "granted" boolean. Opening settings goes through startActivityForResult;
 * when the user returns, handleSettingsResult runs the background check again and resolves the
 * original call with the new value.
 */
package com.jalbelio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin to check background location permission status
 * from native code.
 */
@CapacitorPlugin(name = "GuardLocationPermission")
public class GuardLocationPermissionPlugin extends Plugin {

    private static final String TAG = "GuardLocationPermission";

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "GuardLocationPermissionPlugin loaded");
    }

    /**
     * Check if background location permission is granted.
     */
    @PluginMethod
    public void checkBackgroundPermission(PluginCall call) {
        // The starting false is overwritten in both branches; which permission is checked depends
        // on the API level.
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ requires separate background permission
            granted = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Below Android 10, foreground permission includes background
            granted = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        Log.d(TAG, "checkBackgroundPermission: " + granted);

        // Resolves rather than rejects on denial, so callers read "granted" instead of catching an
        // error.
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    /**
     * Check if foreground location permission is granted.
     */
    @PluginMethod
    public void checkForegroundPermission(PluginCall call) {
        // Checks only ACCESS_FINE_LOCATION, so a grant of approximate location alone reports
        // false.
        boolean granted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        Log.d(TAG, "checkForegroundPermission: " + granted);

        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    /**
     * Open the app's settings page so the user can grant background location.
     */
    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        Log.d(TAG, "Opening location permission settings");

        try {
            // Opens this app's own details page, picked by the package: URI, rather than a general
            // location screen.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // The string names the callback method handleSettingsResult; renaming that method
            // means changing this string too.
            startActivityForResult(call, intent, "handleSettingsResult");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open settings: " + e.getMessage());
            call.reject("Failed to open settings: " + e.getMessage());
        }
    }

    /**
     * The ActivityResult is not used; the returned value comes only from a fresh permission check.
     */
    @ActivityCallback
    private void handleSettingsResult(PluginCall call, ActivityResult result) {
        // With no call there is nothing to resolve, so the result is only logged.
        if (call == null) {
            Log.e(TAG, "handleSettingsResult: call is null");
            return;
        }

        // Re-check permission after user returns from settings
        boolean granted = false;

        // Same API-level split as checkBackgroundPermission, so both report the same value for the
        // same permission state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        Log.d(TAG, "Settings result - background permission: " + granted);

        JSObject response = new JSObject();
        response.put("granted", granted);
        call.resolve(response);
    }
}
