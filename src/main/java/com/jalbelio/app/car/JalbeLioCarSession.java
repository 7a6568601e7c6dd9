package com.jalbelio.app.car;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;

/**
 * The head-unit session. Determines which root screen to show depending on whether a car token
 * and a server URL are stored in the shared preferences.
 *
 * Auth gate:
 *   - No token or no server URL → show SignInScreen directly as root (no stack push).
 *   - Otherwise → show IncidentListScreen as root.
 */
public class JalbeLioCarSession extends Session {

    /**
     * If these names differ from where the token and URL are stored, both reads return null and
     * SignInScreen is always shown.
     */
    private static final String PREFS_NAME = "GuardCorePrefs";
    private static final String KEY_CAR_TOKEN = "car_token";
    private static final String KEY_SERVER_URL = "server_url";

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        final CarContext ctx = getCarContext();
        final SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        final String token = prefs.getString(KEY_CAR_TOKEN, null);
        final String serverUrl = prefs.getString(KEY_SERVER_URL, null);

        // Whitespace-only values count as missing, so a token of "  " shows SignInScreen. The root
        // is chosen once per session.
        if (token == null || token.trim().isEmpty()
                || serverUrl == null || serverUrl.trim().isEmpty()) {
            return new SignInScreen(ctx);
        }

        return new IncidentListScreen(ctx);
    }

}
