/*
 * Lets JavaScript check and request the app's exemption from Android battery optimization, and
 * records whether the request was ever made. requestExemption writes a flag to the GuardCorePrefs
 * shared preferences before it launches the system dialog. hasPrompted reads that same flag, so it
 * only turns true after requestExemption has run. checkExemption asks PowerManager directly and
 * ignores the flag.
 */
package com.jalbelio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GuardBatteryOptimization")
public class GuardBatteryOptimizationPlugin extends Plugin {

    private static final String TAG = "GuardBatteryOptimization";
    /**
     * Preferences file shared by requestExemption and hasPrompted; the battery_prompt_shown key
     * must match in both.
     */
    private static final String PREFS_NAME = "GuardCorePrefs";

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "GuardBatteryOptimizationPlugin loaded");
    }

    /**
     * Check if the app is exempted from battery optimization.
     */
    @PluginMethod
    public void checkExemption(PluginCall call) {
        String packageName = getContext().getPackageName();
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Defaults to false, so if there is no power service the app reports itself as not
        // exempted.
        boolean exempted = false;

        if (pm != null) {
            exempted = pm.isIgnoringBatteryOptimizations(packageName);
        }

        Log.d(TAG, "Battery optimization exempted: " + exempted);

        JSObject result = new JSObject();
        result.put("exempted", exempted);
        call.resolve(result);
    }

    /**
     * Request battery optimization exemption by launching the system dialog.
     */
    @PluginMethod
    public void requestExemption(PluginCall call) {
        try {
            String packageName = getContext().getPackageName();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request action targets this app through a package: URI built from its own
            // package name.
            intent.setData(Uri.parse("package:" + packageName));
            // NEW_TASK lets the dialog start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Mark that we prompted
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The flag is written before startActivity, so it stays true even if the launch throws
            // and the call is rejected.
            prefs.edit().putBoolean("battery_prompt_shown", true).apply();

            getContext().startActivity(intent);
            Log.d(TAG, "Battery optimization exemption requested");

            JSObject result = new JSObject();
            result.put("requested", true);
            // Resolves as soon as the dialog is launched; this does not reflect the user's choice,
            // which checkExemption can read afterward.
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to request battery optimization exemption: " + e.getMessage());
            call.reject("Failed to request exemption: " + e.getMessage());
        }
    }

    /**
     * Check if we've already prompted the user for battery exemption.
     */
    @PluginMethod
    public void hasPrompted(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to false when requestExemption has never stored the flag.
        boolean prompted = prefs.getBoolean("battery_prompt_shown", false);

        Log.d(TAG, "Battery optimization prompt shown: " + prompted);

        JSObject result = new JSObject();
        result.put("prompted", prompted);
        call.resolve(result);
    }
}
