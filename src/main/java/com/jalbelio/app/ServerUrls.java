package com.jalbelio.app;

import java.util.Locale;

/**
 * JalbeLio server URL handling.
 */
public final class ServerUrls {
    private ServerUrls() {}

    /** Host portion of a URL whose scheme has already been stripped. */
    private static String hostOf(String afterScheme) {
        // Cuts at the earliest of / ? # :, so the port is dropped. Example: "Example.com:8080/x"
        // gives "example.com".
        int len = afterScheme.length();
        for (char d : new char[] { '/', '?', '#', ':' }) {
            int idx = afterScheme.indexOf(d);
            if (idx >= 0 && idx < len)
                len = idx;
        }
        return afterScheme.substring(0, len).toLowerCase(Locale.ROOT);
    }

    /** Local development hosts that may keep http. */
    static boolean isLocalDevHost(String host) {
        return "localhost".equals(host)
            || "127.0.0.1".equals(host)
            || "10.0.2.2".equals(host);
    }

    /**
     * Repairs a server URL:
     *  - no scheme                       -> assume https://
     *  - mangled "https:/host" (one dropped slash) -> repaired to https://host
     *  - http:// to a non-local host     -> https://
     *  - scheme lowercased, trailing slashes removed
     */
    public static String normalize(String raw) {
        // Null stays null and blank input becomes "", so callers must handle both.
        if (raw == null) return null;
        String url = raw.trim();
        if (url.isEmpty()) return url;

        // Repair dropped slashes after the scheme before any
        // other logic looks at the string.
        url = url.replaceFirst("(?i)^(https?):/?(?=[^/])", "$1://");

        if (!url.matches("(?i)^https?://.*")) {
            url = "https://" + url;
        }
        int sep = url.indexOf("://");
        String scheme = url.substring(0, sep).toLowerCase(Locale.ROOT);
        String rest = url.substring(sep + 3);
        if ("http".equals(scheme) && !isLocalDevHost(hostOf(rest))) {
            scheme = "https";
        }
        url = scheme + "://" + rest;

        // Single canonical trailing-slash-free form.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

}
