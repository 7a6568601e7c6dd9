package com.jalbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServerUrlsTest {

    @Test
    public void normalizeRepairsEachCaseItsCommentLists() {
        assertNull(ServerUrls.normalize(null));
        assertEquals("", ServerUrls.normalize("   "));
        assertEquals("https://guard.example.com", ServerUrls.normalize(" guard.example.com/ "));
        assertEquals("https://guard.example.com/site", ServerUrls.normalize("https:/guard.example.com/site"));
        assertEquals("https://guard.example.com", ServerUrls.normalize("HTTP://guard.example.com//"));
        assertEquals("https://Guard.example.com:8080", ServerUrls.normalize("Https://Guard.example.com:8080"));
        assertEquals("http://LOCALHOST:8080", ServerUrls.normalize("http://LOCALHOST:8080/"));
        assertEquals("http://10.0.2.2", ServerUrls.normalize("http:10.0.2.2"));
        // A host that only starts with an IP address is still upgraded to https.
        assertEquals("https://127.0.0.1.example.com", ServerUrls.normalize("http://127.0.0.1.example.com"));
    }
}
