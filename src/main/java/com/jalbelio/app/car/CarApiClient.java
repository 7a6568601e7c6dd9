package com.jalbelio.app.car;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight, self-contained REST client for the JalbeLio "jalbelio/v1/car" API.
 * All I/O runs on a single background thread; callbacks are always delivered
 * on the main thread via a Handler.
 */
public class CarApiClient {

    // -------------------------------------------------------------------------
    // Public data types
    // -------------------------------------------------------------------------

    /**
     * Enumerates the distinct failure modes surfaced to callers.
     * {@link #UNAUTHORISED} and {@link #NOT_ENTITLED} are split from the generic
     * {@link #NETWORK} / {@link #PARSE} buckets.
     */
    public enum FailureReason {
        UNAUTHORISED,
        NOT_ENTITLED,
        NOT_CONFIGURED,
        NETWORK,
        PARSE
    }

    public interface IncidentsCallback {
        void onSuccess(List<Incident> incidents);
        void onFailure(FailureReason reason);
    }

    public interface IncidentDetailCallback {
        void onSuccess(IncidentDetail detail);
        void onFailure(FailureReason reason);
    }

    /** Lightweight incident row from the incidents list endpoint. */
    public static final class Incident {
        public final long   id;
        public final String name;
        public final String severity;
        public final String status;
        public final String clientName;
        /** Null when the incident has no location set. */
        public final Double lat;
        public final Double lng;
        public final long   updatedUtc;
        public final String latestNote;

        Incident(long id, String name, String severity, String status,
                 String clientName, Double lat, Double lng, long updatedUtc,
                 String latestNote) {
            this.id = id; this.name = name; this.severity = severity;
            this.status = status; this.clientName = clientName;
            this.lat = lat; this.lng = lng; this.updatedUtc = updatedUtc;
            this.latestNote = latestNote;
        }
    }

    /** A single note attached to an incident. */
    public static final class Note {
        public final String body;
        /** Author label from the server (can be empty). */
        public final String author;
        public final boolean isSystem;
        public final long   createdUtc;

        Note(String body, String author, boolean isSystem, long createdUtc) {
            this.body = body; this.author = author;
            this.isSystem = isSystem; this.createdUtc = createdUtc;
        }
    }

    /** Full incident detail record including its note thread. */
    public static final class IncidentDetail {
        public final long   id;
        public final String name;
        public final String severity;
        public final String status;
        public final String clientName;
        /** Null when the incident has no location set. */
        public final Double lat;
        public final Double lng;
        public final long   updatedUtc;
        public final List<Note> notes;

        IncidentDetail(long id, String name, String severity, String status,
                       String clientName, Double lat, Double lng, long updatedUtc,
                       List<Note> notes) {
            this.id = id; this.name = name; this.severity = severity;
            this.status = status; this.clientName = clientName;
            this.lat = lat; this.lng = lng; this.updatedUtc = updatedUtc;
            this.notes = notes;
        }
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private static final String TAG             = "JalbeLioCar";
    private static final String PREFS_NAME      = "GuardCorePrefs";
    private static final String KEY_CAR_TOKEN   = "car_token";
    private static final String KEY_SERVER_URL  = "server_url";
    private static final String API_BASE_PATH   = "/wp-json/jalbelio/v1/car";
    private static final int    CONNECT_TIMEOUT = 10_000;
    private static final int    READ_TIMEOUT    = 10_000;

