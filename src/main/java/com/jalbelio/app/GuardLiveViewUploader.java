/*
 * Uploads a finished local recording file to a REST server in chunks on a background daemon
 * thread, resuming from whatever byte offset the server reports. run() checks its inputs, hashes
 * the whole file with SHA-256, and asks the server for the upload status. If the file is already
 * stored, it deletes the local copy. If an upload is in flight, it resumes using the server's
 * received_bytes and chunk_bytes; otherwise it starts over with an init request. uploadChunks
 * reads each chunk from the file by offset and posts it, with per-chunk retries and a session-wide
 * budget for 409 offset corrections. A final complete call must report hq_status "stored" before
 * the local file is deleted; every failure path just returns and keeps the file.
 */
package com.jalbelio.app;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guard Live View — one-shot HQ master recording uploader (resumable
 * chunked upload to the /live-view/hq/{uid} REST routes).
 *
 * This class only moves an already finished master file to the server; it
 * never demuxes, parses, or remuxes it. Each chunk part is sent with the
 * filename `chunk-<index>`.
 *
 * Only fully-uploaded-and-verified masters are ever deleted from the device
 * (the /complete call must report the file as stored) — an upload that never
 * completes simply leaves its file on disk for a later retry.
 */
final class GuardLiveViewUploader implements Runnable {
    private static final String TAG = "GuardLiveViewUploader";

    // Chunk size announced in the init request for a fresh upload.
    private static final int DEFAULT_CHUNK_BYTES = 4 * 1024 * 1024; // 4 MiB
    /**
     * Counts the first send too, so four attempts allow at most three backoff sleeps before the
     * chunk is given up.
     */
    private static final int MAX_ATTEMPTS_PER_CHUNK = 4;
    // The 409-resync bound across the WHOLE session, not per chunk.
    private static final int MAX_RESYNCS = 10;
    // 1s, 2s, 3s backoff between per-chunk retries (BACKOFF_BASE_MS * attempt).
    private static final long BACKOFF_BASE_MS = 1000L;

    // Bounds against a hung connection blocking this background thread
    // forever.
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Fixed at construction; nonce and cookie are optional and become request headers only when
     * non-empty.
     */
    private final File masterFile;
    private final String uid;
    private final String restUrl;
    private final String nonce;
    private final String cookie;

    GuardLiveViewUploader(File masterFile, String uid, String restUrl, String nonce, String cookie) {
        this.masterFile = masterFile;
        this.uid = uid;
        this.restUrl = restUrl;
        this.nonce = nonce;
        this.cookie = cookie;
    }

    private String basePath() {
        // Kept as a path (no leading slash, no base URL) so the same relative
        // path works regardless of what restUrl itself ends with.
        return "live-view/hq/" + uid;
    }

    /**
     * Adds a slash only when restUrl lacks one, so "x/v1" and "x/v1/" with "live-view/hq/42" both
     * give "x/v1/live-view/hq/42".
     */
    private String buildUrl(String relativePath) {
        String base = restUrl.endsWith("/") ? restUrl : restUrl + "/";
        return base + relativePath;
    }

    /**
     * A missing file counts as already gone, and a failed delete is only logged so run() still
     * finishes normally.
     */
    private void deleteLocalFile() {
        if (masterFile == null || !masterFile.exists()) {
            return;
        }
        if (!masterFile.delete()) {
            Log.w(TAG, "HQ upload: failed to delete local master " + masterFile.getAbsolutePath());
        }
    }

