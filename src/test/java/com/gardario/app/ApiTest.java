/*
 * Checks Api against a local HTTP server on the port Harness reports. Its /api/ handler records
 * every Cookie header it receives and answers by path: a session cookie, a malformed cookie, a 403
 * with a JSON error, or a 502 with an HTML page. The matching service is stopped before each test
 * so this server can bind its port. restore brings the service back on that same port afterwards.
 */
package com.gardario.app;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Api's rules, against a server on the service's port that answers as each case needs. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * A well-formed guest cookie value of 64 characters, made by repeating "ab" 32 times; the odd
     * path answers with a short uppercase value instead.
     */
    private static final String COOKIE = "cam_guest=" + "ab".repeat(32);
    private final List<String> cookies = new ArrayList<>();
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void answer() throws Exception {
        Harness.serve();
        // Stopping frees the port for the server bound on the next line; restore calls serve
        // again, which starts a fresh service on the same port.
        Harness.stopService();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Harness.port()), 0);
        server.createContext("/api/", exchange -> {
            // Recorded before answering, so the list holds one entry per request in call order,
            // with null where no cookie was sent.
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            int status = 200;
            String body = "{}";
            switch (exchange.getRequestURI().getPath()) {
                case "/api/session": exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "; Path=/; HttpOnly"); break;
                case "/api/odd": exchange.getResponseHeaders().add("Set-Cookie", "cam_guest=XYZ; Path=/"); break;
                case "/api/denied": status = 403; body = "{\"error\":\"You were blocked.\"}"; break;
                case "/api/page": status = 502; body = "<html>Bad gateway</html>"; break;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    @After public void restore() throws Exception {
        server.stop(0);
        Harness.serve();
    }

    @Test public void theGuestCookieIsKeptAcrossCallsAndInstancesAndAMalformedOneIgnored() throws Exception {
        Api api = new Api(context);
        api.get("config");
        api.post("session", new JSONObject());
        api.get("odd");
        api.get("config");
        new Api(context).get("config");
        // Trace: config sends none, and session sends none but sets COOKIE. odd sends COOKIE and
        // its XYZ cookie does not replace it. Both later calls, including the fresh instance's,
        // still send COOKIE.
        assertEquals(Arrays.asList(null, null, COOKIE, COOKIE, COOKIE), cookies);
    }

    @Test public void errorsBecomeFailuresWithTheirStatusAndMessage() {
        Api.Failure denied = assertThrows(Api.Failure.class, () -> new Api(context).get("denied"));
        assertEquals(403, denied.status);
        assertEquals("You were blocked.", denied.getMessage());
        Api.Failure page = assertThrows(Api.Failure.class, () -> new Api(context).post("page", new JSONObject()));
        assertEquals(502, page.status);
        // An error body that is not JSON yields a fixed message in place of the page text, while
        // the status is still kept.
        assertEquals("Matching service unavailable. Please try again.", page.getMessage());
    }
}
