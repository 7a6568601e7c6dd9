/*
 * Tests the Android Auto incident board using androidx.car.app.testing as the head unit, with
 * sign-in stored in GuardCorePrefs as car_token and server_url. The guard-site stub supplies
 * incidents and token outcomes, and small local HttpServers return fixed bodies and record request
 * paths. Screen templates are read after moving ScreenControllers through lifecycle states.
 * Because fetches run off the main thread, await() alternates idling the main looper with short
 * sleeps until a condition holds.
 */
package com.jalbelio.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

import com.jalbelio.app.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import guardsite.GuardSiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The Android Auto incident board, with app-testing as the head unit and the guard site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    /**
     * Static and replaced on each setup; siteUrl uses the current stub's HTTP port.
     */
    private static GuardSiteStub site;
    private Application app;
    private TestCarContext car;

    @Before
    public void start() throws Exception {
        site = AppTestSupport.guardSite();
        app = RuntimeEnvironment.getApplication();
        car = TestCarContext.createCarContext(app);
    }

    @After
    public void stop() {
        // Clears sign-in so it does not carry into the next test.
        app.getSharedPreferences("GuardCorePrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private void signIn(String token, String serverUrl) {
        app.getSharedPreferences("GuardCorePrefs", Context.MODE_PRIVATE).edit()
                .putString("car_token", token).putString("server_url", serverUrl).commit();
    }

    private String siteUrl() {
        return "http://127.0.0.1:" + site.httpPort();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Tries up to 500 rounds with a 10 ms sleep each (about 5 s), idling the main looper so
        // callbacks posted by background fetches run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void click(OnClickDelegate delegate) {
        // The callback's default methods are enough, and idling afterwards runs any screen push or
        // intent the click posts.
        delegate.sendClick(new androidx.car.app.OnDoneCallback() {});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Screen root() {
        SessionController session = new SessionController(
                new JalbeLioCarAppService().onCreateSession(), car, new Intent());
        session.moveToState(Lifecycle.State.CREATED);
        List<Screen> pushed = car.getCarService(TestScreenManager.class).getScreensPushed();
        return pushed.get(pushed.size() - 1);
    }

    @Test
    public void serviceValidatesHostsFromTheAllowListAndItsSessionChoosesTheRoot() {
        JalbeLioCarAppService service = Robolectric.setupService(JalbeLioCarAppService.class);
        HostValidator validator = service.createHostValidator();
        // The allow list must contain the Android Auto host package.
        assertTrue(validator.getAllowedHosts().containsKey("com.google.android.projection.gearhead"));

        assertTrue(root() instanceof SignInScreen);
        // A blank token or a missing URL each still leads to sign-in; only both together lead to
        // the incident list.
        signIn("  ", siteUrl());
        assertTrue(root() instanceof SignInScreen);
        signIn("car-token-guard", null);
        assertTrue(root() instanceof SignInScreen);
        signIn("car-token-guard", siteUrl());
        assertTrue(root() instanceof IncidentListScreen);
        MessageTemplate signIn = (MessageTemplate) new SignInScreen(car).onGetTemplate();
        assertEquals("OpsBoard", signIn.getTitle().toString());
    }

    private ListTemplate list(ScreenController controller) {
        return (ListTemplate) controller.getScreen().onGetTemplate();
    }

    @Test
    public void listShowsLoadingThenFiveRowsAndARowOpensTheDetail() throws Exception {
        signIn("car-token-guard", siteUrl());
        ScreenController controller = new ScreenController(new IncidentListScreen(car));
        // Before the screen resumes, no fetch has run and the list shows as loading.
        assertTrue(list(controller).isLoading());
        controller.moveToState(Lifecycle.State.RESUMED);
        await(() -> !list(controller).isLoading());

        List<androidx.car.app.model.Item> rows = list(controller).getSingleList().getItems();
        assertEquals(5, rows.size());
        Row first = (Row) rows.get(0);
        assertEquals("Forced entry, loading bay", first.getTitle().toString());
        assertEquals("Harbour Logistics \u00b7 5m ago", first.getTexts().get(0).toString());
        // The icon tint of each row comes from the stub's incident data, and the first four rows
        // are checked in order.
        assertEquals(CarColor.RED, first.getImage().getTint());
        assertEquals(CarColor.YELLOW, ((Row) rows.get(1)).getImage().getTint());
        assertEquals(CarColor.GREEN, ((Row) rows.get(2)).getImage().getTint());
        assertEquals(CarColor.RED, ((Row) rows.get(3)).getImage().getTint());

        // Tapping a row pushes the detail screen for that incident.
        click(first.getOnClickDelegate());
        List<Screen> pushed = car.getCarService(TestScreenManager.class).getScreensPushed();
        assertTrue(pushed.get(pushed.size() - 1) instanceof IncidentDetailScreen);
    }

    private static HttpServer server(String body, List<String> requests) throws Exception {
        return AppTestSupport.server(requests, path -> new Object[] {200, body});
    }

    @Test
    public void listPollsEveryThirtySecondsWhileStartedAndShowsItsEmptyAndErrorTexts() throws Exception {
        List<String> requests = new ArrayList<>();
        // Answers every path with an empty incident list and records each request path.
        HttpServer server = server("{\"incidents\":[]}", requests);
        try {
            signIn("t", "http://127.0.0.1:" + server.getAddress().getPort());
            ScreenController controller = new ScreenController(new IncidentListScreen(car));
            controller.moveToState(Lifecycle.State.RESUMED);
            await(() -> !list(controller).isLoading());
            assertEquals("No open incidents", list(controller).getSingleList().getNoItemsMessage().toString());
            assertEquals(1, requests.size());

            // 29 s after the first fetch no new request has been made; at 30 s the second poll
            // goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertEquals(1, requests.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> requests.size() == 2);
            // The sleep lets the background fetch finish, and idling then delivers its result to
            // the screen.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();

            // Dropping to CREATED stops polling, so 31 s later there is still no third request.
            controller.moveToState(Lifecycle.State.CREATED);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            Thread.sleep(200);
            assertEquals(2, requests.size());

            // Stopped while a fetch is in flight: its late answer starts no new polling.
            ScreenController stopped = new ScreenController(new IncidentListScreen(car));
            // Stopped right after resuming, this screen makes only its first fetch (the third
            // request); the result arriving after the stop must not schedule another poll.
            stopped.moveToState(Lifecycle.State.RESUMED);
            stopped.moveToState(Lifecycle.State.CREATED);
            await(() -> !list(stopped).isLoading());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            Thread.sleep(200);
            assertEquals(3, requests.size());
        } finally {
            server.stop(0);
        }

        // A rejected token leaves the list empty with the retry text as its no-items message.
        signIn("not-a-token", siteUrl());
        ScreenController failing = new ScreenController(new IncidentListScreen(car));
        failing.moveToState(Lifecycle.State.RESUMED);
        await(() -> !list(failing).isLoading());
        assertEquals("Couldn't reach OpsBoard. Retrying\u2026", list(failing).getSingleList().getNoItemsMessage().toString());
    }

    /**
     * Starts from the listed incident with placeholder fields; the pane loads until the detail
     * fetch for this id returns.
     */
    private PaneTemplate detail(long id) throws Exception {
        IncidentDetailScreen screen = new IncidentDetailScreen(car, new CarApiClient.Incident(
                id, "Listed name", "low", "open", "", null, null, 0L, ""));
        ScreenController controller = new ScreenController(screen);
        controller.moveToState(Lifecycle.State.RESUMED);
        assertTrue(((PaneTemplate) screen.onGetTemplate()).getPane().isLoading());
        await(() -> !((PaneTemplate) screen.onGetTemplate()).getPane().isLoading());
        return (PaneTemplate) screen.onGetTemplate();
    }

    private static Action action(Pane pane, String title) {
        for (Action action : pane.getActions()) {
            if (action.getTitle().toString().equals(title)) return action;
        }
        return null;
    }

    @Test
    public void detailShowsNotesNavigatesAndReadsAloud() throws Exception {
        signIn("car-token-guard", siteUrl());
        PaneTemplate template = detail(101);
        assertEquals("Forced entry, loading bay", template.getTitle().toString());
        List<Row> rows = template.getPane().getRows();
        assertEquals(3, rows.size());
        assertEquals("Sam Reid \u00b7 4m ago", rows.get(0).getTitle().toString());
        assertEquals("Shutter lock broken, police called.", rows.get(0).getTexts().get(0).toString());
        // A long note body is cut and ends with an ellipsis.
        assertEquals("Patrol dispatched to the loading bay on the north side of the site, with the key\u2026",
                rows.get(1).getTexts().get(0).toString());
        assertEquals("System \u00b7 15m ago", rows.get(2).getTitle().toString());

        click(action(template.getPane(), "Navigate").getOnClickDelegate());
        // Navigate asks the host for navigation with a geo URI built from the incident's
        // coordinates.
        Intent navigate = car.getStartCarAppIntents().get(0);
        assertEquals("androidx.car.app.action.NAVIGATE", navigate.getAction());
        assertEquals("geo:51.5072,-0.1276", navigate.getDataString());

        click(action(template.getPane(), "Read aloud").getOnClickDelegate());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The TTS engine does not initialise on its own here, so the test reports success to let
        // speech begin.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> shadowOf(tts).getLastSpokenText() != null);
        assertEquals("Forced entry, loading bay. Sam Reid: Shutter lock broken, police called.",
                shadowOf(tts).getLastSpokenText());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Audio focus is requested for speech and abandoned once the utterance jalbelio_car_read
        // reports done.
        assertNotNull(audio.getLastAudioFocusRequest());
        shadowOf(tts).getUtteranceProgressListener().onDone("jalbelio_car_read");
        await(() -> audio.getLastAbandonedAudioFocusRequest() != null);
    }

    @Test
    public void detailWithoutNotesOrLocationOrOnFailure() throws Exception {
        signIn("car-token-guard", siteUrl());
        // Incident 102 has no notes and no location, so Navigate is left out but Read aloud
        // remains.
        PaneTemplate quiet = detail(102);
        assertEquals("No notes yet.", quiet.getPane().getRows().get(0).getTitle().toString());
        assertNull(action(quiet.getPane(), "Navigate"));
        assertNotNull(action(quiet.getPane(), "Read aloud"));

        // For an unknown id the pane keeps the name from the list and shows a load error row.
        PaneTemplate missing = detail(999);
        assertEquals("Listed name", missing.getTitle().toString());
        assertEquals("Couldn't load this incident.", missing.getPane().getRows().get(0).getTitle().toString());

        List<String> requests = new ArrayList<>();
        // A detail with an empty name and no notes leaves nothing to speak, so Read aloud shows a
        // toast instead.
        HttpServer server = server("{\"id\":7,\"name\":\"\",\"notes\":[]}", requests);
        try {
            signIn("t", "http://127.0.0.1:" + server.getAddress().getPort());
            PaneTemplate empty = detail(7);
            click(action(empty.getPane(), "Read aloud").getOnClickDelegate());
            assertEquals(List.of("Nothing to read yet."), toasts());
        } finally {
            server.stop(0);
        }
    }

    private List<String> toasts() {
        List<String> shown = new ArrayList<>();
        for (CharSequence toast : car.getCarService(TestAppManager.class).getToastsShown()) {
            shown.add(toast.toString());
        }
        return shown;
    }

    /**
     * Runs one fetchIncidents and waits for exactly one callback; returns the failure reason, or
     * null on success.
     */
    private CarApiClient.FailureReason failure() throws Exception {
        AtomicInteger done = new AtomicInteger();
        CarApiClient.FailureReason[] reason = new CarApiClient.FailureReason[1];
        new CarApiClient(app).fetchIncidents(new CarApiClient.IncidentsCallback() {
            @Override
            public void onSuccess(List<CarApiClient.Incident> incidents) {
                done.incrementAndGet();
            }

            @Override
            public void onFailure(CarApiClient.FailureReason r) {
                reason[0] = r;
                done.incrementAndGet();
            }
        });
        await(() -> done.get() == 1);
        return reason[0];
    }

    @Test
    public void apiClientSendsTheTokenAndMapsEachFailure() throws Exception {
        // Reasons in order: nothing stored, rejected token, token without a plan, and a URL whose
        // path does not exist.
        assertEquals(CarApiClient.FailureReason.NOT_CONFIGURED, failure());
        signIn("not-a-token", siteUrl());
        assertEquals(CarApiClient.FailureReason.UNAUTHORISED, failure());
        signIn("car-token-no-plan", siteUrl());
        assertEquals(CarApiClient.FailureReason.NOT_ENTITLED, failure());
        signIn("car-token-guard", siteUrl() + "/missing");
        assertEquals(CarApiClient.FailureReason.NETWORK, failure());

        List<String> requests = new ArrayList<>();
        HttpServer server = server("<html>not json</html>", requests);
        try {
            // The malformed http:/ URL with a trailing slash still reaches the server at exactly
            // the incidents path, and a non-JSON body gives PARSE after a single request.
            signIn("car-token-guard", "http:/127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals(CarApiClient.FailureReason.PARSE, failure());
            assertEquals(List.of("/wp-json/jalbelio/v1/car/incidents"), requests);
        } finally {
            server.stop(0);
        }
    }
}
