package com.jalbelio.app.car;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;

import com.jalbelio.app.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Root car screen listing the user's open incidents in a ListTemplate. Tapping a row opens
 * IncidentDetailScreen.
 *
 * State machine: loading (shows spinner) → data (shows rows) → error (shows message, keeps polling).
 * Polls every 30s via a Handler while this screen is started.
 */
public class IncidentListScreen extends Screen implements DefaultLifecycleObserver {
    private static final String TAG = "OpsBoardCar";
    private static final long POLL_INTERVAL_MS = 30_000L;
    /**
     * Only the first MAX_ROWS incidents get rows; with 12 fetched, incidents 6 to 12 are not
     * shown.
     */
    private static final int MAX_ROWS = 5;

    private final CarApiClient apiClient;

    /** Current screen state. */
    private List<CarApiClient.Incident> incidents = new ArrayList<>();
    private boolean isLoading = true;
    private boolean hasError = false;

    /**
     * Polls are posted to the main looper, so every scheduled poll() starts on the main thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = this::poll;

    public IncidentListScreen(@NonNull CarContext carContext) {
        super(carContext);
        this.apiClient = new CarApiClient(carContext);
        // Register for screen lifecycle events so we can start/stop polling.
        getLifecycle().addObserver(this);
    }

    // ---- Lifecycle --------------------------------------------------------

    @Override
    public void onStart(@NonNull androidx.lifecycle.LifecycleOwner owner) {
        // onStart fetches at once instead of waiting a full interval; the next fetch is scheduled
        // only after this one answers.
        poll(); // immediate fetch on screen appearance
    }

    @Override
    public void onStop(@NonNull androidx.lifecycle.LifecycleOwner owner) {
        // Cancels the pending poll runnable when the screen stops; the next onStart begins the
        // loop again.
        pollHandler.removeCallbacks(pollRunnable);
    }

    // ---- Data polling -----------------------------------------------------

    private void poll() {
        apiClient.fetchIncidents(new CarApiClient.IncidentsCallback() {
            @Override
            public void onSuccess(@NonNull List<CarApiClient.Incident> fetched) {
                isLoading = false;
                hasError = false;
                incidents = fetched;
                invalidate(); // requests a fresh template from onGetTemplate()
                // Scheduling from the callback means the 30s interval counts from each answer, not
                // from each request.
                schedulePoll();
            }

            @Override
            public void onFailure(@NonNull CarApiClient.FailureReason reason) {
                Log.w(TAG, "Failed to fetch car incidents: " + reason);
                isLoading = false;
                // Rows from an earlier success stay on screen after a failure; the error text is
                // only chosen when none were ever received.
                hasError = incidents.isEmpty(); // show error only when there is nothing to show
                invalidate();
                schedulePoll();
            }
        });
    }

    private void schedulePoll() {
        // Removing first keeps at most one pending poll, even when the onStart poll and a queued
        // poll both answer. An answer that arrives after onStop schedules nothing; the next onStart
        // polls again.
        pollHandler.removeCallbacks(pollRunnable);
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    // ---- Template ---------------------------------------------------------

    @NonNull
    @Override
    public Template onGetTemplate() {
        ListTemplate.Builder listBuilder =
                new ListTemplate.Builder().setTitle("My incidents");

        // isLoading is set false by the first answer and never set true again, so the spinner
        // appears only before the first result.
        if (isLoading && incidents.isEmpty()) {
            // Loading spinner — shown until the first response arrives.
            listBuilder.setLoading(true);
            return listBuilder.build();
        }

        ItemList.Builder rowList = new ItemList.Builder();

        // This message shows only when no rows are added; hasError picks the failure text over the
        // empty text.
        rowList.setNoItemsMessage(hasError ? "Couldn't reach OpsBoard. Retrying…" : "No open incidents");

        int count = Math.min(incidents.size(), MAX_ROWS);
        for (int i = 0; i < count; i++) {
            rowList.addItem(buildRow(incidents.get(i)));
        }

        listBuilder.setSingleList(rowList.build());
        return listBuilder.build();
    }

    private Row buildRow(CarApiClient.Incident incident) {
        // Subtitle joins the client name and the relative update time with a middle dot.
        String subtitle = incident.clientName
                + " \u00b7 "
                + CarApiClient.relativeTime(incident.updatedUtc);

        return new Row.Builder()
                .setTitle(incident.name)
                .addText(subtitle)
                .setImage(severityDot(incident.severity), Row.IMAGE_TYPE_ICON)
                .setOnClickListener(() -> getScreenManager().push(
                        new IncidentDetailScreen(getCarContext(), incident)))
                .build();
    }

    /**
     * Returns a CarIcon coloured circle for the severity level, built from the drawable resource.
     * Colour legend: red = critical/high, yellow = medium, green = anything else.
     */
    private CarIcon severityDot(String severity) {
        CarColor colour;
        // Matching ignores case, and a null or unknown severity falls through to green.
        if ("critical".equalsIgnoreCase(severity) || "high".equalsIgnoreCase(severity)) {
            colour = CarColor.RED;
        } else if ("medium".equalsIgnoreCase(severity)) {
            colour = CarColor.YELLOW;
        } else {
            colour = CarColor.GREEN;
        }
        return new CarIcon.Builder(
                IconCompat.createWithResource(
                        getCarContext(),
                        ResourceIds.drawable.ic_car_severity_dot))
                .setTint(colour)
                .build();
    }
}
