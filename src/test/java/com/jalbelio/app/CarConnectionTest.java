/*
 * Checks that the CarConnection plugin reads the car host's state from a content provider. With no
 * provider it answers type 0. After a provider reporting 2 is registered and the update broadcast
 * sent, the listener event, a fresh getConnectionType answer and the stored preference all show
 * projection.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CarConnection: the type the car host reports, as event, answer and stored preference. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class CarConnectionTest {

    /** The test's own fake of the car host's connection provider. */
    public static class FakeCarHost extends ContentProvider {
        /**
         * Static so the test sets it before Robolectric creates the provider; every query returns
         * it.
         */
        static int state;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One column and one row whatever the uri, projection or selection, so any query the
            // plugin makes reads state.
            MatrixCursor cursor = new MatrixCursor(new String[] {"CarConnectionState"});
            cursor.addRow(new Object[] {state});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void connectionChangeIsAnsweredEmittedAndStored() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        // No provider is registered yet, so the plugin reports type 0, not_connected and not
        // driving.
        JSONObject before = AppTestSupport.call(activity, "CarConnection", "getConnectionType", null).data;
        assertEquals(0, before.getInt("type"));
        assertEquals("not_connected", before.getString("label"));
        assertFalse(before.getBoolean("isDriving"));

        // The listener call stays open and each emitted event resolves it, so event.data stays
        // null until an event arrives.
        AppTestSupport.Result event = AppTestSupport.call(activity, "CarConnection", "addListener",
                new JSONObject().put("eventName", "carConnectionChange"));
        FakeCarHost.state = 2;
        // Registered under the authority the plugin queries, after state has been set.
        Robolectric.setupContentProvider(FakeCarHost.class, "androidx.car.app.connection");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"));
        // Idles the main looper until the event arrives, for at most 500 rounds of 10 ms.
        for (int i = 0; i < 500 && event.data == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, event.data.getInt("type"));
        assertEquals("projection", event.data.getString("label"));
        assertTrue(event.data.getBoolean("isDriving"));
        assertEquals("projection", AppTestSupport.call(activity, "CarConnection", "getConnectionType", null)
                .data.getString("label"));
        // The default of -1 means a 2 here shows that the plugin wrote the value.
        assertEquals(2, RuntimeEnvironment.getApplication()
                .getSharedPreferences("GuardCorePrefs", Context.MODE_PRIVATE).getInt("aa_connection_type", -1));
    }
}
