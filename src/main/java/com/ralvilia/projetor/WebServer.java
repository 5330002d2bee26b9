/*
 * Serves a phone remote over the local network. One accept thread binds the port, closes peers
 * that Net.isLocal rejects, and hands each socket to a fixed pool of eight workers with a
 * sixteen-slot queue. Each worker parses one request into a Req, and route either serves a bundled
 * asset or checks the PIN and then calls the Controller, or upgrades the socket to a WebSocket
 * that stays open reading text commands. Outputs of upgraded sockets live in the shared clients
 * set, and Controller screen updates are fanned out to them on one sender thread, with every frame
 * write locking its stream.
 */
package com.ralvilia.projetor;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Servidor HTTP + WebSocket do projetor, implementado à mão sobre sockets.
 *  O loop recria o ServerSocket quando ele cai; /api/ping responde sem exigir PIN.
 */
final class WebServer {
    private static final String TAG = "Projetor";
    /**
     * The WebSocket protocol's fixed GUID, appended to the client's key before hashing in the
     * handshake.
     */
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** Conexões simultâneas processadas; as que não cabem na fila são fechadas. */
    private static final int MAX_WORKERS = 8;
    /**
     * Capacity of the pool's queue: with 8 workers busy and 16 connections waiting, the 25th is
     * rejected and closed by loop.
     */
    private static final int MAX_PENDING = 16;
    /**
     * Each upgraded socket holds a pool worker for as long as it stays open, so this cap keeps at
     * least 4 of the 8 workers free for plain requests.
     */
    private static final int MAX_WEBSOCKETS = 4;
    /** Folga mínima no armazenamento: menos que isso e o upload recusa. */
    private static final long MIN_FREE_BYTES = 300L * 1024 * 1024;

    private final Context ctx;
    private final Controller ctl;
    private final Voice voice;
    private final int port;

    /**
     * Core and maximum are both 8, so the pool never grows, and the bounded queue makes execute
     * throw RejectedExecutionException instead of queueing without limit.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
            MAX_WORKERS, MAX_WORKERS, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_PENDING));
    /**
     * Counts callers inside websocket's guarded region; it is incremented before the cap check and
     * decremented in its finally.
     */
    private final AtomicInteger webSockets = new AtomicInteger();
    /**
     * Written by start and stop on the caller's thread and read by the accept loop and the
     * WebSocket read loops on other threads.
     */
    private volatile boolean running;
    /**
     * Replaced on every rebind in loop; stop closes whichever socket is current so that a blocked
     * accept returns.
     */
    private ServerSocket server;

    // brute-force control
    private final Map<String, Set<String>> wrongPins = new HashMap<>();
    /**
     * Per-address time in ms until which every PIN check fails; it is consulted before the PIN is
     * compared.
     */
    private final Map<String, Long> lockedUntil = new HashMap<>();
    /**
     * Number of lockouts each address has earned, used as the exponent for the next lockout
     * length.
     */
    private final Map<String, Integer> lockCount = new HashMap<>();
    /**
     * Timestamps of distinct wrong guesses from all addresses within the last hour, oldest first.
     */
    private final ArrayDeque<Long> recentWrong = new ArrayDeque<>();
    /**
     * While the clock is below this value, every PIN check fails for every address; 0 means no
     * global lock.
     */
    private long globalLockUntil;

    /**
     * Distinct wrong guesses within one hour, summed over all addresses, that start the 15-minute
     * global lock.
     */
    private static final int GLOBAL_MAX_WRONG = 60;

