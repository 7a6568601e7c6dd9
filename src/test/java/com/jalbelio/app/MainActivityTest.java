/*
 * Starts MainActivity and checks that each of the six named plugins has a live instance on its
 * bridge, and that PushNotifications resolves to Capacitor's PushNotificationsPlugin.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsWithTheSixPluginsAndPushLoaded() {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        String[] ids = {"CarConnection", "GuardAppInfo", "GuardBatteryOptimization", "GuardLiveView",
                "GuardLocationPermission", "GuardOverlay"};
        for (String id : ids) {
            // The plugin id is used as the assertion message, so a failure names the plugin that
            // is missing.
            assertNotNull(id, activity.getBridge().getPlugin(id).getInstance());
        }
        assertTrue(AppTestSupport.plugin(activity, "PushNotifications") instanceof PushNotificationsPlugin);
    }
}
