/*
 * Tests VkManager against a local HttpServer that plays the VK API: setUp points the vk.api.url
 * system property at it before VkManager is built. Every request's method name and form body are
 * recorded in calls, and the reply is the body stored in answers under that method name. Tests
 * then call login, getFriends, getUsers and sendRequest and compare the engine lines logged after
 * the mark, together with the requests the server saw.
 */
package com.raltevik.vk;

import static com.raltevik.crt.ext.Launch.engineMark;
import static com.raltevik.crt.ext.Launch.engineSince;
import static com.raltevik.crt.ext.Launch.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.Launch;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VkManagerTest {
    /**
     * Error code 5 with a message, used as the reply to every method in the error test.
     */
    private static final String API_ERROR = "{\"error\":{\"error_code\":5,\"error_msg\":\"auth failed\"}}";

    /**
     * Concurrent collections, because the handler runs on the server's threads while the test
     * thread reads them.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppGlue glue;
    private VkManager vk;
    private long mark;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/", exchange -> {
            // For example /method/users.get gives users.get, the key used for both calls and
            // answers.
            String method = exchange.getRequestURI().getPath().substring("/method/".length());
            calls.add(method + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Each method a test triggers needs an entry in answers before the call.
            byte[] body = answers.get(method).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("vk.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/method/");

        glue = Launch.start(null).get();
        vk = new VkManager(glue, "5551234");
        mark = engineMark();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Waits for the engine to receive a call of that name and returns the line. */
    private String awaitEngine(String name) {
        // Only the name and the opening parenthesis must match, so any argument list is accepted.
        idleUntil(() -> engineSince(mark).contains("engine: " + name + "("), 5000);
        String log = engineSince(mark);
        int start = log.indexOf("engine: " + name + "(");
        // Returns the first such line after the mark, without the "engine: " prefix and the
        // newline, e.g. "onLogin(777)"; a second call for the same name would return that same
        // first line.
        return log.substring(start + "engine: ".length(), log.indexOf('\n', start));
    }

    @Test
    public void loginWakesStoredSessionOrReportsNoUser() {
        // Stores a token and user id under the vk_sdk preferences, as a previous login leaves
        // them.
        glue.getSharedPreferences("vk_sdk", 0).edit().putString("access_token", "tok").putString("user_id", "777").commit();
        vk.login(false);
        assertEquals("onLogin(777)", awaitEngine("onLogin"));

        glue.getSharedPreferences("vk_sdk", 0).edit().clear().commit();
        vk.login(false);
        vk.login(true);
        // The regex drops every line that does not start with "engine: onLogin(", leaving only the
        // three login reports in order: 777, then null for both calls after the preferences were
        // cleared.
        assertEquals("engine: onLogin(777)\nengine: onLogin(null)\nengine: onLogin(null)\n",
                engineSince(mark).replaceAll("(?m)^(?!engine: onLogin\\().*\n", ""));
    }

    @Test
    public void friendsAndUsersReachEngineAsTables() {
        answers.put("apps.getFriendsList", "{\"response\":{\"count\":2,\"items\":["
                + "{\"id\":1,\"first_name\":\"Ann\",\"photo_100\":\"http://p/1.jpg\"},{\"id\":2,\"first_name\":\"Bob\"}]}}");
        answers.put("users.get", "{\"response\":[{\"id\":3,\"first_name\":\"Cy\",\"last_name\":\"Do\"}]}");

        // Offset 20 and count 10 go into the request; the first argument true is checked below as
        // type=request.
        vk.getFriends(true, 20, 10);
        // Items become a table keyed from 1 in response order; Bob has no photo_100, so his entry
        // has no such key.
        assertEquals("onFriendsReceived({[1]={id=1, first_name=Ann, photo_100=http://p/1.jpg}, [2]={id=2, first_name=Bob}})",
                awaitEngine("onFriendsReceived"));
        vk.getUsers(new String[] {"3", "4"});
        assertEquals("onUsersReceived({[1]={id=3, first_name=Cy, last_name=Do}})", awaitEngine("onUsersReceived"));

        assertTrue(calls.get(0), calls.get(0).matches("apps\\.getFriendsList\\?.*")
                && calls.get(0).contains("type=request") && calls.get(0).contains("offset=20") && calls.get(0).contains("count=10"));
        // The ids are joined by a comma, which is sent URL-encoded as %2C; the reply lists one
        // user, so the table has one entry.
        assertTrue(calls.get(1), calls.get(1).matches("users\\.get\\?.*") && calls.get(1).contains("user_ids=3%2C4"));
    }

    @Test
    public void sendRequestGoesOutAsOneBatch() {
        answers.put("apps.sendRequest", "{\"response\":1}");
        // Two recipients give two apps.sendRequest calls, each with its own user_id; false is
        // checked below as type=invite, and the null key adds no key parameter.
        vk.sendRequest(new String[] {"11", "12"}, false, "come play", "gift", null);
        assertEquals("onSendRequestFinished(true)", awaitEngine("onSendRequestFinished"));
        // Exactly two, so nothing besides the two sends reached the server.
        assertEquals(2, calls.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(calls.get(i), calls.get(i).contains("user_id=1" + (i + 1)) && calls.get(i).contains("type=invite")
                    && calls.get(i).contains("name=gift") && !calls.get(i).contains("key="));
        }
    }

    @Test
    public void apiErrorsReachEngineAsFailures() {
        answers.put("apps.getFriendsList", API_ERROR);
        answers.put("users.get", API_ERROR);
        answers.put("apps.sendRequest", API_ERROR);
        vk.getFriends(false, 0, 5);
        assertEquals("onFriendsReceived(0)", awaitEngine("onFriendsReceived"));
        vk.getUsers(new String[] {"3"});
        assertEquals("onUsersReceived(0)", awaitEngine("onUsersReceived"));
        vk.sendRequest(new String[] {"11", "12"}, true, "come play", null, null);
        assertEquals("onSendRequestFinished(false)", awaitEngine("onSendRequestFinished"));
        // One call for each of the first two methods and only one send, so sendRequest stopped
        // after its first failed recipient.
        assertEquals(3, calls.size());
    }

    @Test
    public void unreachableApiEndsInFailures() {
        // Stopping the server before any call makes every request fail to connect, and each method
        // must still report a failure to the engine.
        server.stop(0);
        vk.getFriends(false, 0, 5);
        assertEquals("onFriendsReceived(0)", awaitEngine("onFriendsReceived"));
        vk.getUsers(new String[] {"3"});
        assertEquals("onUsersReceived(0)", awaitEngine("onUsersReceived"));
        vk.sendRequest(new String[] {"11", "12"}, true, "come play", null, null);
        assertEquals("onSendRequestFinished(false)", awaitEngine("onSendRequestFinished"));
    }
}
