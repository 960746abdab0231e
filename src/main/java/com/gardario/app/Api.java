/*
 * Sends JSON requests to the chat service under its /api/ path and keeps a guest session cookie
 * across calls and app restarts. Both get and post go through request, and only post writes a
 * body. The cookie field is shared by every call: it is loaded once from private preferences, sent
 * on each request and replaced whenever a response sets a well-formed guest cookie. Responses that
 * are not JSON, or that have a non-2xx status, surface as Failure carrying the HTTP status.
 */
package com.gardario.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Api {
    /** The system property gardario.origin points the app at another service, such as a stand-in on this machine. */
    static final String ORIGIN = System.getProperty("gardario.origin", "https://chat-service.example");
    private final SharedPreferences storage;
    /**
     * An empty string means no Cookie header is sent.
     */
    private String cookie;

    Api(Context context) {
        storage = context.getSharedPreferences("native-session", Context.MODE_PRIVATE);
        cookie = storage.getString("guest", "");
    }

    JSONObject get(String path) throws Exception {
        return request(path, null);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return request(path, body);
    }

    /**
     * A null body leaves the method at the default GET. Redirects are not followed, so a 3xx
     * response is handled like any other non-2xx status.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/api/" + path).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("User-Agent", "GardarioNative/2.0.0 Android");
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body length is known in advance, so Content-Length is sent without buffering
                // the body a second time.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Keep only a well-formed guest session cookie from the response.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("set-cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        // Only the name=value part before the first attribute is kept, so
                        // "cam_guest=<64 lowercase hex>; Path=/" stores just the cookie pair.
                        // Uppercase hex or any other length is ignored.
                        String pair = value.split(";", 2)[0];
                        if (pair.matches("cam_guest=[a-f0-9]{64}")) {
                            cookie = pair;
                            storage.edit().putString("guest", cookie).apply();
                        }
                    }
                }
            }
            // getErrorStream can return null when there is no body, which the null check below
            // covers.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (stream != null) try (InputStream ignored = stream) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The check runs before each write, so a body of exactly 300,000 bytes passes
                    // and 300,001 throws a plain IOException rather than a Failure.
                    if (output.size() + read > 300_000) throw new IOException("Service response too large.");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject json;
            try {
                // An empty body parses as "", which JSONObject rejects, so even a 204 reply
                // becomes a Failure here.
                json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Failure(status, "Matching service unavailable. Please try again.");
            }
            if (status < 200 || status >= 300) throw new Failure(status, json.optString("error", "Request failed. Please try again."));
            return json;
        } finally {
            // This runs on success and on every thrown error.
            connection.disconnect();
        }
    }

    /**
     * Keeps the HTTP status so callers can tell service errors apart from network errors.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
