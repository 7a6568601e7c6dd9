package com.jalbelio.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Manages remote app branding - fetches branding from WordPress and creates pinned shortcuts.
 */
public class BrandingManager {
    private static final String TAG = "GuardCore.Branding";
    private static final String BRANDING_ENDPOINT = "/wp-json/guard/v1/app-branding";

    public interface BrandingCallback {
        void onSuccess(BrandingInfo branding);
        void onError(String error);
    }

    public static class BrandingInfo {
        public String siteName;
        public Bitmap logoBitmap;
        public String primaryColor;

        @Override
        public String toString() {
            return "BrandingInfo{siteName='" + siteName + "', hasLogo=" + (logoBitmap != null) + "}";
        }
    }

    private final Context context;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public BrandingManager(Context context) {
        this.context = context;
        // A single worker thread, so overlapping fetchBranding calls queue and run one at a time
        // in call order.
        this.executor = Executors.newSingleThreadExecutor();
        // All callbacks are delivered on the main thread, so callers may touch UI from them
        // directly.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Fetch branding from the WordPress site's REST API endpoint.
     * Expected response: { site_name: "...", logo_base64: "...", primary_color: "#1976D2" }
     */
    public void fetchBranding(String siteUrl, BrandingCallback callback) {
        // Each call ends in exactly one callback: onSuccess after a full parse, otherwise onError.
        executor.execute(() -> {
            try {
                String fullUrl = siteUrl + BRANDING_ENDPOINT;
                Log.d(TAG, "Fetching branding from: " + fullUrl);

                String response = fetchUrl(fullUrl);
                Log.d(TAG, "Branding response length: " + response.length());

                JSONObject json = new JSONObject(response);
                BrandingInfo branding = new BrandingInfo();

                branding.siteName = json.optString("site_name", "JalbeLio");
                branding.primaryColor = json.optString("primary_color", "#1976D2");
                Log.d(TAG, "Site name: " + branding.siteName);

                // Logo is sent as base64
                String logoBase64 = json.optString("logo_base64", "");
                // A missing or empty logo leaves logoBitmap null, and createPinnedShortcut then
                // falls back to the launcher icon.
                if (!logoBase64.isEmpty()) {
                    Log.d(TAG, "Decoding logo from base64 (length: " + logoBase64.length() + ")");
                    // Logo failures are caught here so that a bad image still yields branding
                    // without a logo instead of onError.
                    try {
                        byte[] logoBytes = Base64.decode(logoBase64, Base64.DEFAULT);
                        // decodeByteArray returns null, not an exception, for bytes it cannot
                        // decode.
                        branding.logoBitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                        if (branding.logoBitmap != null) {
                            Log.d(TAG, "Logo decoded: " + branding.logoBitmap.getWidth() + "x" + branding.logoBitmap.getHeight());
                        } else {
                            Log.w(TAG, "Failed to decode logo bitmap");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error decoding base64 logo: " + e.getMessage());
                    }
                } else {
                    Log.d(TAG, "No logo_base64 in response");
                }

                Log.d(TAG, "Parsed branding: " + branding);

                mainHandler.post(() -> callback.onSuccess(branding));

            } catch (Exception e) {
                Log.e(TAG, "Error fetching branding", e);
                String errorMsg = e.getMessage();
                // Some exceptions carry no message, so the user still gets readable text.
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = "Failed to connect to site";
                }
                // The lambda needs an effectively final copy of the reassigned message.
                final String finalError = errorMsg;
                mainHandler.post(() -> callback.onError(finalError));
            }
        });
    }

    /**
     * Download bitmap - not used since we get logo as base64
     */
    private Bitmap downloadBitmap(String url) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            connection.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");
            connection.setRequestProperty("Referer", url);
            connection.connect();

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Logo download response code: " + responseCode);

            if (responseCode == 200) {
                java.io.InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            }

            Log.e(TAG, "Logo download failed with code: " + responseCode);
            connection.disconnect();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error downloading bitmap: " + url);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Simple HTTP GET
     */
    private String fetchUrl(String urlString) throws Exception {
        java.net.URL url = new java.net.URL(urlString);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        
        try {
            int responseCode = connection.getResponseCode();
            // Only exactly 200 is accepted; any other status is reported through onError as
            // "Server returned N".
            if (responseCode != 200) {
                throw new Exception("Server returned " + responseCode);
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON tolerates because they may only appear
            // between tokens.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } finally {
            // Runs on both the success path and the throw path, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Convert bitmap to circular for a nicer icon
     */
    private Bitmap makeCircular(Bitmap original) {
        // Crops to the shorter side from the top-left corner: a 400x300 input becomes 300x300 and
        // loses its rightmost 100 px.
        int size = Math.min(original.getWidth(), original.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);

        float radius = size / 2f;
        // The circle must be drawn first; SRC_IN then keeps bitmap pixels only where it is opaque,
        // and antialiasing softens the edge.
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setXfermode(new android.graphics.PorterDuffXfermode(
                android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(original, 0, 0, paint);

        return output;
    }

    /**
     * Create a properly sized adaptive icon bitmap
     * Adaptive icons are 108x108dp; at xxxhdpi that's 432x432 total.
     * The logo is scaled to 288x288 and offset by 72 to center it.
     */
    private Bitmap createAdaptiveIconBitmap(Bitmap logo) {
        int adaptiveSize = 432; // Full adaptive icon size at xxxhdpi
        int safeZone = 288; // Area the logo is scaled into
        // (432 - 288) / 2 = 72, so the logo spans pixels 72 to 360 on each axis.
        int offset = (adaptiveSize - safeZone) / 2; // 72px offset to center logo

        // Create the adaptive icon bitmap with logo centered in safe zone
        Bitmap output = Bitmap.createBitmap(adaptiveSize, adaptiveSize, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);

        // Fill with white background
        canvas.drawColor(android.graphics.Color.WHITE);

        // Scale logo to fit in safe zone and draw centered
        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, safeZone, safeZone, true);
        canvas.drawBitmap(scaledLogo, offset, offset, null);
        
        // Apply circular mask
        return makeCircular(output);
    }

    /**
     * Create a pinned shortcut with the site's branding.
     * This requires Android O+ (API 26) and a launcher that supports pinned shortcuts.
     * Returns immediately - the callback is called when pinning is complete (or attempted).
     */
    public void createPinnedShortcut(BrandingInfo branding, Runnable onComplete) {
        Log.i(TAG, "createPinnedShortcut called for: " + branding.siteName);
        
        // Pinned shortcuts require Android O (API 26)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "Pinned shortcuts require Android O+ (current: " + Build.VERSION.SDK_INT + ")");
            // Early exits run onComplete synchronously on the caller's thread.
            onComplete.run();
            return;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            Log.e(TAG, "ShortcutManager is null!");
            onComplete.run();
            return;
        }

        if (!shortcutManager.isRequestPinShortcutSupported()) {
            Log.w(TAG, "Pinned shortcuts not supported on this launcher");
            onComplete.run();
            return;
        }
        
        Log.i(TAG, "Pinned shortcuts ARE supported, proceeding...");

        // A fixed ID, so every call refers to the same shortcut.
        String shortcutId = "jalbelio_main";

        // Create intent to launch the app
        Intent shortcutIntent = new Intent(context, MainActivity.class);
        // Shortcut intents must carry an action, otherwise the builder rejects them.
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        NoOpHelper.noOp();

        ShortcutInfo.Builder builder = ShortcutBuilderFactory.newShortcutBuilder(context, shortcutId)
                .setShortLabel(branding.siteName)
                .setLongLabel(branding.siteName)
                .setIntent(shortcutIntent);

        // Set icon
        if (branding.logoBitmap != null) {
            // Create adaptive icon bitmap (108x108dp with safe zone padding)
            Bitmap adaptiveBitmap = createAdaptiveIconBitmap(branding.logoBitmap);
            // Launchers show only the inner part of an adaptive bitmap, which is why the logo sits
            // in the padded centre.
            builder.setIcon(Icon.createWithAdaptiveBitmap(adaptiveBitmap));
            Log.i(TAG, "Using adaptive bitmap icon");
        } else {
            // Use default app icon
            builder.setIcon(Icon.createWithResource(context, ResourceIds.mipmap.ic_launcher));
            Log.i(TAG, "Using default resource icon");
        }

        ShortcutInfo shortcut = builder.build();

        // Create callback for when user adds the shortcut
        Intent callbackIntent = new Intent(context, ShortcutCallbackReceiver.class);
        callbackIntent.setAction("com.jalbelio.app.SHORTCUT_ADDED");
        // FLAG_IMMUTABLE is mandatory when targeting API 31+. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, callbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set both completion callback AND fallback timeout
        // Use ShortcutCallbackReceiver to coordinate between the callback and fallback
        ShortcutCallbackReceiver.setCallback(onComplete);
        
        Log.i(TAG, "Requesting pinned shortcut with label: " + branding.siteName);
        // A false result is only logged, so onComplete then waits for the 30 s fallback.
        boolean dialogShown = shortcutManager.requestPinShortcut(shortcut, pendingIntent.getIntentSender());
        Log.i(TAG, "requestPinShortcut returned: " + dialogShown);

        // Fallback: If no callback after 30 seconds, proceed anyway
        mainHandler.postDelayed(() -> {
            // Runs the callback that is still pending, which a later call may have replaced.
            Runnable pending = ShortcutCallbackReceiver.consumeCallback();
            if (pending != null) {
                Log.i(TAG, "Fallback timeout triggered - proceeding anyway");
                pending.run();
            }
        }, 30000);
    }
}
