package com.jalbelio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import guardsite.GuardSiteStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Starts MainActivity under Robolectric, the app's host here, and calls its plugins as the web
 * layer would. What Robolectric lacks for Capacitor's bridge (a ServiceWorkerController, a
 * WebView package) is filled in here.
 */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Robolectric has no ServiceWorkerController; the bridge only sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    public static ActivityController<MainActivity> startMainActivity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static GuardSiteStub guardSite;

    /** The guard site stand-in from stubs/, started once on free localhost ports. */
    public static GuardSiteStub guardSite() throws Exception {
        if (guardSite == null) {
            guardSite = new GuardSiteStub(new File("stubs/guard-site.json")).start(0, 0);
        }
        return guardSite;
    }

    /** The result of one plugin call: what it resolved with, or its rejection message. */
    public static final class Result {
        public JSONObject data;
        public String error;
    }

    /** Calls a plugin method as the web layer does, through the bridge's plugin handle. */
    public static Result call(MainActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        PluginHandle handle = activity.getBridge().getPlugin(pluginId);
        AtomicReference<Result> out = new AtomicReference<>(new Result());
        PluginCall call = new PluginCall(null, pluginId, "cb" + System.nanoTime(), method,
                new JSObject(options == null ? "{}" : options.toString())) {
            @Override
            public void resolve(JSObject data) {
                out.get().data = data;
            }

            @Override
            public void resolve() {
                out.get().data = new JSObject();
            }

            @Override
            public void reject(String msg, String code, Exception ex, JSObject data) {
                out.get().error = msg;
            }
        };
        handle.invoke(method, call);
        return out.get();
    }

    /** The user comes back from the activity a plugin started for a result; returns its intent. */
    public static Intent returnFromStartedActivity(MainActivity activity) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return started.intent;
    }

    /**
     * A test's own server, on localhost, for what the guard site stand-in never does (faults,
     * counted answers, bad bodies). It records each path asked for; answer gives status and body.
     */
    public static HttpServer server(List<String> seen, Function<String, Object[]> answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            synchronized (seen) {
                seen.add(path);
            }
            Object[] reply = answer.apply(path);
            byte[] body = reply[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static Plugin plugin(MainActivity activity, String pluginId) {
        return activity.getBridge().getPlugin(pluginId).getInstance();
    }
}
