/*
 * Tests HttpService against an in-process HTTP server that is started once for the class. Its one
 * handler echoes each request back as JSON. Each test sends a request through a service method,
 * then checks the method, path, query, cookie, raw body or decoded form that the server saw. The
 * /auth/ context asks for Basic credentials, /fail answers 500, and /gzip compresses its reply
 * when the client accepts gzip.
 */
package cn.ps1.aolai.service;

import static cn.ps1.aolai.TestConfig.map;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.util.StreamUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.ps1.aolai.TestConfig;

/**
 * Runs against a local peer on the port that the tests' sso.url and app.core name.
 */
@SpringJUnitConfig(TestConfig.class)
class HttpServiceTest {
    private static final String BASE = "http://127.0.0.1:18089";
    private static HttpServer server;
    @Autowired
    private HttpService http;
    @Autowired
    private UtilsService utils;

    @BeforeAll
    static void start() throws IOException {
        // The server is static because @BeforeAll and @AfterAll run once for the class; a backlog
        // of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/", HttpServiceTest::echo);
        // Only user u with password p passes; any other pair gets a 401, and the credential tests
        // below expect null or false for it.
        server.createContext("/auth/", HttpServiceTest::echo).setAuthenticator(new BasicAuthenticator("aolai") {
            @Override
            public boolean checkCredentials(String user, String pass) {
                return "u".equals(user) && "p".equals(pass);
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Answers with what it got, as JSON; the path /fail answers 500, /gzip compresses when asked. */
    private static void echo(HttpExchange ex) throws IOException {
        String body = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        // A pair without '=' is skipped, while b= still yields an empty value, so an empty field
        // missing from form means the client left it out.
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        Map<String, Object> got = new HashMap<>();
        got.put("method", ex.getRequestMethod());
        got.put("path", ex.getRequestURI().getPath());
        got.put("query", ex.getRequestURI().getQuery());
        got.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
        got.put("body", body);
        got.put("form", form);
        byte[] out = new ObjectMapper().writeValueAsBytes(got);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if ("/gzip".equals(got.get("path")) && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The gzip stream is closed before the bytes are taken, so its trailer is written and
            // the body is complete.
            try (GZIPOutputStream gz = new GZIPOutputStream(zip)) {
                gz.write(out);
            }
            out = zip.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // The status and exact body length must go out before the body is written.
        ex.sendResponseHeaders("/fail".equals(got.get("path")) ? 500 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Map<String, Object> reply(String json) {
        return utils.json2Map(json);
    }

    @Test
    void plainRequests() {
        Map<String, Object> got = reply(http.httpGet(BASE + "/echo", map("a", "1 2")));
        assertEquals("GET", got.get("method"));
        assertEquals("/echo", got.get("path"));
        // The space in the value is sent form-style, as '+'.
        assertEquals("a=1+2", got.get("query"));

        Map<String, String> params = map("a", "1");
        params.put("b", "");
        got = reply(http.httpPost(BASE + "/form", params));
        assertEquals("POST", got.get("method"));
        // b was given an empty value, so this form shows that httpPost leaves out empty fields.
        assertEquals(map("a", "1"), got.get("form"));

        // A 500 reply makes httpGet give null rather than the body.
        assertNull(http.httpGet(BASE + "/fail", null));
    }

    @Test
    void cookieOnItsOwnRequest() {
        assertEquals("sid=42", reply(http.httpPost(BASE + "/c", "sid=42", map("x", "1"))).get("cookie"));
        // The cookie given to one post is not carried into later requests by either client method.
        assertNull(reply(http.httpGet(BASE + "/later", null)).get("cookie"));
        assertNull(reply(http.urlConnect(BASE + "/later", null)).get("cookie"));
    }

    @Test
    void postsWithAppKey() {
        Map<String, Object> form = utils.obj2Map(reply(http.doPost(BASE + "/p", "{\"a\":1}")).get("form"));
        // With no key given, doPost sends the app.key setting, test-key in the tests' config, as
        // field k, and the JSON text as jsonstr.
        assertEquals("test-key", form.get("k"));
        assertEquals("{\"a\":1}", form.get("jsonstr"));
        assertEquals("own", utils.obj2Map(reply(http.doPost(BASE + "/p", "{}", "own")).get("form")).get("k"));

        Map<String, Object> got = http.doPost(BASE + "/m", map("a", (Object) "1"));
        assertEquals("/m", got.get("path"));
        assertEquals("{\"a\":\"1\"}", utils.obj2Map(got.get("form")).get("jsonstr"));
        // ssoPost and corePost put the service name under the sso.url and app.core bases, which
        // point at this server's /sso and /main paths.
        assertEquals("/sso/login", http.ssoPost("login", map("a", "1")).get("path"));
        assertEquals("/sso/login", reply(http.ssoPost("login", "{}")).get("path"));
        assertEquals("/main/svc", http.corePost("svc", map("a", "1")).get("path"));

        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app/user/logout");
        req.addParameter("name", "Li");
        // The last path segment, logout, is posted under the sso base; the parameters travel as
        // JSON, with i18n EN coming from the mock request's default English locale.
        got = http.forward(req);
        assertEquals("/sso/logout", got.get("path"));
        Map<String, Object> sent = utils.json2Map((String) utils.obj2Map(got.get("form")).get("jsonstr"));
        assertEquals("Li", sent.get("name"));
        assertEquals("EN", sent.get("i18n"));
    }

    @Test
    void requestsWithCredentials() throws IOException {
        assertEquals("/auth/x", reply(http.digestRequest("u", "p", new HttpGet(BASE + "/auth/x"))).get("path"));
        // A wrong password gives null instead of the 401 body.
        assertNull(http.digestRequest("u", "wrong", new HttpGet(BASE + "/auth/x")));

        Map<String, Object> got = reply(http.digestJsonRequest("u", "p", BASE + "/auth/j", "{\"a\":1}", "PUT"));
        assertEquals("PUT", got.get("method"));
        assertEquals("{\"a\":1}", got.get("body"));
        assertNull(http.digestJsonRequest("u", "wrong", BASE + "/auth/j", "{}", "POST"));

        File file = File.createTempFile("aolai", ".json");
        file.deleteOnExit();
        // The download writes the echoed JSON into the temporary file, and the next line reads it
        // back.
        assertTrue(http.digestDownload("u", "p", BASE + "/auth/file", file.getPath()));
        assertEquals("/auth/file", reply(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).get("path"));
        assertFalse(http.digestDownload("u", "wrong", BASE + "/auth/other", file.getPath()));
        // The failed download must leave the earlier file content in place.
        assertEquals("/auth/file", reply(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).get("path"));
    }

    @Test
    void urlConnections() {
        Map<String, Object> got = reply(http.urlConnect(BASE + "/u", map("q", "v")));
        assertEquals("GET", got.get("method"));
        assertEquals("q=v", got.get("query"));
        // Passes whether or not the client asks for gzip; when it does, the reply has to be
        // decoded for its path to read back.
        assertEquals("/gzip", reply(http.urlConnect(BASE + "/gzip", map("q", "v"))).get("path"));
        got = reply(http.urlConnect(BASE + "/u", "abc", "POST"));
        assertEquals("POST", got.get("method"));
        assertEquals("abc", got.get("body"));
        assertEquals("PUT", reply(http.urlConnect(BASE + "/u", "x".getBytes(), "PUT")).get("method"));
        // A null String body gives an empty string, not the echoed JSON.
        assertEquals("", http.urlConnect(BASE + "/u", (String) null, "POST"));
        // Unlike httpGet, urlConnect still returns the body of a 500 reply.
        assertEquals("/fail", reply(http.urlConnect(BASE + "/fail", "x", "POST")).get("path"));
    }
}
