/*
 * Shared steps for the Robolectric tests. startHome brings up the home screen and waits until the
 * server accepts connections on port 8080, and http, get and Ws play the phone. Every blocking
 * network call goes through await, which runs it on a background pool while waitFor keeps idling
 * the main looper. The view helpers search the view tree by content description or by text, and
 * stopServer shuts the server down after each test.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared test steps: the program started as Host starts it, and a phone talking to its server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemShadows.Input.class, SystemShadows.GlobalActions.class, SystemShadows.Audio.class,
        SystemShadows.Roles.class})
public abstract class Base {
    // Cached pool: each awaited call gets its own thread, so a read blocked on a WebSocket does
    // not hold up the next call.
    private static final ExecutorService phone = Executors.newCachedThreadPool();

    @After
    public void stopServer() {
        // Stopping the server lets the next test bind port 8080 again, and clearing the static
        // service instance keeps it from leaking into the next test.
        if (App.inst != null && App.inst.server != null) App.inst.server.stop();
        KeyService.instance = null;
    }

    /** The home screen as the system brings it up, with the server answering. */
    static ActivityController<HomeActivity> startHome() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // Window focus is reported as the system would report it once the activity is shown.
        home.windowFocusChanged(true);
        // Polls until a TCP connection to port 8080 succeeds, idling the main looper between
        // tries.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 8080)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return home;
    }

    static String pin() {
        return Prefs.pin(App.inst);
    }

    /** Runs the main looper in real time until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" after 20 seconds instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static void idle() throws InterruptedException {
        // Advances the looper's clock by 20 ms and also sleeps 20 ms of real time, so background
        // threads make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    /** Runs a blocking phone call off the main thread while the main looper keeps running. */
    static <T> T await(Callable<T> call) throws Exception {
        Future<T> f = phone.submit(call);
        // Once the call is done, f.get returns its value or rethrows its exception wrapped in an
        // ExecutionException.
        waitFor(f::isDone);
        return f.get();
    }

    static final class Response {
        final int code;
        final String type;
        final byte[] body;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One HTTP request to the server, as the phone page sends it. */
    static Response http(String method, String path, byte[] body) throws Exception {
        return await(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            // For error codes, HttpURLConnection throws from getInputStream, so error bodies are
            // read from getErrorStream, which can be null.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new Response(code, c.getContentType(), in == null ? new byte[0] : in.readAllBytes());
        });
    }

    static Response get(String path) throws Exception {
        return http("GET", path, null);
    }

    /** The views under root, root included, that pass the test. */
    static List<View> views(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) found.addAll(views(g.getChildAt(i), test));
        }
        return found;
    }

    /** Views under root whose content description is the text. */
    static List<View> described(View root, String text) {
        // String.valueOf turns a missing description into "null", so views without a description
        // match only the text "null".
        return views(root, v -> text.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Whether a TextView under v shows exactly the text. */
    static boolean textShown(View v, String text) {
        return !views(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())).isEmpty();
    }

    /** Whether a window of the app (the HUD among them) shows the text. */
    static boolean hudShows(String text) {
        ShadowWindowManagerImpl wm = Shadow.extract(App.inst.getSystemService(WindowManager.class));
        // Checks every window the shadow window manager holds, so overlay windows such as the HUD
        // are included; only visible windows count.
        for (View v : wm.getViews()) if (v.getVisibility() == View.VISIBLE && textShown(v, text)) return true;
        return false;
    }

    /** The content descriptions under root that start with the prefix. */
    static List<String> descriptions(View root, String prefix) {
        List<String> found = new ArrayList<>();
        for (View v : views(root, v -> String.valueOf(v.getContentDescription()).startsWith(prefix)))
            found.add(v.getContentDescription().toString());
        return found;
    }

    /** A minimal WebSocket client: masked text frames out, server frames in. */
    static final class Ws implements AutoCloseable {
        private final Socket socket;
        private final InputStream in;

        Ws(String path) throws Exception {
            socket = await(() -> new Socket("127.0.0.1", 8080));
            // Reads block for at most 20 s before throwing SocketTimeoutException.
            socket.setSoTimeout(20_000);
            // Only the status line of the reply is checked below, not the accept header computed
            // from this key.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            in = socket.getInputStream();
            String head = await(() -> {
                ByteArrayOutputStream h = new ByteArrayOutputStream();
                while (!h.toString("UTF-8").endsWith("\r\n\r\n")) h.write(in.read());
                return h.toString("UTF-8");
            });
            // 101 Switching Protocols means the upgrade was accepted.
            assertTrue(head, head.startsWith("HTTP/1.1 101"));
        }

        void send(String text) throws IOException {
            byte[] p = text.getBytes(StandardCharsets.UTF_8);
            byte[] mask = {1, 2, 3, 4};
            OutputStream out = socket.getOutputStream();
            // 0x81 marks a final frame with the text opcode.
            out.write(0x81);
            // 0x80 sets the mask bit that client frames must carry. The length takes the low seven
            // bits, so this frames only texts shorter than 126 bytes.
            out.write(0x80 | p.length);
            out.write(mask);
            // Each payload byte is XORed with the mask byte at its position mod 4.
            for (int i = 0; i < p.length; i++) out.write(p[i] ^ mask[i % 4]);
            out.flush();
        }

        /** The next text frame. */
        String read() throws Exception {
            return await(() -> {
                // The opcode is the low four bits of the first byte. Server frames are unmasked,
                // so the second byte is the length itself, and 126 means a 16-bit length follows:
                // bytes 0x01 0x2C give 300.
                int op = in.read() & 0x0F, len = in.read();
                if (len == 126) len = in.read() << 8 | in.read();
                byte[] p = in.readNBytes(len);
                // Non-text frames come back as "op" plus the opcode, for example "op8" for close.
                return op == 1 ? new String(p, StandardCharsets.UTF_8) : "op" + op;
            });
        }

        /** Whether the server closed the connection. */
        boolean ended() throws Exception {
            // -1 means the server closed the connection; otherwise one data byte is consumed and
            // false is returned.
            return await(() -> in.read() < 0);
        }

        /** Reads frames until one matches. */
        String readUntil(Predicate<String> wanted) throws Exception {
            String frame;
            // Frames that do not match are discarded and are not available to later reads.
            do frame = read(); while (!wanted.test(frame));
            return frame;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
