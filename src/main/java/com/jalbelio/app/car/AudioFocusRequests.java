/*
 * Static helper that returns a new audio focus request builder for the caller's focus gain value.
 */
package com.jalbelio.app.car;

import android.media.AudioFocusRequest;

import androidx.annotation.NonNull;

public abstract class AudioFocusRequests {

    @NonNull
    public static AudioFocusRequest.Builder createFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