    /**
     * Returns null on any I/O failure, which run() treats like status "none" and answers with a
     * fresh init.
     */
    private HttpResult getStatus() {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(basePath() + "/status", "GET");
            conn.connect();
            return readResponse(conn);
        } catch (IOException e) {
            Log.w(TAG, "HQ upload: status check failed for session " + uid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds the request with timeouts, a JSON Accept header and optional auth headers; it does
     * not connect it. Each caller sets its body mode, connects, and disconnects in its own finally
     * block.
     */
    private HttpURLConnection openConnection(String relativePath, String method) throws IOException {
        URL url = new URL(buildUrl(relativePath));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/json");
        if (nonce != null && !nonce.isEmpty()) {
            conn.setRequestProperty("X-WP-Nonce", nonce);
        }
        if (cookie != null && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private HttpResult postComplete() {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(basePath() + "/complete", "POST");
            conn.setDoOutput(true);
            // Explicitly declare a zero-length body instead of leaving
            // Content-Length unset.
            conn.setFixedLengthStreamingMode(0);
            conn.connect();
            // Opening and closing the output stream sends the empty body, so the response can then
            // be read.
            conn.getOutputStream().close();
            return readResponse(conn);
        } catch (IOException e) {
            Log.w(TAG, "HQ upload: /complete failed for session " + uid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Announces size, digest and chunk size to the server; a JSON build failure returns null,
     * which run() handles like a failed init.
     */
    private HttpResult postInit(String sha256Hex, long totalBytes, int chunkBytes) {
        try {
            JSONObject body = new JSONObject();
            body.put("total_bytes", totalBytes);
            body.put("sha256", sha256Hex);
            body.put("chunk_bytes", chunkBytes);
            return sendJson("POST", basePath() + "/init", body);
        } catch (JSONException e) {
            Log.e(TAG, "HQ upload: failed to build init body for session " + uid, e);
            return null;
        }
    }

    /**
     * Reads from the input stream for 2xx and 3xx codes and from the error stream otherwise, so
     * error payloads such as a 409's offsets are still parsed.
     */
    private static HttpResult readResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream stream = (code >= 200 && code < 400)
                ? conn.getInputStream()
                : conn.getErrorStream();
        // getErrorStream can return null when there is no body, which ends up as an empty JSON
        // object.
        String text = stream == null ? "" : readStream(stream);
        JSONObject body;
        try {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            // A non-JSON body is logged and replaced by an empty object, so
            // ok() still simply reflects the HTTP status alone.
            Log.w(TAG, "HQ upload: non-JSON response (HTTP " + code + "): " + truncate(text));
            body = new JSONObject();
        }
        return new HttpResult(code, body);
    }

    /**
     * Buffers the whole body before decoding it as UTF-8, so multibyte characters split across
     * 4096-byte reads still decode correctly.
     */
    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Builds a single-part multipart/form-data body by hand; the nanoTime suffix gives each
     * request its own boundary string.
     */
    private HttpResult sendChunk(int index, byte[] bytes) {
        String boundary = "----GuardLiveViewBoundary" + System.nanoTime();
        HttpURLConnection conn = null;
        try {
            conn = openConnection(basePath() + "/chunk/" + index, "POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);

            String fieldHeader = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"chunk\"; filename=\"chunk-" + index + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            byte[] header = fieldHeader.getBytes(StandardCharsets.UTF_8);
            byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

            // Fixed-length streaming needs the exact byte count. For a full chunk this is header +
            // 4,194,304 + footer. A mismatched write throws an IOException, which returns null and
            // counts as a failed attempt.
            int total = header.length + bytes.length + footer.length;
            conn.setFixedLengthStreamingMode(total);
            conn.connect();

            try (OutputStream out = conn.getOutputStream()) {
                out.write(header);
                out.write(bytes);
                out.write(footer);
            }
            return readResponse(conn);
        } catch (IOException e) {
            Log.w(TAG, "HQ upload: chunk " + index + " request failed for session " + uid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns a 2xx or 409 result as soon as one arrives and retries everything else. For example,
     * null, then 500, then 200 sleeps 1s and then 2s and returns the 200. After four failures it
     * returns null, so a chunk rejected on every attempt also comes back as null rather than as
     * its HTTP result.
     */
    private HttpResult sendChunkWithRetry(int index, byte[] bytes) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS_PER_CHUNK; attempt++) {
            HttpResult res = sendChunk(index, bytes);
            if (res != null && (res.ok() || res.code == 409)) {
                // 409 is not retried in place — it flows through to the
                // caller's own resync handling.
                return res;
            }
            if (attempt < MAX_ATTEMPTS_PER_CHUNK) {
                sleepBackoff(attempt);
            }
        }
        return null;
    }

    /**
     * Same connection lifecycle as sendChunk, but with a UTF-8 JSON body; returns null on I/O
     * failure.
     */
    private HttpResult sendJson(String method, String relativePath, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(relativePath, method);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Declare the body's exact size up front.
            conn.setFixedLengthStreamingMode(payload.length);
            conn.connect();
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            return readResponse(conn);
        } catch (IOException e) {
            Log.w(TAG, "HQ upload: " + method + " " + relativePath + " failed for session " + uid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Streams the file in 64 KiB blocks so a large recording is hashed without loading it whole;
     * each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all.
     */
    private static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * Attempt n sleeps n seconds; an interrupt ends the sleep early and sets the thread's
     * interrupt flag again instead of losing it.
     */
    private static void sleepBackoff(int attempt) {
        try {
            Thread.sleep(BACKOFF_BASE_MS * attempt);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps a new uploader in a daemon thread named after the uid and starts it, so the upload
     * does not keep the process alive.
     */
    static Thread start(File masterFile, String uid, String restUrl, String nonce, String cookie) {
        GuardLiveViewUploader uploader = new GuardLiveViewUploader(masterFile, uid, restUrl, nonce, cookie);
        Thread thread = new Thread(uploader, "GuardLiveViewUploader-" + uid);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Caps logged response bodies at 200 characters plus an ellipsis.
     */
    private static String truncate(String text) {
        if (text == null) {
            return "";
        }
        return text.length() > 200 ? text.substring(0, 200) + "…" : text;
    }

    /**
     * Sends chunks from the resume offset up to the end of the file, letting server replies choose
     * the next index; returns true only once the index reaches totalChunks.
     */
    private boolean uploadChunks(long totalBytes, int chunkBytes, long resumeFromBytes) {
        // Ceiling division: a 10 MiB file in 4 MiB chunks gives (10,485,760 + 4,194,303) /
        // 4,194,304 = 3 chunks.
        int totalChunks = (int) ((totalBytes + chunkBytes - 1) / chunkBytes);
        // Rounds down, so an offset inside a chunk resends that whole chunk; 5 MiB received
        // resumes at index 1, offset 4 MiB.
        int startIndex = (int) (resumeFromBytes / chunkBytes);
        int resyncsLeft = MAX_RESYNCS;

        // One read-only handle serves every chunk; seeking lets the index jump backward or forward
        // after a resync.
        try (RandomAccessFile raf = new RandomAccessFile(masterFile, "r")) {
            int index = startIndex;
            while (index < totalChunks) {
                long offset = (long) index * chunkBytes;
                // Only the last chunk is shorter; for a 10 MiB file, index 2 reads 10 − 8 = 2 MiB.
                int thisLen = (int) Math.min(chunkBytes, totalBytes - offset);
                byte[] bytes = new byte[thisLen];
                raf.seek(offset);
                raf.readFully(bytes);

                HttpResult res = sendChunkWithRetry(index, bytes);
                if (res == null) {
                    Log.w(TAG, "HQ upload: giving up on session " + uid + " at chunk " + index + " after retries");
                    return false;
                }
                if (res.code == 409) {
                    // Offset desync — consume one shared resync credit and
                    // jump straight to the server's reported position.
                    if (resyncsLeft-- <= 0) {
                        Log.w(TAG, "HQ upload: too many resyncs for session " + uid + ", aborting");
                        return false;
                    }
                    // Offsets come from a nested data object when present, else from the top
                    // level. received_bytes is preferred over expected_offset, and with neither
                    // the current offset is kept.
                    JSONObject payload = res.body.optJSONObject("data");
                    long serverOffset = payload != null
                            ? payload.optLong("received_bytes", payload.optLong("expected_offset", offset))
                            : res.body.optLong("received_bytes", res.body.optLong("expected_offset", offset));
                    int correctedIndex = (int) (serverOffset / chunkBytes);
                    // A reply without offsets maps back to the same index, so this check aborts
                    // instead of resending the same chunk without end.
                    if (correctedIndex == index) {
                        Log.w(TAG, "HQ upload: 409 resync did not advance for session " + uid + ", aborting");
                        return false;
                    }
                    index = correctedIndex;
                    continue;
                }
                if (!res.ok()) {
                    Log.w(TAG, "HQ upload: chunk " + index + " rejected (HTTP " + res.code + ") for session " + uid);
                    return false;
                }

                // The server may steer the next index; without next_index the loop moves on by
                // one.
                index = (int) res.body.optLong("next_index", index + 1);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "HQ upload: I/O error reading master file for session " + uid, e);
            return false;
        }
    }

    /**
     * Every early return leaves the local file on disk; only the two "stored" paths delete it.
     */
    @Override
    public void run() {
        if (masterFile == null || !masterFile.isFile()) {
            Log.w(TAG, "HQ upload: no local master file, nothing to do");
            return;
        }
        if (uid == null || uid.isEmpty() || restUrl == null || restUrl.isEmpty()) {
            Log.w(TAG, "HQ upload: missing uid or restUrl, aborting");
            return;
        }
        // Taken once and used for init and for every chunk bound, so the hash and offsets assume
        // the file doesn't change afterwards.
        long totalBytes = masterFile.length();
        if (totalBytes <= 0) {
            Log.w(TAG, "HQ upload: master file " + masterFile.getName() + " is empty, skipping");
            return;
        }

        // Hashing runs before the status check, so the file is read in full even when the server
        // then reports it already stored.
        String sha256Hex;
        try {
            sha256Hex = sha256Hex(masterFile);
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "HQ upload: failed to hash master file for session " + uid, e);
            return;
        }

        long resumeFromBytes;
        int chunkBytes = DEFAULT_CHUNK_BYTES;

        HttpResult status = getStatus();
        String hqStatus = status != null && status.body != null
                ? status.body.optString("hq_status", "none")
                : "none";

        if (status != null && status.ok() && "stored".equals(hqStatus)) {
            Log.d(TAG, "HQ upload: session " + uid + " already stored server-side; clearing local copy");
            deleteLocalFile();
            return;
        }

        // Any hq_status other than none, failed or stored counts as in progress; a non-2xx or
        // missing status response falls through to the init branch.
        if (status != null && status.ok()
                && !"none".equals(hqStatus) && !"failed".equals(hqStatus)) {
            // Resume an in-flight transfer — trust the server's own offset
            // accounting, never assume local bytes sent == server bytes
            // received.
            resumeFromBytes = status.body.optLong("received_bytes", 0);
            // The server's chunk size replaces the default so chunk indexes line up with what it
            // already holds.
            chunkBytes = status.body.optInt("chunk_bytes", DEFAULT_CHUNK_BYTES);
            Log.d(TAG, "HQ upload: resuming session " + uid + " at " + resumeFromBytes + " bytes");
        } else {
            HttpResult init = postInit(sha256Hex, totalBytes, chunkBytes);
            if (init == null || !init.ok()) {
                Log.w(TAG, "HQ upload: init failed for session " + uid
                        + (init != null ? " (HTTP " + init.code + ")" : " (no response)"));
                return;
            }
            // A non-zero received_bytes from init is honoured just like on resume.
            resumeFromBytes = init.body.optLong("received_bytes", 0);
        }

        if (!uploadChunks(totalBytes, chunkBytes, resumeFromBytes)) {
            return;
        }

        HttpResult complete = postComplete();
        // Deletion needs both a 2xx reply and hq_status "stored" in its body; a 2xx without it
        // keeps the file.
        if (complete != null && complete.ok()
                && "stored".equals(complete.body.optString("hq_status"))) {
            Log.d(TAG, "HQ upload: session " + uid + " verified stored server-side; deleting local master");
            deleteLocalFile();
        } else {
            Log.w(TAG, "HQ upload: /complete did not confirm stored for session " + uid
                    + "; keeping local file for a future retry");
        }
    }

    /**
     * Status code plus parsed body; readResponse never builds one with a null body.
     */
    private static final class HttpResult {
        final int code;
        final JSONObject body;

        HttpResult(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }

        /**
         * Only 2xx counts as success, so a 3xx reply is parsed but still treated as a failure.
         */
        boolean ok() {
            return code >= 200 && code < 300;
        }
    }
}
