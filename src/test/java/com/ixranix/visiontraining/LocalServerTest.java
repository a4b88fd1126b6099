package com.ixranix.visiontraining;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    @Test public void apiIsForwardedToBackendWithMethodQueryAndBody() throws Exception {
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            String seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                + " " + new String(in, StandardCharsets.UTF_8);
            byte[] out = ("{\"seen\":\"" + seen.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 201, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        backend.start();
        LocalServer server = new LocalServer(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + backend.getAddress().getPort());
        try {
            assertEquals(47123, server.start());
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:47123/api/v1/score?day=3").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write("{\"score\":9}".getBytes(StandardCharsets.UTF_8)); }
            assertEquals(201, c.getResponseCode());
            assertEquals("application/json", c.getContentType());
            assertEquals("{\"seen\":\"POST /v1/score?day=3 application/json {'score':9}\"}",
                new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // 后端的错误状态和 body 原样带回
            String missing = MainActivityTest.get("/api/missing");
            assertTrue(missing, missing.startsWith("404 application/json") && missing.contains("GET /missing null"));
        } finally { server.stop(); backend.stop(0); }
    }
}
