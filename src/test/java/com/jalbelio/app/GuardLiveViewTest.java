/*
 * Robolectric tests that drive the GuardLiveView plugin the way the web layer does, through
 * AppTestSupport.call on a started MainActivity. Service behaviour is checked by taking the intent
 * the plugin queued and handing it to LiveViewService.onStartCommand. The upload tests write a
 * temporary master file of random bytes and start GuardLiveViewUploader against either the
 * guard-site stub or a local HttpServer whose answers each test scripts. After waiting for the
 * uploader thread, they check the stored bytes, the sequence of request paths, and whether the
 * file was deleted.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import guardsite.GuardSiteStub;

import org.json.JSONObject;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

/** GuardLiveView: LiveViewService's start and stop, its event, and the HQ master upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class GuardLiveViewTest {
    /**
     * Matches the split the conflict test expects: a file of CHUNK + 10 bytes goes out as chunk/0
     * and chunk/1, and 2 * CHUNK + 1000 bytes makes two full chunks plus one of 1000 bytes.
     */
    private static final int CHUNK = 4 * 1024 * 1024;
    private MainActivity activity;
    private Application app;

    @Before
    public void start() {
        activity = AppTestSupport.startMainActivity().get();
        app = RuntimeEnvironment.getApplication();
    }

    private AppTestSupport.Result liveView(String method, String options) throws Exception {
        // Null options are passed on as a null JSONObject rather than an empty one, for methods
        // that take no arguments.
        return AppTestSupport.call(activity, "GuardLiveView", method, options == null ? null : new JSONObject(options));
    }

    /**
     * Seeding Random with the size makes the contents depend only on the size, so two files of
     * 5000 bytes are identical, which the resume test relies on.
     */
    private File master(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("master", ".mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void startShowsTheControlWhoseTapReachesTheWebLayerAndStopEndsTheService() throws Exception {
        assertTrue(liveView("isAvailable", null).data.getBoolean("available"));
        // Without overlay permission, start must fail before any service intent is queued.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("Overlay permission not granted", liveView("start", "{\"sessionUid\":\"lv-1\"}").error);
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The returned Result is filled in later with the event's data, so it is read only after
        // the click.
        AppTestSupport.Result event = liveView("addListener", "{\"eventName\":\"liveViewActionPerformed\"}");
        assertNull(liveView("start", "{\"sessionUid\":\"lv-1\"}").error);
        LiveViewService service = Robolectric.setupService(LiveViewService.class);
        // Robolectric does not deliver started services itself, so the queued intent is passed in
        // by hand with startId 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Live View", notification.extras.getString(Notification.EXTRA_TITLE));

        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The control is the most recently added window view.
        View control = views.get(views.size() - 1);
        assertEquals("Stop Live View", ((TextView) control).getText().toString());
        control.performClick();
        // The action event is delivered through the main looper, so it reaches the listener only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stop", event.data.getString("actionId"));
        assertEquals("lv-1", event.data.getString("sessionUid"));
        // A tap only reports the action to the web layer; ending the service is left to an
        // explicit stop call.
        assertFalse(shadowOf(service).isStoppedBySelf());

        assertNull(liveView("stop", null).error);
        // Stop also travels as an intent (startId 2); handling it stops the service and removes
        // the control from the window manager.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(control));
    }

    @Test
    public void uploadMasterRejectsMissingValuesAndFiles() throws Exception {
        // Each of the three required keys is left out in turn, and every case gives the same
        // message.
        assertEquals("uploadMaster requires uid, restUrl and filePath",
                liveView("uploadMaster", "{\"restUrl\":\"http://127.0.0.1:1\",\"filePath\":\"/tmp/x\"}").error);
        assertEquals("uploadMaster requires uid, restUrl and filePath",
                liveView("uploadMaster", "{\"uid\":\"u\",\"filePath\":\"/tmp/x\"}").error);
        assertEquals("uploadMaster requires uid, restUrl and filePath",
                liveView("uploadMaster", "{\"uid\":\"u\",\"restUrl\":\"http://127.0.0.1:1\"}").error);
        // The file's existence is checked only once all three keys are present.
        assertEquals("Master file not found: /no/such/master.mp4", liveView("uploadMaster",
                "{\"uid\":\"u\",\"restUrl\":\"http://127.0.0.1:1\",\"filePath\":\"/no/such/master.mp4\"}").error);
    }

    /**
     * Joins every live thread named for this uid, waiting up to 30 s each; if the uploader has
     * already ended, nothing matches and this returns at once.
     */
    private static void awaitUploader(String uid) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("GuardLiveViewUploader-" + uid)) {
                thread.join(30000);
            }
        }
    }

    @Test
    public void freshUploadOfSeveralChunksIsStoredAndDeleted() throws Exception {
        GuardSiteStub site = AppTestSupport.guardSite();
        // Three chunks: two full ones and a final 1000-byte chunk.
        File file = master(2 * CHUNK + 1000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        JSONObject options = new JSONObject().put("uid", "fresh").put("filePath", file.getPath())
                .put("restUrl", "http://127.0.0.1:" + site.httpPort() + "/wp-json/guard/v1/");
        // The call answers started at once, while the upload itself runs on the background thread
        // awaited next.
        assertTrue(AppTestSupport.call(activity, "GuardLiveView", "uploadMaster", options).data.getBoolean("started"));
        awaitUploader("fresh");
        assertEquals("stored", site.upload("fresh").status);
        assertTrue(java.util.Arrays.equals(bytes, site.upload("fresh").bytes.toByteArray()));
        // The master is deleted only after the server reports it stored.
        assertFalse(file.exists());
    }

    @Test
    public void uploadResumesWhereTheServerStands() throws Exception {
        GuardSiteStub site = AppTestSupport.guardSite();
        File file = master(5000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String rest = "http://127.0.0.1:" + site.httpPort() + "/wp-json/guard/v1";
        // An earlier run announced 2000-byte chunks and sent the first one.
        GuardLiveViewUploader.start(file, "resume", rest, "", "").join();
        // The first run leaves a completed upload record, which is then rewritten to look half
        // done: status uploading, 2000-byte chunks, and only the first 2000 bytes held.
        GuardSiteStub.Upload upload = site.upload("resume");
        upload.status = "uploading";
        upload.chunkBytes = 2000;
        upload.bytes.reset();
        upload.bytes.write(bytes, 0, 2000);
        // Same size means the same seed, so this file matches the bytes already held.
        File again = master(5000);

        // The stored bytes equal the whole file only if the second run picks up from byte 2000
        // instead of starting over.
        GuardLiveViewUploader.start(again, "resume", rest, "", "").join();
        assertEquals("stored", upload.status);
        assertTrue(java.util.Arrays.equals(bytes, upload.bytes.toByteArray()));
        assertFalse(again.exists());
    }

    /**
     * Runs one upload for uid u1 against a scripted server and returns the request paths it saw,
     * trimmed to what follows "/hq/", for example "u1/chunk/0". The server is stopped even if the
     * upload throws.
     */
    private static List<String> upload(File file, Function<String, Object[]> answer) throws Exception {
        List<String> seen = new ArrayList<>();
        HttpServer server = AppTestSupport.server(seen, answer);
        try {
            GuardLiveViewUploader.start(file, "u1", "http://127.0.0.1:" + server.getAddress().getPort(), "", "").join();
            seen.replaceAll(path -> path.substring(path.indexOf("/hq/") + 4));
            return seen;
        } finally {
            server.stop(0);
        }
    }

    private static Object[] ok(String path, String complete) {
        // Default answers: status reports no upload yet ("none"), complete returns the given body,
        // and any other path gets 200 with an empty object.
        return new Object[] {200, path.endsWith("/status") ? "{\"hq_status\":\"none\"}"
                : path.endsWith("/complete") ? complete : "{}"};
    }

    @Test
    public void conflictResyncsToTheServersOffsetOrGivesUpWhenItDoesNotMove() throws Exception {
        File file = master(CHUNK + 10);
        // A 409 on chunk/0 carrying received_bytes = CHUNK under "data" moves the offset to the
        // end of chunk 0, so the next request is chunk/1 and the upload completes.
        List<String> seen = upload(file, path -> path.endsWith("/chunk/0")
                ? new Object[] {409, "{\"data\":{\"received_bytes\":" + CHUNK + "}}"}
                : ok(path, "{\"hq_status\":\"stored\"}"));
        assertEquals(List.of("u1/status", "u1/init", "u1/chunk/0", "u1/chunk/1", "u1/complete"), seen);
        assertFalse(file.exists());

        File stuck = master(CHUNK + 10);
        // Here the 409 reports 0 received bytes, so the offset does not move; the uploader stops
        // after one try without completing, and the file is kept.
        seen = upload(stuck, path -> path.endsWith("/chunk/0")
                ? new Object[] {409, "{\"received_bytes\":0}"}
                : ok(path, "{\"hq_status\":\"stored\"}"));
        assertEquals(List.of("u1/status", "u1/init", "u1/chunk/0"), seen);
        assertTrue(stuck.exists());
    }

    @Test
    public void failingChunkIsRetriedThenGivenUpAndTheFileKept() throws Exception {
        File file = master(100);
        List<String> seen = upload(file, path -> path.contains("/chunk/")
                ? new Object[] {500, "oops"} : ok(path, "{\"hq_status\":\"stored\"}"));
        // Every chunk request fails with 500, so chunk/0 is sent four times (once plus three
        // retries), complete is never called and the file remains.
        assertEquals(List.of("u1/status", "u1/init", "u1/chunk/0", "u1/chunk/0", "u1/chunk/0", "u1/chunk/0"), seen);
        assertTrue(file.exists());
    }

    @Test
    public void completeWithoutStoredKeepsTheFile() throws Exception {
        File file = master(100);
        // A complete answer whose hq_status is anything other than stored leaves the file in
        // place.
        upload(file, path -> ok(path, "{\"hq_status\":\"failed\"}"));
        assertTrue(file.exists());
    }
}
