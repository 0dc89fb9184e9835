/*
 * Tests HttpApi by replacing the shared content server with a JDK HttpServer on the same port that
 * answers fixed JSON per path. The server records each request's method, URI and form body. The
 * test calls four API methods in turn, checking what each parses from its reply and that login
 * keeps the user. It then stops the server to see getNotice throw IOException, and finally
 * compares the recorded requests. The order of calls matters, because the uid in the later
 * requests comes from the login reply.
 */
package cn.com.teldadex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import cn.com.teldadex.AppTestRunner;
import cn.com.teldadex.pojo.User;
import contentserver.ContentServer;

/** HttpApi's own code: the request it builds, how it reads a list and a {"result": ...} reply, the user it keeps. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpApiTest {

    @Test
    public void buildsEachRequestReadsItsReplyKeepsTheUserAndThrowsWhenNoServerAnswers() throws Exception {
        // the content server's port answered with fixed replies, so that only HttpApi's part is checked
        final Map<String, String> replies = new HashMap<>();
        replies.put("/api/getListByKeyword", "[{\"listid\":\"1004\"}]");
        replies.put("/api/getValidateByAll", "{\"Uid\":\"7\",\"IsValid\":true}");
        replies.put("/api/regUser", "{\"Uid\":\"8\",\"IsValid\":true}");
        replies.put("/api/getCanRead_New", "{\"result\":6}");
        final List<String> requests = new ArrayList<>();
        // Stopping the shared server frees its port, read from BOOKANURL, for this server.
        ContentServer.shared().stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(HttpApi.BOOKANURL).getPort()), 0);
        server.createContext("/", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = ex.getRequestMethod() + " " + ex.getRequestURI() + (form.isEmpty() ? "" : " " + form);
            // Only requests carrying this test's mcode, "m 1" form-encoded, are recorded; every
            // request still gets a reply.
            if (request.contains("mcode=m+1")) { // not a request of the app's threads left from other tests
                requests.add(request);
            }
            // Any path without a fixed reply gets an empty JSON array.
            byte[] body = replies.getOrDefault(ex.getRequestURI().getPath(), "[]").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HttpApi.user = null;
            HttpApi.versionName = "1.0@com.raldavan.kind52_295";
            // The space in this mcode appears as + in the encoded requests, and the @ in the
            // version as %40.
            HttpApi.Mcode = "m 1";
            assertEquals("1004", HttpApi.getListByKeyword("文摘").get(0).listid);
            User user = HttpApi.getValidateByAll(HttpApi.Mcode, "reader", "pw");
            assertTrue(user.IsValid);
            // Login keeps the returned User object itself in HttpApi.user, which supplies uid 7 to
            // the later calls.
            assertSame(user, HttpApi.user);
            assertTrue(HttpApi.regUser("new", "pw2", "a@b", "", "", "").IsValid);
            assertEquals(6, HttpApi.getCanRead_New("1004"));
            // With the server stopped nothing answers on the port, so getNotice must throw
            // IOException.
            server.stop(0);
            try {
                HttpApi.getNotice();
                fail();
            } catch (IOException expected) {
            }
        } finally {
            // Runs even when an assertion fails, so the server is stopped, the user cleared and
            // ContentServer.shared() called again after the stop above.
            server.stop(0);
            HttpApi.user = null;
            ContentServer.shared();
        }
        // login and registration post the password in a form body, never in the URL
        String common = "v=1.0%40com.raldavan.kind52_295&mcode=m+1&uid=";
        // Each request starts with version, mcode and uid; uid is 0 before login and 7 after, and
        // the keyword is sent UTF-8 percent-encoded.
        assertEquals(Arrays.asList(
                "GET /api/getListByKeyword?" + common + "0&keyword=%E6%96%87%E6%91%98",
                "POST /api/getValidateByAll " + common + "0&username=reader&password=pw",
                "POST /api/regUser " + common + "7&username=new&password=pw2&email=a%40b&phone=&address=",
                "GET /api/getCanRead_New?" + common + "7&listid=1004"), requests);
    }
}
