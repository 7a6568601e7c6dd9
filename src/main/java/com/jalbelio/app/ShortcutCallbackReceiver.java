package com.jalbelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs the registered shortcut success callback, at most once, on the
 * main thread when the shortcut callback broadcast arrives.
 */
public class ShortcutCallbackReceiver extends BroadcastReceiver {
    private static final String TAG = "GuardCore.Shortcut";
    /**
     * Holds one callback at a time. A later setCallback replaces an earlier unfired one, so only
     * the last registered callback can run.
     */
    private static Runnable pendingCallback;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set the callback to be fired when the broadcast arrives.
     */
    public static void setCallback(Runnable callback) {
        pendingCallback = callback;
    }

    /**
     * Returns the pending callback and clears it, so it fires only once.
     */
    public static Runnable consumeCallback() {
        Runnable cb = pendingCallback;
        pendingCallback = null;
        return cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Shortcut callback received! Action: " + intent.getAction());
        // Consuming before posting means a second broadcast finds null and only logs. The callback
        // runs on the main looper after onReceive returns.
        Runnable cb = consumeCallback();
        if (cb != null) {
            Log.i(TAG, "Triggering shortcut success callback");
            mainHandler.post(cb);
        } else {
            Log.w(TAG, "No callback registered or already consumed");
        }
    }
}
