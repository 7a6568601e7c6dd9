package com.jalbelio.app.car;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;

/**
 * Pushed screen showing the detail for one incident — up to three notes with
 * the older ones truncated, a "Navigate" action that hands the incident's
 * coordinates to the head unit's navigation app, and a "Read aloud" action
 * backed by {@link CarReadAloud}. Owns the fetch lifecycle and the TTS engine
 * lifecycle via {@link DefaultLifecycleObserver}: fetches on construct so the
 * loading and error states are handled in {@link #onGetTemplate()}, and shuts
 * the engine down in {@link #onDestroy(LifecycleOwner)}.
 */
public class IncidentDetailScreen extends Screen implements DefaultLifecycleObserver {

    private static final String TAG                 = "JalbeLioCar";
    /**
     * With a value of 2, at most three notes are shown.
     */
    private static final int    MAX_OLDER_NOTES     = 2;   // 1 featured + 2 older = 3 total
    /**
     * A 100-char body shows its first 80 chars, trimmed, plus "…".
     */
    private static final int    TRUNCATE_LENGTH     = 80;

    /**
     * Supplies the incident id and the title until the detail arrives.
     */
    private final CarApiClient.Incident summary;
    private final CarApiClient apiClient;

    private CarApiClient.IncidentDetail detail;
    /**
     * Starts true so the first template shows the loading pane.
     */
    private boolean isLoading = true;
    private boolean hasError  = false;

    /** Created on first "Read aloud" tap; shutdown in onDestroy. */
    private CarReadAloud readAloud;

    public IncidentDetailScreen(CarContext carContext,
                                CarApiClient.Incident summary) {
        super(carContext);
        this.summary   = summary;
        this.apiClient = new CarApiClient(carContext);
        getLifecycle().addObserver(this);
        // The fetch starts in the constructor. If the reply arrives before first display, the
        // first template already shows the data.
        fetchDetail();
    }

