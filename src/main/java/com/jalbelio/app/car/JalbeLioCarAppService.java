package com.jalbelio.app.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.R;
import androidx.car.app.validation.HostValidator;

/**
 * Entry point for the Android Auto / Automotive OS car app session.
 *
 * It is intentionally thin: it only wires up the {@link JalbeLioCarSession} which decides which root
 * screen to show based on stored credentials.
 */
public class JalbeLioCarAppService extends CarAppService {

    /**
     * Returns a host validator that accepts the hosts listed in the allowlist resource.
     */
    @Override
    @NonNull
    public HostValidator createHostValidator() {
        // The validator accepts only the hosts passed to addAllowedHosts; the library rejects
        // connections from any other host.
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build();
    }

    /**
     * Creates the session, which decides the root screen.
     */
    @Override
    @NonNull
    public Session onCreateSession() {
        // A new session is returned on every call, and each one chooses its own root screen.
        return new JalbeLioCarSession();
    }
}
