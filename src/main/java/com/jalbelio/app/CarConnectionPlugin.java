/*
 * Watches the car connection type through a LiveData observer that load registers on the UI
 * thread. Each update is stored in lastType, written to SharedPreferences and sent to web
 * listeners as a carConnectionChange event. getConnectionType returns the same state object built
 * from lastType. handleOnDestroy removes the observer.
 */
package com.jalbelio.app;

import android.content.Context;
import android.util.Log;

import androidx.car.app.connection.CarConnection;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that reports the Android Car connection state to the web layer.
 *
 * <p>Methods / events
 * <ul>
 *   <li>{@code getConnectionType} — returns the current state.</li>
 *   <li>{@code carConnectionChange} — fires when the state changes.</li>
 * </ul>
 *
 * <p>State values (see {@link androidx.car.app.connection.CarConnection}):
 * {@code 0} = not connected, {@code 1} = native Android Auto app,
 * {@code 2} = projected.
 */
@CapacitorPlugin(name = "CarConnection")
public class CarConnectionPlugin extends Plugin {

    private static final String TAG = "CarConnection";
    private static final String EVENT = "carConnectionChange";

    private static final String PREFS_NAME = "GuardCorePrefs";
    private static final String KEY_AA_CONNECTION = "aa_connection_type";

    private CarConnection carConnection;
    private LiveData typeLiveData;
    private Observer<Integer> observer;
    /**
     * Until the first LiveData update arrives, getConnectionType reports the not-connected state.
     */
    private int lastType = CarConnection.CONNECTION_TYPE_NOT_CONNECTED;

    @Override
    public void load() {
        super.load();
        // LiveData must be observed on the main thread.
        getActivity().runOnUiThread(() -> {
            try {
                carConnection = new CarConnection(getContext());
                typeLiveData = carConnection.getType();
                observer = type -> {
                    // A null value is mapped to not connected, so unboxing into the int field
                    // cannot fail.
                    lastType = type == null ? CarConnection.CONNECTION_TYPE_NOT_CONNECTED : type;
                    Log.d(TAG, "CarConnection type = " + lastType);
                    // Mirror the latest connection type into SharedPreferences.
                    persistConnectionType(lastType);
                    // Listeners receive the same object shape that getConnectionType resolves
                    // with.
                    notifyListeners(EVENT, buildState(lastType));
                };
                // observeForever is not bound to a lifecycle, so updates keep coming until
                // handleOnDestroy removes this observer.
                typeLiveData.observeForever(observer);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start CarConnection observer: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void getConnectionType(PluginCall call) {
        call.resolve(buildState(lastType));
    }

    @Override
    protected void handleOnDestroy() {
        // Both fields stay null if the UI-thread block in load has not run yet or threw before
        // registering.
        if (typeLiveData != null && observer != null) {
            try {
                typeLiveData.removeObserver(observer);
            } catch (Exception e) {
                Log.e(TAG, "Failed to remove CarConnection observer: " + e.getMessage());
            }
        }
        super.handleOnDestroy();
    }

    /**
     * For example, PROJECTION gives label "projection" with isDriving true. Any other value, such
     * as an unknown type, gives "not_connected" with isDriving false, while "type" keeps the raw
     * number.
     */
    private JSObject buildState(int type) {
        boolean driving = type == CarConnection.CONNECTION_TYPE_PROJECTION
                || type == CarConnection.CONNECTION_TYPE_NATIVE;
        String label;
        switch (type) {
            case CarConnection.CONNECTION_TYPE_PROJECTION:
                label = "projection";
                break;
            case CarConnection.CONNECTION_TYPE_NATIVE:
                label = "native";
                break;
            default:
                label = "not_connected";
                break;
        }
        JSObject ret = new JSObject();
        ret.put("type", type);
        ret.put("label", label);
        ret.put("isDriving", driving);
        ret.put("source", "android");
        return ret;
    }

    /**
     * apply writes asynchronously. Failures are only logged, so the observer still notifies
     * listeners afterwards.
     */
    private void persistConnectionType(int type) {
        try {
            getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_AA_CONNECTION, type)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist CarConnection type: " + e.getMessage());
        }
    }
}