    // -------------------------------------------------------------------------
    // Lifecycle — free the TTS engine when the screen leaves scope
    // -------------------------------------------------------------------------

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Non-null only if "Read aloud" was tapped.
        if (readAloud != null) {
            readAloud.shutdown();
            readAloud = null;
        }
    }

    // -------------------------------------------------------------------------
    // Fetch
    // -------------------------------------------------------------------------

    private void fetchDetail() {
        apiClient.fetchIncidentDetail(summary.id, new CarApiClient.IncidentDetailCallback() {
            @Override
            public void onSuccess(CarApiClient.IncidentDetail d) {
                // CarApiClient delivers on the main thread, so these fields are set without
                // locking. invalidate() makes the host ask for a fresh template.
                detail    = d;
                isLoading = false;
                hasError  = false;
                invalidate();
            }

            @Override
            public void onFailure(CarApiClient.FailureReason reason) {
                Log.w(TAG, "Failed to fetch incident detail: " + reason);
                isLoading = false;
                hasError  = true;
                invalidate();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Template building
    // -------------------------------------------------------------------------

    @Override
    public Template onGetTemplate() {
        // Uses the list row's name until the detail loads. A failed fetch keeps that title.
        String title = (detail != null) ? detail.name : summary.name;

        Pane.Builder pane = new Pane.Builder();

        if (isLoading) {
            pane.setLoading(true);
            return new PaneTemplate.Builder(pane.build())
                    .setTitle(title)
                    .setHeaderAction(Action.BACK)
                    .build();
        }

        if (hasError || detail == null) {
            pane.addRow(new Row.Builder()
                    .setTitle("Couldn't load this incident.")
                    .build());
            return new PaneTemplate.Builder(pane.build())
                    .setTitle(title)
                    .setHeaderAction(Action.BACK)
                    .build();
        }

        // Add notes: featured note at top (full body), older notes truncated.
        List<CarApiClient.Note> notes = detail.notes;
        // CarApiClient never returns null notes, so only emptiness is checked.
        if (notes.isEmpty()) {
            pane.addRow(new Row.Builder()
                    .setTitle("No notes yet.")
                    .build());
        } else {
            // Featured note — full text.
            pane.addRow(noteRow(notes.get(0), /* truncate= */ false));
            // At most MAX_OLDER_NOTES older notes.
            int olderCount = Math.min(notes.size() - 1, MAX_OLDER_NOTES);
            // For example, 5 notes give olderCount = min(4, 2) = 2, which shows indices 1 and 2.
            // One note gives 0 and the loop is skipped.
            for (int i = 1; i <= olderCount; i++) {
                pane.addRow(noteRow(notes.get(i), /* truncate= */ true));
            }
        }

        // Navigate is offered only when both coordinates are non-null. 0.0 counts as present.
        if (detail.lat != null && detail.lng != null) {
            pane.addAction(navigateAction(detail.lat, detail.lng));
        }

        // "Read aloud" reads the incident name and the featured note.
        pane.addAction(readAloudAction());

        return new PaneTemplate.Builder(pane.build())
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .build();
    }

    // -------------------------------------------------------------------------
    // Builders
    // -------------------------------------------------------------------------

    private Row noteRow(CarApiClient.Note note, boolean truncate) {
        // System notes show "System" whatever the author. An empty author leaves the label
        // starting with " · ".
        String authorLabel = note.isSystem ? "System" : note.author;
        String body = truncate ? truncate(note.body, TRUNCATE_LENGTH) : note.body;
        String relTime = CarApiClient.relativeTime(note.createdUtc);
        return new Row.Builder()
                .setTitle(authorLabel + " \u00b7 " + relTime)
                .addText(body)
                .build();
    }

    /**
     * Returns the (lazily-created) {@link CarReadAloud} instance. The engine is
     * not initialised until the first {@link CarReadAloud#speak} call, so
     * simply holding the reference has no cost.
     */
    private CarReadAloud readAloud() {
        if (readAloud == null) {
            readAloud = new CarReadAloud(getCarContext());
        }
        return readAloud;
    }

    private Action readAloudAction() {
        return new Action.Builder()
                .setTitle("Read aloud")
                .setOnClickListener(() -> {
                    String text = buildReadAloudText();
                    // The action is only added once detail has loaded, so this fires when the name
                    // and the featured note are both empty.
                    if (text.isEmpty()) {
                        CarToast.makeText(getCarContext(), "Nothing to read yet.",
                                CarToast.LENGTH_SHORT).show();
                        return;
                    }
                    // The engine is created on first use. This first call returns before anything
                    // is spoken.
                    readAloud().speak(text);
                })
                .build();
    }

    /**
     * Builds the read-aloud text: incident name, then the first note's author
     * (or "System") and body, separated by a pause. The raw note body is used
     * here \u2014 not the truncated list-view version \u2014 so the full sentence is spoken.
     */
    private String buildReadAloudText() {
        CarApiClient.IncidentDetail d = detail;
        if (d == null) return "";

        StringBuilder sb = new StringBuilder();
        if (d.name != null) sb.append(d.name);

        List<CarApiClient.Note> notes = d.notes;
        if (notes != null && !notes.isEmpty()) {
            CarApiClient.Note newest = notes.get(0);
            // An empty author is skipped along with its colon.
            String author = newest.isSystem ? "System" : newest.author;

            if (sb.length() > 0) sb.append(". ");

            if (author != null && !author.isEmpty()) {
                sb.append(author).append(": ");
            }
            if (newest.body != null) {
                sb.append(newest.body);
            }
        }

        return sb.toString().trim();
    }

    /**
     * Navigate action: fires a navigation intent with a {@code geo:} URI for
     * the incident's coordinates via {@link CarContext#startCarApp}.
     */
    private Action navigateAction(double lat, double lng) {
        // Coordinates are joined with Double.toString, for example "geo:51.5,-0.12".
        Uri geoUri = Uri.parse("geo:" + lat + "," + lng);
        return new Action.Builder()
                .setTitle("Navigate")
                .setOnClickListener(() -> {
                    // Hands the geo: URI to the host through startCarApp. The host picks the
                    // navigation app.
                    Intent navIntent = new Intent("androidx.car.app.action.NAVIGATE", geoUri);
                    getCarContext().startCarApp(navIntent);
                })
                .build();
    }

    /** Truncates {@code text} to at most {@code maxLen} chars, appending "…" when clipped. */
    private static String truncate(String text, int maxLen) {
        if (text == null) return "";
        if (text.length() <= maxLen) return text;
        // Trimmed after cutting so no space comes before the ellipsis. For example, "abc def" cut
        // at 4 becomes "abc…".
        return text.substring(0, maxLen).trim() + "\u2026";
    }

}
