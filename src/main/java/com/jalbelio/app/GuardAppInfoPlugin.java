/*
 * Lets JavaScript read this app's own package data from the Android package manager, and resolves
 * each call with a JSObject. getInstallerPackage reports which package installed the app and
 * decides Play Store or sideload with one string comparison. getAppInfo returns the version name,
 * version code and package name. Neither method keeps state between calls, and each picks the API
 * to use from the running SDK level.
 */
package com.jalbelio.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin to retrieve app information (version code, version name, package name).
 */
@CapacitorPlugin(name = "GuardAppInfo")
public class GuardAppInfoPlugin extends Plugin {

    private static final String TAG = "GuardAppInfo";
    /** The Play Store installer package name. */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "GuardAppInfoPlugin loaded");
    }

    /**
     * Returns the package that installed this app and whether it is the
     * Play Store ({@code com.android.vending}) or a sideload.
     */
    @PluginMethod
    public void getInstallerPackage(PluginCall call) {
        // Stays null if the lookup throws, so the call still resolves rather than being rejected.
        String installer = null;
        try {
            String packageName = getContext().getPackageName();
            PackageManager pm = getContext().getPackageManager();
            // From API 30 (R) on, the installer comes from getInstallSourceInfo; older levels use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read installer package: " + e.getMessage());
        }

        // Calling equals on the constant means a null installer gives false instead of throwing,
        // so an unknown installer or a failed lookup reports isSideload true.
        boolean isPlayStore = PLAY_STORE_PACKAGE.equals(installer);
        Log.i(TAG, "Installer package: " + installer + " (isPlayStore=" + isPlayStore + ")");

        JSObject result = new JSObject();
        result.put("installer", installer);
        result.put("isPlayStore", isPlayStore);
        // Anything not installed by the Play Store counts as a sideload
        result.put("isSideload", !isPlayStore);
        call.resolve(result);
    }

    /**
     * Returns app version information from the native package manager.
     */
    @PluginMethod
    public void getAppInfo(PluginCall call) {
        try {
            String packageName = getContext().getPackageName();
            PackageManager pm = getContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

            int versionCode;
            // getLongVersionCode exists from API 28 (P); its value is narrowed to int to match the
            // older versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }

            Log.d(TAG, "App info: " + packageInfo.versionName + " (" + versionCode + ")");

            JSObject result = new JSObject();
            result.put("versionName", packageInfo.versionName);
            result.put("versionCode", versionCode);
            result.put("packageName", packageInfo.packageName);
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not read package info: " + e.getMessage());
            call.reject("Could not read package info");
        }
    }
}
