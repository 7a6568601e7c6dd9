/*
 * Exercises BrandingManager under Robolectric. fetchBranding runs against the localhost site and
 * per-test HTTP servers, and the callback must arrive on the main thread with either parsed
 * branding or an error string. createPinnedShortcut must fire its completion callback exactly
 * once: through the launcher's callback, through a timeout that fires between 29 and 31 seconds,
 * or at once when pinning is unsupported. Native graphics mode lets bitmap decoding and creation
 * produce real bitmaps, so logo widths and icon types can be checked.
 */
package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import guardsite.GuardSiteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowShortcutManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** BrandingManager: the branding fetch, the pinned shortcut and its callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What one fetch delivered: the branding or the error, and on which thread. */
    private Object[] fetch(String siteUrl) throws Exception {
        // Slot 0 gets the BrandingInfo or the error string, slot 1 whether the callback ran on the
        // main looper.
        Object[] outcome = new Object[2];
        new BrandingManager(app).fetchBranding(siteUrl, new BrandingManager.BrandingCallback() {
            @Override
            public void onSuccess(BrandingManager.BrandingInfo branding) {
                outcome[0] = branding;
                outcome[1] = Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void onError(String error) {
                outcome[0] = error;
                outcome[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // The main looper runs posted work only when idled, so each round drains it and sleeps 10
        // ms, giving up after 500 rounds, about five seconds.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no callback came, slot 1 is still null and this fails before any caller casts slot 0.
        assertEquals(Boolean.TRUE, outcome[1]);
        return outcome;
    }

    private static HttpServer server(String body) throws Exception {
        // Every path gets status 200 and the same body; the list of seen paths is thrown away.
        return AppTestSupport.server(new ArrayList<>(), path -> new Object[] {200, body});
    }

    @Test
    public void brandingIsFetchedFromTheSiteWithItsLogo() throws Exception {
        GuardSiteStub site = AppTestSupport.guardSite();
        BrandingManager.BrandingInfo branding = (BrandingManager.BrandingInfo)
                fetch("http://127.0.0.1:" + site.httpPort())[0];
        assertEquals("North Gate Security", branding.siteName);
        assertEquals("#1976D2", branding.primaryColor);
        assertEquals(48, branding.logoBitmap.getWidth());
        // The site answers this path with 404, which the manager reports as the status in its
        // error text.
        assertEquals("Server returned 404", fetch("http://127.0.0.1:" + site.httpPort() + "/elsewhere")[0]);
    }

    @Test
    public void brandingWithoutAUsableLogoOrWithoutAnAnswer() throws Exception {
        // An empty logo and a non-empty value that yields no image both leave logoBitmap null
        // while the name is still read.
        for (String logo : new String[] {"", "bm90IGFuIGltYWdl"}) {
            HttpServer server = server("{\"site_name\":\"Gate\",\"logo_base64\":\"" + logo + "\"}");
            try {
                BrandingManager.BrandingInfo branding = (BrandingManager.BrandingInfo)
                        fetch("http://127.0.0.1:" + server.getAddress().getPort())[0];
                assertEquals("Gate", branding.siteName);
                // The body sets no color, so this is the value the manager fills in on its own.
                assertEquals("#1976D2", branding.primaryColor);
                assertNull(branding.logoBitmap);
            } finally {
                // stop(0) in finally frees the port even when an assertion fails.
                server.stop(0);
            }
        }
        HttpServer server = server("not json");
        try {
            // A body that is not JSON must give a non-empty error; its wording is not checked.
            assertTrue(((String) fetch("http://127.0.0.1:" + server.getAddress().getPort())[0]).length() > 0);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the shortcut manager after telling its shadow whether pin requests are supported.
     */
    private ShortcutManager shortcuts(boolean supported) {
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        ((ShadowShortcutManager) Shadow.extract(manager)).setIsRequestPinShortcutSupported(supported);
        return manager;
    }

    private static BrandingManager.BrandingInfo branding(String name) {
        // Only the name is set; logoBitmap stays null, which leads to the resource icon.
        BrandingManager.BrandingInfo branding = new BrandingManager.BrandingInfo();
        branding.siteName = name;
        return branding;
    }

    @Test
    public void pinnedShortcutCompletesOnceThroughTheLaunchersCallback() {
        ShortcutManager manager = shortcuts(true);
        AtomicInteger completed = new AtomicInteger();
        new BrandingManager(app).createPinnedShortcut(branding("North Gate"), completed::incrementAndGet);
        ShortcutInfo pinned = manager.getPinnedShortcuts().get(0);
        assertEquals("jalbelio_main", pinned.getId());
        assertEquals("North Gate", pinned.getShortLabel().toString());
        Intent open = pinned.getIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Icon.TYPE_RESOURCE, pinned.getIcon().getType());
        // Without a logo bitmap the icon is the app's launcher mipmap resource.
        assertEquals(R.mipmap.ic_launcher, pinned.getIcon().getResId());
        // The launcher's callback is on its way; it completes the request.
        assertEquals(0, completed.get());
        // The launcher's callback is delivered through the main looper, so nothing completes until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.get());
        // Running past the 30-second mark leaves the count at 1, so the timeout does not complete
        // the request a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, completed.get());
    }

    @Test
    public void pinnedShortcutFallsBackAfterThirtySecondsOrCompletesAtOnceWhenUnsupported() {
        shortcuts(true);
        // The launcher's callback never arrives.
        shadowOf(app).clearRegisteredReceivers();
        AtomicInteger completed = new AtomicInteger();
        BrandingManager.BrandingInfo branding = branding("North Gate");
        // A logo bitmap switches the icon to an adaptive bitmap.
        branding.logoBitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        new BrandingManager(app).createPinnedShortcut(branding, completed::incrementAndGet);
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, pinned.getIcon().getType());
        // With no receiver left, only the timer completes the request: not by 29 seconds, but by
        // 31 seconds in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, completed.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, completed.get());

        shortcuts(false);
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // When pinning is unsupported the callback runs before createPinnedShortcut returns, with
        // no looper idling.
        new BrandingManager(app).createPinnedShortcut(branding("North Gate"), () -> done.set(true));
        assertTrue(done.get());
        assertNotNull(pinned);
    }
}
