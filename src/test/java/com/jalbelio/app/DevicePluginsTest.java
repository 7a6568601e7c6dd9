/*
 * Each test starts a fresh MainActivity so the bridge has loaded its plugins, then calls them by
 * plugin id and method as the web layer would. The call helper fails on any rejection, so every
 * answer checked is a resolved one. Robolectric shadows of the package manager, power manager and
 * application change the installer, the exemption and the granted permissions between calls.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** GuardAppInfo, GuardBatteryOptimization and GuardLocationPermission as the bridge loads them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class DevicePluginsTest {
    private MainActivity activity;
    private Application app;

    @Before
    public void start() {
        activity = AppTestSupport.startMainActivity().get();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the resolved data after asserting there was no rejection message.
     */
    private JSONObject call(String plugin, String method) throws Exception {
        AppTestSupport.Result result = AppTestSupport.call(activity, plugin, method, null);
        assertEquals(null, result.error);
        return result.data;
    }

    @Test
    public void appInfoComesFromThePackageManager() throws Exception {
        JSONObject info = call("GuardAppInfo", "getAppInfo");
        // These values come from the package info Robolectric builds for the app.
        assertEquals("1.0.48", info.getString("versionName"));
        assertEquals(48, info.getInt("versionCode"));
        assertEquals("com.jalbelio.app", info.getString("packageName"));
    }

    @Test
    public void installerTellsPlayStoreFromSideload() throws Exception {
        // With no install source recorded, the installer counts as a sideload.
        JSONObject none = call("GuardAppInfo", "getInstallerPackage");
        assertFalse(none.getBoolean("isPlayStore"));
        assertTrue(none.getBoolean("isSideload"));

        // The store's installer package makes isPlayStore true and isSideload false; the different
        // installer in the next step counts as a sideload.
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.jalbelio.app", "com.android.vending", "com.android.vending");
        JSONObject play = call("GuardAppInfo", "getInstallerPackage");
        assertEquals("com.android.vending", play.getString("installer"));
        assertTrue(play.getBoolean("isPlayStore"));
        assertFalse(play.getBoolean("isSideload"));

        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.jalbelio.app", "org.fdroid.fdroid", "org.fdroid.fdroid");
        assertTrue(call("GuardAppInfo", "getInstallerPackage").getBoolean("isSideload"));
    }

    @Test
    public void batteryExemptionIsCheckedAndRequestedOnce() throws Exception {
        assertFalse(call("GuardBatteryOptimization", "checkExemption").getBoolean("exempted"));
        assertFalse(call("GuardBatteryOptimization", "hasPrompted").getBoolean("prompted"));

        // The request starts the system battery-optimization screen for this package and records
        // the prompt, which hasPrompted reports afterwards.
        assertTrue(call("GuardBatteryOptimization", "requestExemption").getBoolean("requested"));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.jalbelio.app", request.getDataString());
        assertTrue(call("GuardBatteryOptimization", "hasPrompted").getBoolean("prompted"));

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Exemption comes from the power manager; the earlier request alone did not change it.
        shadowOf(power).setIgnoringBatteryOptimizations("com.jalbelio.app", true);
        assertTrue(call("GuardBatteryOptimization", "checkExemption").getBoolean("exempted"));
    }

    @Test
    public void locationChecksFollowTheGrantedPermissions() throws Exception {
        assertFalse(call("GuardLocationPermission", "checkForegroundPermission").getBoolean("granted"));
        assertFalse(call("GuardLocationPermission", "checkBackgroundPermission").getBoolean("granted"));

        // Fine location is enough for the foreground check; the background check stays false until
        // ACCESS_BACKGROUND_LOCATION is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(call("GuardLocationPermission", "checkForegroundPermission").getBoolean("granted"));
        assertFalse(call("GuardLocationPermission", "checkBackgroundPermission").getBoolean("granted"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(call("GuardLocationPermission", "checkBackgroundPermission").getBoolean("granted"));
    }

    @Test
    public void locationSettingsResolveWithTheGrantCheckedOnReturn() throws Exception {
        // openLocationSettings leaves the call open, so there is no data yet; it resolves when the
        // settings screen returns.
        AppTestSupport.Result pending = AppTestSupport.call(activity, "GuardLocationPermission", "openLocationSettings", null);
        assertEquals(null, pending.data);
        // Granted before returning, so the check on return sees it; the result code sent back is
        // RESULT_CANCELED, so the answer follows the permission, not the code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Intent settings = AppTestSupport.returnFromStartedActivity(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalbelio.app", settings.getDataString());
        assertTrue(pending.data.getBoolean("granted"));
    }
}
