/*
 * Robolectric tests of the GuardOverlay plugin and the GuardOverlayService it starts. Each plugin
 * call queues an intent, which deliver() passes to a single lazily created service instance. The
 * tests then inspect the two window views the service adds: a bubble found by its icon and a panel
 * found by its status text. Touches are synthesized as MotionEvents, and timed behaviour is
 * stepped by advancing the main looper clock. The service is destroyed after each test so its
 * views and receivers do not carry over.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** GuardOverlay's jobs, from the plugin's call through GuardOverlayService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class GuardOverlayTest {
    private MainActivity activity;
    private Application app;
    /**
     * Created on the first deliver(), reused for later intents, and set back to null when a test
     * needs a fresh show.
     */
    private GuardOverlayService service;

    @Before
    public void start() {
        activity = AppTestSupport.startMainActivity().get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        if (service != null) {
            service.onDestroy();
        }
    }

    private AppTestSupport.Result overlay(String method, String options) throws Exception {
        return AppTestSupport.call(activity, "GuardOverlay", method, options == null ? null : new JSONObject(options));
    }

    /** Hands the intent the plugin started to the service, as the system does. */
    private void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GuardOverlayService.class.getName(), intent.getComponent().getClassName());
        // Keeping one instance lets updateStatus and hide act on the same views that show created.
        if (service == null) {
            service = Robolectric.setupService(GuardOverlayService.class);
        }
        // The startId is always 1, because these tests never check which start request is stopped.
        service.onStartCommand(intent, 0, 1);
    }

    private void show(String options) throws Exception {
        // Permission is granted first because show is rejected without it.
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(overlay("show", options).error);
        deliver();
    }

    private List<View> views() {
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /**
     * The bubble is the window view containing overlay_icon; null once hide has removed it.
     */
    private View bubble() {
        for (View view : views()) {
            if (view.findViewById(R.id.overlay_icon) != null) return view;
        }
        return null;
    }

    /**
     * The panel is the window view containing overlay_status_text; null once removed.
     */
    private View panel() {
        for (View view : views()) {
            if (view.findViewById(R.id.overlay_status_text) != null) return view;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private int icon() {
        ImageView icon = bubble().findViewById(R.id.overlay_icon);
        // Compares the drawable by the resource id it was created from, which is how the icon
        // tests check for a shift or patrol icon.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and metaState is 0; x and y are relative to the
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(View view) {
        // A tap is a down and up at the same point, with no move, so it does not count as a drag.
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_UP, 20, 20);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void permissionIsCheckedAndRequestedThroughTheOverlaySettings() throws Exception {
        assertFalse(overlay("checkPermission", null).data.getBoolean("granted"));
        // Without permission the call stays pending (data null) until the activity returns from
        // the settings screen.
        AppTestSupport.Result pending = overlay("requestPermission", null);
        assertNull(pending.data);
        // Permission is granted before returning, so the pending call resolves with granted true.
        ShadowSettings.setCanDrawOverlays(true);
        Intent settings = AppTestSupport.returnFromStartedActivity(activity);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.jalbelio.app", settings.getDataString());
        assertTrue(pending.data.getBoolean("granted"));
        assertTrue(overlay("checkPermission", null).data.getBoolean("granted"));
        // Already granted: answered at once, no settings screen.
        assertTrue(overlay("requestPermission", null).data.getBoolean("granted"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void showIsRejectedWithoutThePermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("Overlay permission not granted", overlay("show", null).error);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(overlay("isVisible", null).data.getBoolean("visible"));
    }

    @Test
    public void showRunsTheServiceInTheForegroundWithTheShiftBubble() throws Exception {
        show("{\"clientName\":\"North Gate\",\"clientId\":\"c1\"}");
        Notification shift = shadowOf(service).getLastForegroundNotification();
        assertEquals("On Shift", shift.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(overlay("isVisible", null).data.getBoolean("visible"));
        assertEquals(View.VISIBLE, bubble().getVisibility());
        // The panel starts collapsed, with only the bubble visible.
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(R.drawable.ic_overlay_shift, icon());
    }

    @Test
    public void updateStatusToPatrolChangesIconPanelAndNotification() throws Exception {
        show(null);
        // With no clientName given, the client line is hidden; it appears once updateStatus
        // supplies one.
        assertEquals(View.GONE, panel().findViewById(R.id.overlay_client_text).getVisibility());
        assertNull(overlay("updateStatus", "{\"status\":\"patrol\",\"clientName\":\"North Gate\"}").error);
        deliver();
        assertEquals(R.drawable.ic_overlay_patrol, icon());
        assertEquals("On Patrol", text(R.id.overlay_status_text));
        assertEquals("Stop Patrol", text(R.id.overlay_btn_patrol_text));
        assertEquals("North Gate", text(R.id.overlay_client_text));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The patrol status is shown by updating notification id 2001.
        Notification patrol = shadowOf(notifications).getNotification(2001);
        assertEquals("On Patrol", patrol.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapExpandsThePanelWhichCollapsesAfterFiveSeconds() throws Exception {
        show(null);
        tap(bubble());
        // Expansion does not happen on the tap itself; 300 ms later the panel has replaced the
        // bubble.
        idle(300);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(View.GONE, bubble().getVisibility());
        // At 5200 ms after the tap the panel is still open, and by 5400 ms it has collapsed back
        // to the bubble.
        idle(4900);
        assertEquals(View.VISIBLE, panel().getVisibility());
        idle(200);
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(View.VISIBLE, bubble().getVisibility());
    }

    @Test
    public void doubleTapOpensTheApp() throws Exception {
        show(null);
        tap(bubble());
        // The second tap can only land on a bubble that is still shown.
        assertEquals(View.VISIBLE, bubble().getVisibility());
        // A second tap within the window opens MainActivity; FLAG_ACTIVITY_NEW_TASK is set because
        // the start comes from outside an activity.
        tap(bubble());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Past the 300 ms point the panel is still hidden, so the double tap cancelled the pending
        // expansion.
        idle(400);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void dragMovesTheBubbleOnScreenAndItsSpotIsKept() throws Exception {
        show(null);
        View bubble = bubble();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int startY = params.y;
        int width = app.getResources().getDisplayMetrics().widthPixels;
        touch(bubble, MotionEvent.ACTION_DOWN, 20, 20);
        // Moving from (20,20) to (5000,60): x is clamped so the bubble stays on screen (screen
        // width minus bubble width), and y moves by exactly 40.
        touch(bubble, MotionEvent.ACTION_MOVE, 5000, 60);
        assertEquals(width - bubble.getWidth(), params.x);
        assertEquals(startY + 40, params.y);
        // Releasing after a drag neither expands the panel nor counts as a tap.
        touch(bubble, MotionEvent.ACTION_UP, 5000, 60);
        assertEquals(View.GONE, panel().getVisibility());
        // The released position is saved under overlay_x and overlay_y; -1 as the default makes a
        // missing key fail the check.
        SharedPreferences saved = app.getSharedPreferences("GuardOverlayPrefs", Context.MODE_PRIVATE);
        assertEquals(params.x, saved.getInt("overlay_x", -1));
        assertEquals(params.y, saved.getInt("overlay_y", -1));

        // Hidden and shown again, the bubble comes back where it was left.
        service.onDestroy();
        // Clearing the field makes deliver() build a new service, which has to read the saved
        // position back.
        service = null;
        show(null);
        WindowManager.LayoutParams again = (WindowManager.LayoutParams) bubble().getLayoutParams();
        assertEquals(params.x, again.x);
        assertEquals(params.y, again.y);
    }

    @Test
    public void panelButtonsSendTheirActionsToTheWebLayer() throws Exception {
        // The Result is updated with each event, so it is read again after every click.
        AppTestSupport.Result event = overlay("addListener", "{\"eventName\":\"overlayActionPerformed\"}");
        show("{\"clientName\":\"North Gate\",\"clientId\":\"c1\"}");

        panel().findViewById(R.id.overlay_btn_check_call).performClick();
        // idle(0) runs the event delivery posted to the main looper without moving the clock.
        idle(0);
        assertEquals("check_call", event.data.getString("actionId"));
        assertEquals("c1", event.data.getString("clientId"));
        assertEquals("North Gate", event.data.getString("clientName"));
        panel().findViewById(R.id.overlay_btn_patrol).performClick();
        idle(0);
        assertEquals("start_patrol", event.data.getString("actionId"));
        // Starting a patrol stays in the overlay, while stopping a patrol and adding a note also
        // bring MainActivity forward.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The patrol button's action follows the status, so after switching to patrol the same
        // button sends stop_patrol.
        overlay("updateStatus", "{\"status\":\"patrol\",\"clientName\":\"North Gate\",\"clientId\":\"c1\"}");
        deliver();
        panel().findViewById(R.id.overlay_btn_patrol).performClick();
        idle(0);
        assertEquals("stop_patrol", event.data.getString("actionId"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        panel().findViewById(R.id.overlay_btn_note).performClick();
        idle(0);
        assertEquals("add_note", event.data.getString("actionId"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffHidesTheOverlayAndUnlockShowsItAgain() throws Exception {
        show(null);
        // Screen off hides the bubble without ending the overlay, so isVisible stays true;
        // unlocking brings the bubble back with the panel collapsed.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(View.GONE, bubble().getVisibility());
        assertTrue(overlay("isVisible", null).data.getBoolean("visible"));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void hideRemovesTheViewsAndStopsTheService() throws Exception {
        show(null);
        assertNull(overlay("hide", null).error);
        // Hide also arrives as an intent; handling it removes both views and has the service stop
        // itself.
        deliver();
        assertNull(bubble());
        assertNull(panel());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(overlay("isVisible", null).data.getBoolean("visible"));
    }
}
