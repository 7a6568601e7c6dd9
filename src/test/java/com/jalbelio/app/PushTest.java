/*
 * Builds RemoteMessages from string bundles and passes them straight to
 * JalbeLioMessagingService.onMessageReceived, then checks two effects. One is an Android Auto car
 * alert, kept to one notification per incident id. The other is a receipt beacon that reaches the
 * guard-site stub, whose recorded receipts are read back. Both depend on values in GuardCorePrefs
 * (aa_connection_type and server_url), which are cleared after each test. The default HTTPS socket
 * factory is pointed at the stub's client context, so beacon requests complete.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.car.app.notification.CarAppExtender;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import guardsite.GuardSiteStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** JalbeLioMessagingService given messages as FCM delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class PushTest {
    /**
     * Static and replaced on each setup; lastReceipt reads whichever stub the current test set up.
     */
    private static GuardSiteStub site;
    private SharedPreferences prefs;
    private JalbeLioMessagingService service;

    @Before
    public void start() throws Exception {
        site = AppTestSupport.guardSite();
        // The run trusts the stand-in's certificate, as a device trusts the real site's.
        HttpsURLConnection.setDefaultSSLSocketFactory(site.clientContext().getSocketFactory());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GuardCorePrefs", Context.MODE_PRIVATE);
        service = Robolectric.setupService(JalbeLioMessagingService.class);
    }

    @After
    public void stop() {
        prefs.edit().clear().commit();
    }

    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key/value pairs, so an odd count would throw on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> alerts() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ShadowNotificationManager shadow = shadowOf(manager);
        return shadow.getAllNotifications();
    }

    private static String title(Notification alert) {
        // The car alert uses MessagingStyle, so the title is read from its conversation title.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(alert)
                .getConversationTitle().toString();
    }

    @Test
    public void carAlertIsPostedOncePerIncidentAfterCapacitorsHandling() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        // This listener shows that Capacitor's push plugin still sees the message alongside the
        // car alert.
        AppTestSupport.Result received = AppTestSupport.call(activity, "PushNotifications", "addListener",
                new JSONObject().put("eventName", "pushNotificationReceived"));
        // Connection type 1 is the stored value under which car alerts are posted.
        prefs.edit().putInt("aa_connection_type", 1).commit();

        receive("car_read", "1", "car_title", "Forced entry", "car_body", "Loading bay", "car_incident_id", "101");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading bay", received.data.getJSONObject("data").getString("car_body"));
        Notification alert = alerts().get(0);
        assertEquals("jalbelio_car_alerts", alert.getChannelId());
        assertEquals("Forced entry", title(alert));
        assertEquals("Forced entry", new CarAppExtender(alert).getContentTitle().toString());

        // Same incident 101: the alert is replaced rather than added, and with no car_title it
        // falls back to "JalbeLio".
        receive("car_read", "1", "car_body", "Police on site", "car_incident_id", "101");
        assertEquals(1, alerts().size());
        assertEquals("JalbeLio", title(alerts().get(0)));
        // A different incident id adds a second alert.
        receive("car_read", "1", "car_body", "Gate open", "car_incident_id", "104");
        assertEquals(2, alerts().size());
    }

    @Test
    public void noCarAlertWithoutACarTheFlagOrABody() {
        // No alert results, first with no connection type stored, then with type 2 and car_read
        // "true", then with a body of only spaces.
        receive("car_read", "1", "car_body", "Loading bay");
        prefs.edit().putInt("aa_connection_type", 2).commit();
        receive("car_read", "true", "car_body", "Loading bay");
        receive("car_read", "1", "car_body", "   ");
        assertTrue(alerts().isEmpty());
    }

    private Map<String, String> lastReceipt() {
        List<Map<String, String>> receipts = site.receipts();
        // Null when the stub has recorded no receipts.
        return receipts.isEmpty() ? null : receipts.get(receipts.size() - 1);
    }

    @Test
    public void receiptBeaconReachesTheSiteOverHttps() {
        // The stored URL names the stub's HTTPS port.
        prefs.edit().putString("server_url", "http://localhost:" + site.httpsPort() + "/").commit();
        // A sig containing a space arrives unchanged, so the value is encoded on the way out.
        receive("action", "receipt_beacon", "user_id", "7", "notification_id", "n-1", "sig", "a b");
        Map<String, String> receipt = lastReceipt();
        assertEquals("guard_push_received_receipt", receipt.get("action"));
        assertEquals("7", receipt.get("user_id"));
        assertEquals("n-1", receipt.get("notification_id"));
        assertEquals("a b", receipt.get("sig"));
    }

    @Test
    public void noBeaconWithoutAServerOrAKeyAndAFailingAlertDoesNotStopIt() {
        int before = site.receipts().size();
        // No server_url is stored yet, so no receipt is sent.
        receive("action", "receipt_beacon", "user_id", "7", "notification_id", "n-2", "sig", "s");
        prefs.edit().putString("server_url", "localhost:" + site.httpsPort()).commit();
        // This message lacks notification_id, so even with a server set the count stays unchanged.
        receive("action", "receipt_beacon", "user_id", "7", "sig", "s");
        assertEquals(before, site.receipts().size());

        // A connection type stored in another form makes the alert fail; the beacon still goes.
        prefs.edit().putString("aa_connection_type", "1").commit();
        // One message carries both a car request and a beacon; the alert is not posted, but the
        // receipt n-3 still arrives.
        receive("car_read", "1", "car_body", "Loading bay",
                "action", "receipt_beacon", "user_id", "8", "notification_id", "n-3", "sig", "s");
        assertTrue(alerts().isEmpty());
        assertEquals("n-3", lastReceipt().get("notification_id"));
    }
}