    /** Saídas dos WebSockets conectados; cada escrita sincroniza na própria saída. */
    private final Set<OutputStream> clients =
            ConcurrentHashMap.newKeySet();
    /**
     * A single thread keeps broadcasts in the order the Controller produced them, and the
     * Controller's own thread never does the socket writes.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    WebServer(Context ctx, Controller ctl, int port) {
        this.ctx = ctx;
        this.ctl = ctl;
        this.port = port;
        this.voice = new Voice(ctx, ctl);
        // Every screen state the Controller reports is pushed through broadcast to the connected
        // controls.
        ctl.setScreenListener(this::broadcast);
    }

    void start() {
        running = true;
        // The accept loop runs on its own thread, so start returns immediately.
        new Thread(this::loop, "web").start();
    }

    void stop() {
        running = false;
        // Closing the socket makes a blocked accept throw, and since running is already false,
        // loop returns instead of rebinding.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        // Interrupts the workers and drops the tasks still waiting in the queue.
        pool.shutdownNow();
        // Broadcasts are unhooked before their thread ends, and open controls, whose reads have no
        // timeout, are dropped.
        ctl.setScreenListener(null);
        sender.shutdown();
        dropClients();
    }

    /**
     * The outer loop rebinds after any IOException from create, bind or accept, waiting 3 s
     * between tries; the inner loop accepts until running clears.
     */
    private void loop() {
        while (running) {
            try {
                server = new ServerSocket();
                // Lets a rebind succeed while connections from the previous socket still hold the
                // port in TIME_WAIT.
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(port));
                while (running) {
                    Socket s = server.accept();
                    // Rejected peers are closed before a single byte is read from them.
                    if (!Net.isLocal(s.getInetAddress())) { s.close(); continue; }
                    try {
                        pool.execute(() -> handle(s));
                    } catch (RejectedExecutionException full) {
                        // pool e fila cheios: fecha a conexão, quem é legítimo tenta de novo
                        s.close();
                    }
                }
            } catch (IOException e) {
                // An exception caused by stop closing the socket ends the thread instead of
                // counting as a crash.
                if (!running) return;
                Log.w(TAG, "servidor caiu, reiniciando", e);
                // The failed socket is closed, so it neither leaks nor keeps the port for the rebind.
                try { if (server != null) server.close(); } catch (IOException ignored) {}
                // An interrupt during the back-off ends the accept thread.
                try { Thread.sleep(3000); } catch (InterruptedException interrupted) { return; }
            }
        }
    }

    /**
     * Handles exactly one request per connection; the finally closes the socket once route
     * returns, including after a WebSocket session ends.
     */
    private void handle(Socket s) {
        try {
            // A 30 s read timeout limits how long a silent client can hold a worker; websocket
            // clears it after the upgrade.
            s.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());

            String line = readLine(in);
            // Null means the peer closed the connection before sending a line.
            if (line == null) return;
            String[] first = line.split(" ");
            // A line such as "GET /api/state?t=1234 HTTP/1.1" splits into method, target and
            // version; a line with fewer than two parts drops the connection with no reply.
            if (first.length < 2) return;
            Req req = new Req();
            req.method = first[0];
            String target = first[1];
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            // Query parameters go in first, so under parseQuery's first-value-wins rule they
            // override body fields of the same name.
            if (q >= 0) parseQuery(target.substring(q + 1), req.query);

            // Headers end at the first empty line; names are lowercased so lookups such as
            // "content-length" match any case, and a repeated header keeps its last value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
            }
            req.in = in;
            // A missing or non-numeric Content-Length leaves length at 0, which skips body parsing
            // and makes upload answer 400.
            req.length = 0;
            try { req.length = Long.parseLong(req.headers.containsKey("content-length") ? req.headers.get("content-length") : "0"); }
            catch (NumberFormatException ignored) {}

            // corpo em application/json ou form-urlencoded vira parâmetro (o upload lê ele cru)
            if ("POST".equals(req.method) && !"/api/upload".equals(req.path)
                    && req.length > 0 && req.length < 65536) {
                // Bodies of 64 KiB or more are left unread on these routes; that bound also keeps
                // the int cast in range.
                byte[] body = new byte[(int) req.length];
                readFully(in, body);
                String ct = req.headers.containsKey("content-type") ? req.headers.get("content-type") : "";
                // Any content type containing "json" goes to parseJson; everything else is read as
                // form data, for example "s=ola&enter=1".
                if (ct.contains("json")) parseJson(new String(body, StandardCharsets.UTF_8), req.query);
                else parseQuery(new String(body, StandardCharsets.UTF_8), req.query);
            }

            // route writes into the buffered output, and the flush sends it before the finally
            // closes the socket.
            route(req, s, out);
            out.flush();
        } catch (Exception e) {
            // Timeouts, malformed input and disconnects all end here at debug level, and the
            // client gets no error response.
            Log.d(TAG, "conexao encerrada: " + e);
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Order matters: OPTIONS and static assets need no PIN, /api/ping reports the auth result, and
     * only after that are the remaining paths gated.
     */
    private void route(Req r, Socket s, OutputStream out) throws IOException {
        if ("OPTIONS".equals(r.method)) { preflight(r, out); return; }

        String p = r.path;
        if (p.equals("/") || p.equals("/index.html")) { asset(out, "web/index.html", "text/html; charset=utf-8"); return; }
        if (p.equals("/icon.png") || p.equals("/apple-touch-icon.png") || p.equals("/favicon.ico")) {
            asset(out, "web/icon.png", "image/png"); return;
        }
        if (p.equals("/font.ttf")) { asset(out, "fonts/Inter.ttf", "font/ttf"); return; }   // fonte servida pelos assets do app
        // Other paths outside /api/ and /ws get a 404 without touching the PIN counters.
        if (!p.startsWith("/api/") && !p.equals("/ws")) {
            send(out, 404, "text/plain; charset=utf-8", "nao encontrado".getBytes(StandardCharsets.UTF_8));
            return;
        }

        // tudo aqui de dentro exige o PIN, menos /api/ping (o WebSocket também: o browser manda ?t=)
        String pin = r.query.get("t");
        // The PIN comes from the t parameter (query or parsed body) first, and only then from the
        // X-Pin header.
        if (pin == null) pin = r.headers.get("x-pin");
        String clientIp = s.getInetAddress().getHostAddress();
        // Runs for /api/ping too, so a wrong PIN sent to ping counts toward a lockout like any
        // other request.
        boolean authed = checkPin(clientIp, pin);

        // Ping answers 200 either way, for example {"ok":true,"auth":false}, which lets a page
        // test a PIN.
        if (p.equals("/api/ping")) { json(out, 200, "{\"ok\":true,\"auth\":" + authed + "}"); return; }
        if (!authed) { json(out, 401, "{\"ok\":false,\"erro\":\"PIN incorreto\"}"); return; }

        switch (p) {
            case "/ws": websocket(r, s, out); return;
            case "/api/state": json(out, 200, ctl.stateJson()); return;
            // long=1 asks for a long press; any other value, or none, gives a short click.
            case "/api/click": ctl.click("1".equals(r.query.get("long"))); ok(out, true); return;
            case "/api/key": ok(out, ctl.key(r.query.get("k"))); return;
            case "/api/power": ok(out, ctl.key("power")); return;
            case "/api/volume":
                // set=N define o volume absoluto; dir= sobe ou desce um passo
                if (r.query.containsKey("set")) {
                    // set=" 40 " is trimmed and becomes 40; a non-number answers 400 through
                    // ok(false).
                    try { ctl.setVolume(Integer.parseInt(r.query.get("set").trim())); }
                    catch (NumberFormatException e) { ok(out, false); return; }
                } else {
                    // Without dir, the volume goes one step up.
                    ctl.volume(r.query.containsKey("dir") ? r.query.get("dir") : "up");
                }
                ok(out, true); return;
            case "/api/text":
                // enter=1 aperta enter depois de digitar
                String text = r.query.get("s");
                boolean typed = text != null;
                if (typed) ctl.text(text);
                if ("1".equals(r.query.get("enter"))) ctl.key("enter");
                // Failure is reported only when s is absent, and enter is still pressed in that
                // case.
                ok(out, typed); return;
            case "/api/upload": upload(r, out); return;
            case "/api/url": ok(out, ctl.openUrl(r.query.get("u"))); return;
            case "/api/open": ok(out, ctl.openApp(r.query.get("app"))); return;
            case "/api/apps": json(out, 200, ctl.appsJson()); return;
            case "/api/icon":
                byte[] icon = ctl.iconPng(r.query.get("pkg"));
                // A null icon gives a 404 with an empty body.
                if (icon == null) send(out, 404, "text/plain", new byte[0]);
                else send(out, 200, "image/png", icon);
                return;
            case "/api/pin/novo":   // gera um PIN novo, derruba quem estava conectado e avisa no HUD
                // Other methods get 405 and leave the PIN unchanged.
                if (!"POST".equals(r.method)) { json(out, 405, "{\"ok\":false,\"erro\":\"use POST\"}"); return; }
                json(out, 200, "{\"ok\":true,\"pin\":" + Json.str(regeneratePin()) + "}");
                return;
            case "/api/factory-reset":   // apaga os dados do app e encerra o processo
                if (!"POST".equals(r.method)) { json(out, 405, "{\"ok\":false,\"erro\":\"use POST\"}"); return; }
                // The reply is flushed before the task is scheduled, and the 500 ms delay on the
                // main looper lets it leave before the process exits.
                ok(out, true);
                out.flush();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ctl.hud.message("Restaurando configura\u00e7\u00f5es de f\u00e1brica\u2026");
                    try {
                        // Clears this package's data through the package-manager shell command and
                        // then exits; if either throws, the error goes to the HUD.
                        Runtime.getRuntime().exec("pm clear com.ralvilia.projetor");
                        System.exit(0);
                    } catch (Exception e) { ctl.hud.message("Erro ao restaurar: " + e.getMessage()); }
                }, 500);
                return;
            case "/api/desinstalar":   // volta à tela original e remove o app
                if (!"POST".equals(r.method)) { json(out, 405, "{\"ok\":false,\"erro\":\"use POST\"}"); return; }
                ok(out, true);
                out.flush();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ctl.hud.message("Voltando \u00e0 tela original e removendo o Projetor\u2026");
                    Sistema.restoreAndUninstall(ctx);
                }, 500);
                return;
            case "/api/adb":   // le o estado da depuracao ADB; POST ?on=1/0 liga/desliga
                if ("POST".equals(r.method)) {
                    if (r.query.containsKey("on")) {
                        try {
                            // Writing a global setting can throw, for example SecurityException
                            // without the needed permission; the reply is then ok:false with
                            // status 400.
                            Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED,
                                    "1".equals(r.query.get("on")) ? 1 : 0);
                        } catch (Exception e) {
                            Log.w(TAG, "nao foi possivel mudar a depuracao ADB", e);
                            ok(out, false); return;
                        }
                    }
                    // A POST without on only reports the current state, the same as GET.
                    json(out, 200, "{\"ok\":true,\"adb\":" + adbEnabled() + "}");
                    return;
                }
                json(out, 200, "{\"ok\":true,\"adb\":" + adbEnabled() + "}");
                return;
            case "/api/voz": {
                // s takes precedence over texto; if both are absent, null is passed to Voice.run.
                Voice.Result vr = voice.run(r.query.containsKey("s") ? r.query.get("s") : r.query.get("texto"));
                json(out, 200, "{\"ok\":" + vr.ok + ",\"fala\":" + Json.str(vr.speech) + "}");
                return;
            }
            default:
                json(out, 404, "{\"ok\":false,\"erro\":\"comando desconhecido\"}");
        }
    }

    private boolean adbEnabled() {
        // A missing setting counts as off.
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /** Gera um PIN novo, derruba quem estava conectado e avisa no HUD. */
    String regeneratePin() {
        String newPin = Prefs.newPin(ctx);
        // Clears every lockout after the new PIN is saved, then drops the open controls so they
        // must reconnect with the new PIN.
        resetAttempts();
        dropClients();
        HomeActivity.refreshInfo();
        ctl.hud.message("Novo PIN do controle: " + newPin);
        return newPin;
    }

    private void dropClients() {
        for (OutputStream c : clients) {
            // A failed close frame is ignored so that the close below still runs.
            try { synchronized (c) { frame(c, 8, new byte[0]); } } catch (IOException ignored) {}
            // Closing the output closes the socket: the handler's read ends, and with it the control.
            try { c.close(); } catch (IOException ignored) {}
        }
        // websocket's finally also removes its own entry, which has no effect once the set is
        // empty.
        clients.clear();
    }

    /**
     * Synchronized on the same monitor as checkPin, so a reset never interleaves with a check.
     */
    private synchronized void resetAttempts() {
        wrongPins.clear(); lockedUntil.clear(); lockCount.clear(); recentWrong.clear(); globalLockUntil = 0;
    }

    /**
     * Synchronized so that concurrent workers update the counters consistently. Order: global
     * lock, address lock, empty PIN, comparison, then recording of a distinct wrong guess.
     */
    private synchronized boolean checkPin(String ip, String supplied) {
        long now = System.currentTimeMillis();
        // During any lock even the correct PIN fails.
        if (now < globalLockUntil) return false;
        Long lock = lockedUntil.get(ip);
        if (lock != null && now < lock) return false;

        // A missing or blank PIN never counts as a guess, so requests without a PIN lock no one
        // out.
        if (supplied == null || supplied.trim().isEmpty()) return false;
        supplied = supplied.trim();
        // MessageDigest.isEqual takes the same time no matter where the first mismatching byte is.
        if (MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8),
                Prefs.pin(ctx).getBytes(StandardCharsets.UTF_8))) {
            // Success forgets this address's history but leaves the global window as it is.
            wrongPins.remove(ip); lockedUntil.remove(ip); lockCount.remove(ip);
            return true;
        }

        // Once more than 256 addresses are tracked, every guess set is discarded.
        if (wrongPins.size() > 256) wrongPins.clear();
        Set<String> seen = wrongPins.get(ip);
        if (seen == null) { seen = new HashSet<>(); wrongPins.put(ip, seen); }
        // Repeating one wrong PIN, for example sending 1111 ten times, counts once.
        if (!seen.add(supplied)) return false; // Tentativa repetida não conta brute-force

        // Entries are in time order, so expired ones (older than 3,600,000 ms) are trimmed from
        // the front.
        while (!recentWrong.isEmpty() && now - recentWrong.peekFirst() > 60L * 60L * 1000L)
            recentWrong.pollFirst();
        recentWrong.addLast(now);
        // The 60th distinct wrong guess within the hour starts the 15-minute global lock and
        // empties the window.
        if (recentWrong.size() >= GLOBAL_MAX_WRONG) {
            recentWrong.clear();
            globalLockUntil = now + 15L * 60L * 1000L;
            ctl.hud.message("Muitas tentativas de PIN erradas. Controle travado por 15 minutos.");
        }

        // Ten distinct wrong guesses from one address trigger a lockout and start a fresh set.
        if (seen.size() >= 10) {
            seen.clear();
            // hard cap no mapa de lockout: evita OOM se atacante rotativo de IPs lota a memória
            if (lockedUntil.size() > 256) lockedUntil.clear();
            if (lockCount.size() > 256) lockCount.clear();
            Integer previous = lockCount.get(ip);
            int count = previous == null ? 0 : previous;
            lockCount.put(ip, count + 1);
            // 60 s doubled per earlier lockout: count 0 gives 60 s, 1 gives 120, 2 gives 240, 3
            // gives 480, 4 gives 960, 5 gives 1920, and 6 or more gives 3840, capped at 3600 s.
            long seconds = Math.min(60L << Math.min(count, 6), 3600L);
            lockedUntil.put(ip, now + seconds * 1000L);
        }
        return false;
    }

    /** /api/upload: grava o corpo cru em Downloads/Projetor e abre no app padrão. */
    private void upload(Req r, OutputStream out) throws IOException {
        // Needs POST and a positive length; the body is read raw from r.in because handle skips
        // body parsing for this path.
        if (!"POST".equals(r.method) || r.length <= 0) {
            json(out, 400, "{\"ok\":false,\"erro\":\"envie o arquivo no corpo\"}");
            return;
        }
        // A Projetor folder inside the public Downloads directory, created when missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Projetor");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            json(out, 500, "{\"ok\":false,\"erro\":\"sem acesso ao armazenamento\"}");
            return;
        }
        // Example: with 1,000 MB usable, an 800 MB upload would leave 200 MB, below the 300 MiB
        // floor, so the reply is 507.
        if (dir.getUsableSpace() - r.length < MIN_FREE_BYTES) {
            json(out, 507, "{\"ok\":false,\"erro\":\"sem espaco no projetor\"}");
            return;
        }
        String name = r.query.containsKey("name") ? r.query.get("name") : "arquivo";
        // contenção: o celular autenticado pode escolher o nome, não pode sair da pasta
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.startsWith(".")) name = "_" + name;
        // The millisecond prefix keeps repeated uploads of the same name apart.
        File file = new File(dir, System.currentTimeMillis() + "_" + name);
        byte[] buf = new byte[65536];
        long remaining = r.length;
        try (FileOutputStream fos = new FileOutputStream(file)) {
            while (remaining > 0) {
                // Reads exactly Content-Length bytes in chunks of up to 64 KiB; an early end of
                // stream raises EOFException.
                int n = r.in.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (n < 0) throw new EOFException();
                fos.write(buf, 0, n);
                remaining -= n;
            }
        } catch (IOException e) {
            file.delete();   // upload pela metade não fica na pasta
            // Rethrown so that handle logs it and closes the socket; no JSON reply is sent.
            throw e;
        }
        boolean opened = ctl.openFile(file);
        json(out, 200, "{\"ok\":true,\"aberto\":" + opened + ",\"arquivo\":" + Json.str(file.getName()) + "}");
    }

    // ---------- eventos empurrados (controle multi-cliente) ----------

    /** Manda o estado a todo controle conectado. Registrado como listener de tela no Controller. */
    private void broadcast(String json) {
        // Encoded once on the caller's thread; the sender thread then writes one text frame to
        // each client and removes any client whose write fails.
        byte[] msg = json.getBytes(StandardCharsets.UTF_8);
        sender.execute(() -> {
            for (OutputStream c : clients) {
                try { synchronized (c) { frame(c, 1, msg); } }
                catch (IOException e) { clients.remove(c); }
            }
        });
    }

    /**
     * The slot is reserved before the check; over the cap, the increment is undone and 503 is
     * returned.
     */
    private void websocket(Req r, Socket s, OutputStream out) throws IOException {
        if (webSockets.incrementAndGet() > MAX_WEBSOCKETS) {
            webSockets.decrementAndGet();
            json(out, 503, "{\"ok\":false,\"erro\":\"controles demais conectados\"}");
            return;
        }
        try {
            String key = r.headers.get("sec-websocket-key");
            // A missing key answers 400, and the outer finally still frees the slot.
            if (key == null) { json(out, 400, "{\"ok\":false}"); return; }
            String accept;
            try {
                // The accept value is base64(SHA-1(key + GUID)), which the browser checks before
                // it treats the upgrade as done.
                accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + WS_GUID).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            } catch (Exception e) { throw new IOException(e); }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The timeout is removed so idle controls stay connected; reads now block until the
            // peer sends data or the socket closes.
            s.setSoTimeout(0);
            // Registered before the initial state frame, so a state change during connect is still
            // delivered; the lock on out keeps frames from interleaving.
            clients.add(out);
            try {
                synchronized (out) { frame(out, 1, ctl.stateJson().getBytes(StandardCharsets.UTF_8)); }
                readFrames(r.in, out);
            } finally {
                clients.remove(out);   // morreu? sai da lista das escritas
            }
        } finally {
            webSockets.decrementAndGet();   // a conexão caiu por qualquer motivo: libera a vaga
        }
    }

    /** Um WebSocket atende todos os botões; cada mensagem texto vira um comando do Controller. */
    private void readFrames(InputStream in, OutputStream out) throws IOException {
        // Reads frame by frame: byte 0 holds the opcode, byte 1 the mask bit and a 7-bit length,
        // then an optional 2- or 8-byte length, the mask and the payload. A change of running is
        // seen only after the next frame arrives.
        while (running) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return;
            int opcode = b0 & 0x0F;
            boolean masked = (b1 & 0x80) != 0;
            long len = b1 & 0x7F;
            // 126 means a big-endian 16-bit length follows; bytes 0x01 0x00 give 256.
            if (len == 126) len = (readByte(in) << 8) | readByte(in);
            else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | readByte(in); }
            // An oversized frame ends the connection instead of being skipped.
            if (len > 65536) return;                  // mensagem gigante não tem razão de existir aqui
            byte[] mask = new byte[4];
            if (masked) readFully(in, mask);
            byte[] payload = new byte[(int) len];
            readFully(in, payload);
            // Unmasks by XOR with the 4-byte key in a repeating cycle.
            if (masked) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            // A close gets an empty close frame back, and the session ends.
            if (opcode == 8) { synchronized (out) { frame(out, 8, new byte[0]); } return; }   // close
            // A pong echoes the ping's payload.
            if (opcode == 9) { synchronized (out) { frame(out, 10, payload); } continue; }    // ping->pong
            if (opcode != 1) continue;                // binário etc.: ignora
            // Each text payload goes to the Controller as a string.
            ctl.command(new String(payload, StandardCharsets.UTF_8));
        }
    }

    /**
     * Server frames are sent unmasked with FIN set; a 300-byte text payload starts 0x81, 126,
     * 0x01, 0x2C. A flush after each frame makes state arrive at once.
     */
    private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else {
            out.write(126);
            out.write((payload.length >> 8) & 0xFF);
            out.write(payload.length & 0xFF);
        }
        out.write(payload);
        out.flush();
    }

    // ---------- HTTP básico ----------

    private void asset(OutputStream out, String path, String type) throws IOException {
        // The whole asset is buffered so that Content-Length is known before sending.
        try (InputStream in = ctx.getAssets().open(path)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            send(out, 200, type, buf.toByteArray());
        }
    }

    private static void ok(OutputStream out, boolean success) throws IOException {
        // false maps to status 400.
        json(out, success ? 200 : 400, success ? "{\"ok\":true}" : "{\"ok\":false}");
    }

    private static void json(OutputStream out, int status, String body) throws IOException {
        send(out, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Responde o preflight do CORS ecoando a origem, só quando ela é o próprio host;
     *  inclui o cabeçalho de Private Network Access. */
    private static void preflight(Req r, OutputStream out) throws IOException {
        String origin = r.headers.get("origin");
        String host = r.headers.get("host");
        if (origin == null || host == null || !origin.equals("http://" + host)) {
            send(out, 403, "text/plain", new byte[0]);
            return;
        }
        // Allow-Private-Network answers browsers that ask before reaching private addresses, and
        // Max-Age caches the preflight for 600 s.
        String h = "HTTP/1.1 204 No Content\r\n"
                + "Access-Control-Allow-Origin: " + origin + "\r\n"
                + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n"
                + "Access-Control-Allow-Headers: Content-Type, X-Pin\r\n"
                + "Access-Control-Allow-Private-Network: true\r\n"
                + "Access-Control-Max-Age: 600\r\n"
                + "Vary: Origin\r\n"
                + "Cache-Control: no-store\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every response says Connection: close, matching one request per socket; unlisted codes get
     * the reason "Error", so upload's 500 goes out as "500 Error".
     */
    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason;
        switch (status) {
            case 200: reason = "OK"; break;
            case 400: reason = "Bad Request"; break;
            case 401: reason = "Unauthorized"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            case 503: reason = "Service Unavailable"; break;
            case 507: reason = "Insufficient Storage"; break;
            default: reason = "Error";
        }
        String h = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.UTF_8));
        out.write(body);
    }

    /**
     * Reads bytes up to LF, dropping CR; returns null only when the stream ends with nothing read,
     * returns a final line with no LF, and throws once the line passes 8192 bytes.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') buf.write(b);
            if (buf.size() > 8192) throw new IOException("linha longa demais");
        }
        if (b < 0 && buf.size() == 0) return null;
        return buf.toString("UTF-8");
    }

    /**
     * Unlike read, it never returns -1.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for.
     */
    private static void readFully(InputStream in, byte[] dst) throws IOException {
        int off = 0;
        while (off < dst.length) {
            int n = in.read(dst, off, dst.length - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
    }

    /**
     * "a=1&b&a=2" gives a=1 and b=""; URLDecoder turns '+' into a space, and a bad escape drops
     * only that pair.
     */
    private static void parseQuery(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!into.containsKey(k)) into.put(k, v);   // o primeiro valor de cada chave prevalece
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only top-level keys are added, with nested values turned into their string form by
     * optString; invalid JSON adds nothing.
     */
    private static void parseJson(String s, Map<String, String> into) {
        try {
            JSONObject o = new JSONObject(s);
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                String k = it.next();
                if (!into.containsKey(k)) into.put(k, o.optString(k));
            }
        } catch (Exception ignored) {}
    }

    /**
     * in is the same buffered stream that read the headers, so later body and WebSocket reads
     * start with any bytes it already buffered.
     */
    private static final class Req {
        String method, path;
        long length;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        InputStream in;
    }
}
