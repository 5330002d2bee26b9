/*
 * Tests InternetSpeed.measureKbps against a local HttpServer. Each path serves a fixed kind of
 * answer: a full download, one that is too short, one with the wrong content type, and a redirect.
 * The server is built and started in the constructor, so each test instance has its own, and it is
 * stopped after each test.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

/** The speed measurement (job 9) against a local server standing in for the speed endpoint. */
public class InternetSpeedTest {
    private final HttpServer server;

    public InternetSpeedTest() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves exactly the size measureKbps reads, so it counts as a full download.
        serve("/ok", 200, "application/octet-stream", InternetSpeed.MAX_BYTES);
        serve("/short", 200, "application/octet-stream", 1_000);
        serve("/html", 200, "text/html", 1_000_000);
        // The redirect has no body.
        serve("/moved", 302, "application/octet-stream", 0);
        server.start();
    }

    private void serve(String path, int status, String type, int bytes) {
        server.createContext(path, ex -> {
            ex.getResponseHeaders().add("Content-Type", type);
            // A length of -1 tells HttpServer that no body follows. Any other value is sent as the
            // fixed Content-Length.
            ex.sendResponseHeaders(status, bytes == 0 ? -1 : bytes);
            try (OutputStream out = ex.getResponseBody()) {
                byte[] chunk = new byte[1_000];
                // The body is zero bytes written in 1000-byte chunks until the count reaches
                // bytes.
                for (int sent = 0; sent < bytes; sent += chunk.length) out.write(chunk);
            }
        });
    }

    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @After
    public void stop() {
        // Stops at once (delay 0), so the port is freed before the next test.
        server.stop(0);
    }

    @Test
    public void measuresTheDownloadAndRefusesWhatIsNotOne() throws Exception {
        // Only a full download of the expected type gives a speed. Each other case fails with its
        // own message: too short, not binary content, or a redirect.
        assertTrue(InternetSpeed.measureKbps(url("/ok")) > 0);
        assertEquals("Download incompleto", assertThrows(IOException.class, () -> InternetSpeed.measureKbps(url("/short"))).getMessage());
        assertEquals("Conteudo inesperado", assertThrows(IOException.class, () -> InternetSpeed.measureKbps(url("/html"))).getMessage());
        assertEquals("Resposta inesperada", assertThrows(IOException.class, () -> InternetSpeed.measureKbps(url("/moved"))).getMessage());
    }
}
