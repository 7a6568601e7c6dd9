package com.jalbelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity: Capacitor's bridge with the app's own plugins. The plugins are
 * registered before super.onCreate, which builds the bridge and loads them.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CarConnectionPlugin.class);
        registerPlugin(GuardAppInfoPlugin.class);
        registerPlugin(GuardBatteryOptimizationPlugin.class);
        registerPlugin(GuardLiveViewPlugin.class);
        registerPlugin(GuardLocationPermissionPlugin.class);
        registerPlugin(GuardOverlayPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
