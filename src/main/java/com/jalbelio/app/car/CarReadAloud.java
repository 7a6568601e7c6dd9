package com.jalbelio.app.car;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/**
 * Wraps Android's {@link TextToSpeech} engine for the CarAppService context.
 * The engine is constructed lazily on the first {@link #speak(String)} call so
 * it does not hold a resource when the user never uses read-aloud. Audio focus
 * is requested before each utterance and abandoned on completion or error via
 * an {@link UtteranceProgressListener}. TTS callbacks arrive on non-main threads
 * and are marshalled back to the main thread for focus management.
 */
public class CarReadAloud {

    private static final String TAG           = "JalbeLioCar";
    private static final String UTTERANCE_ID  = "jalbelio_car_read";

    private final Context        appContext;
    private final AudioManager   audioManager;
    /**
     * UtteranceProgressListener callbacks arrive on engine threads. Focus handling and queued
     * speech are posted here instead.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Null until the first speak() call initialises the engine. */
    private TextToSpeech tts;

    /** Stored so we can abandon focus on completion or error. */
    private AudioFocusRequest focusRequest;

    /** True once the TTS engine reported SUCCESS; guards early speak() calls. */
    private volatile boolean isReady = false;

    /** Set to true once shutdown() has been called so late TTS callbacks are ignored. */
    private volatile boolean isShutdown = false;

    /** Text queued while the engine initialises (race between speak() and init callback). */
    private volatile String pendingText = null;

    public CarReadAloud(Context context) {
        this.appContext   = context.getApplicationContext();
        // May be null. Every focus method then does nothing.
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Speak {@code text} aloud in British English. If the TTS engine has not yet
     * been initialised this call initialises it asynchronously and queues the text
     * to speak once the engine is ready.
     */
    public void speak(String text) {
        // After shutdown() the instance stays inert. Speaking again needs a new instance.
        if (isShutdown) return;
        if (text == null || text.trim().isEmpty()) return;
        try {
            if (tts == null) {
                // Stored before the engine is created so onInit can drain it.
                pendingText = text;
                tts = new TextToSpeech(appContext, this::onInit);
                return;
            }
            // Only the latest text is kept while initialising. Earlier requests are dropped.
            if (!isReady) {
                // Engine is still initialising — replace any older queued text.
                pendingText = text;
                return;
            }
            requestFocusAndSpeak(text);
        } catch (Exception e) {
            Log.w(TAG, "Read aloud failed to start: " + e.getMessage());
        }
    }

    /**
     * Immediately stop any active utterance and abandon audio focus.
     * Safe to call when no utterance is in progress.
     */
    public void stop() {
        // Focus is abandoned even when nothing was speaking or stop() threw.
        try {
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "Read aloud stop failed: " + e.getMessage());
        }
        abandonFocus();
    }

    /**
     * Destroy the TTS engine and release all resources. Call from the screen's
     * {@code onDestroy()} to avoid engine leaks after navigation exits the screen.
     */
    public void shutdown() {
        // The flags are set first so a later onInit or posted speak returns without touching the
        // engine.
        isShutdown  = true;
        isReady     = false;
        pendingText = null;
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            Log.w(TAG, "Read aloud shutdown failed: " + e.getMessage());
        } finally {
            // In finally so the field is cleared even if stop() or shutdown() throws.
            tts = null;
            abandonFocus();
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private void onInit(int status) {
        if (isShutdown) return;
        // On failure tts stays non-null and isReady stays false. Later speak() calls only replace
        // pendingText and nothing is spoken.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            Log.w(TAG, "TextToSpeech init failed (status " + status + ") \u2014 read aloud unavailable");
            isReady = false;
            return;
        }
        try {
            // A missing en-GB voice is not fatal.
            int langResult = tts.setLanguage(Locale.UK);
            if (langResult == TextToSpeech.LANG_MISSING_DATA
                    || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Keep the engine default voice.
                Log.w(TAG, "en-GB voice unavailable, using engine default");
            }

            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());

            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) { /* focus already held */ }

                @Override
                public void onDone(String utteranceId) {
                    mainHandler.post(CarReadAloud.this::abandonFocus);
                }

                @Override
                public void onError(String utteranceId) {
                    mainHandler.post(CarReadAloud.this::abandonFocus);
                }
            });

            // Set before draining so the posted requestFocusAndSpeak passes its isReady check.
            isReady = true;

            // Drain any text that arrived while the engine was initialising.
            String queued = pendingText;
            pendingText   = null;
            if (queued != null) {
                // Posted so focus is requested on the main thread. requestFocusAndSpeak rechecks
                // shutdown when it runs.
                mainHandler.post(() -> requestFocusAndSpeak(queued));
            }
        } catch (Exception e) {
            Log.w(TAG, "TextToSpeech configuration failed: " + e.getMessage());
            isReady = false;
        }
    }

    private void requestFocusAndSpeak(String text) {
        if (isShutdown || tts == null || !isReady) return;
        try {
            // The focus result is ignored. Speech starts whether or not focus was granted.
            requestFocus();
            // QUEUE_FLUSH cuts off any utterance in progress. All utterances share one id, so
            // listener callbacks cannot tell them apart.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        } catch (Exception e) {
            Log.w(TAG, "Read aloud speak failed: " + e.getMessage());
            abandonFocus();
        }
    }

    private void requestFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Kept because abandoning on API 26+ takes the same request object. Each call
                // replaces the stored one.
                focusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Exception e) {
            Log.w(TAG, "Audio focus request failed: " + e.getMessage());
        }
    }

    private void abandonFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "Audio focus abandon failed: " + e.getMessage());
        }
    }

    /**
     * Any loss, including a duckable one, calls stop(), which also abandons focus. Speech does not
     * resume when focus returns.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                // Stop speech if focus is permanently/transiently lost.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    stop();
                }
            };
}