    /**
     * Static, so every client instance shares one thread. Requests run one at a time in submission
     * order, and a slow request delays those queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context appContext;
    /**
     * Results are posted here so callers can update UI state without their own synchronisation.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CarApiClient(Context context) {
        // The application context is kept so queued background work does not hold on to the
        // caller's screen.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Carries a specific {@link FailureReason} for a missing configuration or
     * a server-returned HTTP error (401 / 403 / other non-2xx).
     */
    private static final class ApiException extends Exception {
        final FailureReason reason;
        ApiException(FailureReason reason) {
            this.reason = reason;
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Fetch the list of incidents.
     * Delivers results on the main thread via the provided callback.
     */
    public void fetchIncidents(IncidentsCallback cb) {
        // JSON parsing also runs on the executor thread. Only the finished result or the failure
        // reason crosses to the main thread.
        EXECUTOR.execute(() -> {
            try {
                String json = get("/incidents");
                JSONObject root = new JSONObject(json);
                // A missing or non-array "incidents" field gives an empty list, not a failure.
                JSONArray arr = root.optJSONArray("incidents");
                List<Incident> result = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // A non-object element throws here. The whole fetch then reports PARSE
                        // instead of returning a partial list.
                        JSONObject obj = arr.getJSONObject(i);
                        // Absent fields fall back to defaults: id and updated_utc become 0,
                        // strings become empty, severity becomes "low" and coordinates become
                        // null.
                        result.add(new Incident(
                                obj.optLong("id"),
                                obj.optString("name", ""),
                                obj.optString("severity", "low"),
                                obj.optString("status", ""),
                                obj.optString("client_name", ""),
                                optNullableDouble(obj, "lat"),
                                optNullableDouble(obj, "lng"),
                                obj.optLong("updated_utc"),
                                obj.optString("latest_note", "")));
                    }
                }
                // Read-only so the receiver cannot change the list after it is handed over.
                List<Incident> data = Collections.unmodifiableList(result);
                mainHandler.post(() -> cb.onSuccess(data));
            } catch (ApiException ae) {
                mainHandler.post(() -> cb.onFailure(ae.reason));
            } catch (IOException e) {
                Log.w(TAG, "fetchIncidents network error: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(FailureReason.NETWORK));
            } catch (Exception e) {
                // Reached for JSONException and any other unexpected failure, including an
                // unparseable body on a 2xx response. Only the exception class name is logged.
                Log.w(TAG, "fetchIncidents parse error: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(FailureReason.PARSE));
            }
        });
    }

    /**
     * Fetch the detail for one incident, including its notes.
     * Delivers results on the main thread via the provided callback.
     */
    public void fetchIncidentDetail(long id, IncidentDetailCallback cb) {
        EXECUTOR.execute(() -> {
            try {
                // id is a long, so the path segment holds only digits and possibly a leading minus
                // sign.
                String json = get("/incidents/" + id);
                JSONObject obj = new JSONObject(json);
                // A missing "notes" field gives an empty list, never null. Server order is kept,
                // and the detail screen treats index 0 as the featured note.
                JSONArray notesArr = obj.optJSONArray("notes");
                List<Note> notes = new ArrayList<>();
                if (notesArr != null) {
                    for (int i = 0; i < notesArr.length(); i++) {
                        JSONObject n = notesArr.getJSONObject(i);
                        notes.add(new Note(
                                n.optString("body", ""),
                                n.optString("author", ""),
                                n.optBoolean("is_system", false),
                                n.optLong("created_utc")));
                    }
                }
                IncidentDetail detail = new IncidentDetail(
                        obj.optLong("id"),
                        obj.optString("name", ""),
                        obj.optString("severity", "low"),
                        obj.optString("status", ""),
                        obj.optString("client_name", ""),
                        optNullableDouble(obj, "lat"),
                        optNullableDouble(obj, "lng"),
                        obj.optLong("updated_utc"),
                        Collections.unmodifiableList(notes));
                mainHandler.post(() -> cb.onSuccess(detail));
            } catch (ApiException ae) {
                mainHandler.post(() -> cb.onFailure(ae.reason));
            } catch (IOException e) {
                Log.w(TAG, "fetchIncidentDetail network error: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(FailureReason.NETWORK));
            } catch (Exception e) {
                Log.w(TAG, "fetchIncidentDetail parse error: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(FailureReason.PARSE));
            }
        });
    }

    /**
     * Returns a human-readable relative time string ("5m ago", "2h ago", "1d ago")
     * with no trailing date.
     */
    public static String relativeTime(long epochUtc) {
        // epochUtc is in seconds. A millisecond value is always in the future, so it clamps to
        // zero and reads "just now".
        long nowEpoch = System.currentTimeMillis() / 1000;
        // Future timestamps, for example from clock skew, clamp to zero and show "just now".
        // Integer division truncates: 5400 s is 90 min, giving "1h ago"; 200000 s is 55 h, giving
        // "2d ago".
        long deltaSeconds = Math.max(0L, nowEpoch - epochUtc);
        long minutes = deltaSeconds / 60;
        if (minutes < 1L) return "just now";
        if (minutes < 60L) return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24L) return hours + "h ago";
        long days = hours / 24;
        return days + "d ago";
    }

    // -------------------------------------------------------------------------
    // Private HTTP helpers
    // -------------------------------------------------------------------------

    /**
     * Reads and returns the car session token from shared prefs.
     * Null when it is missing or blank.
     */
    private String getCarToken() {
        String t = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CAR_TOKEN, null);
        // A whitespace-only token counts as absent. Otherwise the token is returned untrimmed.
        return (t != null && !t.trim().isEmpty()) ? t : null;
    }

    /**
     * Returns the JalbeLio server URL from shared prefs, with a scheme ensured
     * and trailing slashes removed. Null when it is missing or blank.
     */
    private String getNormalisedServerUrl() {
        String raw = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, null);
        if (raw == null || raw.trim().isEmpty()) return null;
        if (raw.matches("(?i)^https?:/?[^/].*")) {
            raw = raw.replaceFirst("(?i)^(https?:)/?", "$1//");
        }
        if (!raw.matches("(?i)^https?://.*")) {
            raw = "https://" + raw;
        }
        while (raw.endsWith("/")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw;
    }

    /**
     * Shared authenticated-GET used by all public fetch methods.
     * Throws if the server URL isn't configured, no car token is present,
     * or the server returns a non-2xx response. HTTP status codes 401 and
     * 403 are mapped to {@link FailureReason#UNAUTHORISED} and
     * {@link FailureReason#NOT_ENTITLED} respectively.
     * Caller must be off the main thread.
     */
    private String get(String path) throws ApiException, IOException {
        // Both settings are re-read on every request, so changes to prefs apply on the next fetch
        // without recreating the client.
        String base = getNormalisedServerUrl();
        String authToken = getCarToken();
        // Checked before any network activity. A missing URL or token reports NOT_CONFIGURED.
        if (base == null || authToken == null) {
            throw new ApiException(FailureReason.NOT_CONFIGURED);
        }
        String urlStr = base + API_BASE_PATH + path;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + authToken);

            // This call performs the request. Connect and read timeouts (10 s each) and connection
            // failures surface as IOException, which callers report as NETWORK.
            int status = conn.getResponseCode();
            if (status == 401) {
                throw new ApiException(FailureReason.UNAUTHORISED);
            }
            if (status == 403) {
                throw new ApiException(FailureReason.NOT_ENTITLED);
            }
            // Every other non-2xx status, such as 404 or 500, is reported as NETWORK like a
            // transport failure, and the body is not read.
            if (status < 200 || status >= 300) {
                throw new ApiException(FailureReason.NETWORK);
            }
            // An empty 2xx body makes the JSONObject constructor throw, which callers report as
            // PARSE.
            return readStream(conn.getInputStream());
        } finally {
            // Runs on every path, including the thrown ApiException cases.
            if (conn != null) conn.disconnect();
        }
    }

    private static Double optNullableDouble(JSONObject obj, String key) {
        // Absent keys and JSON null both become null, not 0.0, so callers can tell "no location"
        // from a real zero coordinate.
        if (!obj.has(key) || obj.isNull(key)) return null;
        // A non-numeric value such as "abc" yields NaN and so null. A numeric string such as
        // "51.5" is accepted.
        double v = obj.optDouble(key, Double.NaN);
        return Double.isNaN(v) ? null : v;
    }

    private static String readStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            // Line breaks are dropped while joining. JSON needs none between tokens.
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
