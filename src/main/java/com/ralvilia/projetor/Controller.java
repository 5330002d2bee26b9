package com.ralvilia.projetor;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recebe comandos do aparelho movel ({@code k:ok}, {@code m:x,y}, ...)
 * e os executa na TV: injeta teclas no sistema, controla o volume, desenha o
 * cursor e simula o toque pelo dedo via {@link Instrumentation}.
 */
final class Controller {

    private static final String TAG = "Projetor";

    /** Comando direto do controle (nome enviado pelo celular -> keycode). */
    private static final Map<String, Integer> KEYS = new HashMap<>();
    /** Atalhos de abertura de app: nome -> pacote. */
    private static final Map<String, String> ALIASES = new HashMap<>();

    /** Resultado de {@link #touchOnly} por pacote; estatico e seguro entre threads. */
    private static final Map<String, Boolean> touchCache =
            new ConcurrentHashMap<>();

    static {
        KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("enter", KeyEvent.KEYCODE_ENTER);
        KEYS.put("back", KeyEvent.KEYCODE_BACK);
        KEYS.put("home", KeyEvent.KEYCODE_HOME);
        KEYS.put("menu", KeyEvent.KEYCODE_MENU);
        KEYS.put("del", KeyEvent.KEYCODE_DEL);
        KEYS.put("search", KeyEvent.KEYCODE_SEARCH);
        KEYS.put("playpause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        KEYS.put("play", KeyEvent.KEYCODE_MEDIA_PLAY);
        KEYS.put("pause", KeyEvent.KEYCODE_MEDIA_PAUSE);
        KEYS.put("next", KeyEvent.KEYCODE_MEDIA_NEXT);
        KEYS.put("prev", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        KEYS.put("fwd", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        KEYS.put("rew", KeyEvent.KEYCODE_MEDIA_REWIND);
        KEYS.put("power", KeyEvent.KEYCODE_POWER);
        KEYS.put("sleep", KeyEvent.KEYCODE_SLEEP);
        KEYS.put("wake", KeyEvent.KEYCODE_WAKEUP);

        ALIASES.put("youtube", "com.google.android.youtube.tv");
        ALIASES.put("netflix", "com.netflix.mediaclient");
        ALIASES.put("disney", "com.disney.disneyplus");
        ALIASES.put("prime", "com.amazon.amazonvideo.livingroom");
        ALIASES.put("globoplay", "com.globo.globotv");
        ALIASES.put("spotify", "com.spotify.tv.android");
        ALIASES.put("espn", "com.espn.score_center");
        ALIASES.put("navegador", "com.tcl.browser");
    }

    private final Context ctx;
    private final AudioManager audio;
    private final WindowManager wm;
    private final int sw, sh;
    private final Instrumentation inst = new Instrumentation();
    /** Thread dedicada aos gestos: injecao de toque e bloqueante e nao pode travar a UI. */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Avisado quando o app ou o foco da tela muda. */
    private volatile ScreenListener screenListener;
    /** Quanto o cursor foi empurrado alem da borda; ao acumular, rola a pagina. */
    private float edgePush;
    private long lastFrameNanos;
    final Hud hud;

    /** Posicao do cursor em pixels da tela. */
    private volatile float cx, cy;
    private volatile boolean cursorVisible;
    private FrameLayout cursorLayer;
    private CursorView cursor;
    private final Runnable hideCursor = this::removeCursor;
    private float joyVx, joyVy;
    private boolean joyRunning;
    private long joyLastMsg;
    private long lastEdgeScroll;

    /**
     * Integer.MIN_VALUE marks the remote as not yet looked up, as distinct from -1.
     */
    private int remoteDeviceId = Integer.MIN_VALUE;

    /** App e elemento em foco na tela. */
    private volatile String screenPkg = "";
    private volatile String screenFocus = "";

    /** Sessão de vídeo atual; gravada só se durou 5+ minutos. */
    private String watchPkg = "", watchTitle = "";
    private final Runnable watchCommit = this::commitWatch;
    private static final long WATCHED_MS = 300000L;
    private final Map<String, byte[]> iconCache = new HashMap<>();

    /** Frame de animacao do joystick: a velocidade vem do dedo, a distancia do tempo entre frames. */
    private final Choreographer.FrameCallback joyFrame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long t) {
            if (!joyRunning) return;
            /* Sem mensagens recentes do joystick: para. */
            if (SystemClock.uptimeMillis() - joyLastMsg > 400) {
                stopJoystick();
                return;
            }
            // The distance per frame is speed times elapsed time, capped at 0.05 s so a stalled
            // frame cannot make the cursor jump. For example, at 800 px/s a 16.7 ms frame moves
            // about 13 px, while a 300 ms gap still moves only 40 px. The first frame after a
            // start sees lastFrameNanos at 0, so it only records the timestamp.
            float dt = lastFrameNanos == 0 ? 0 : Math.min(0.05f, (t - lastFrameNanos) / 1e9f);
            lastFrameNanos = t;
            if (dt > 0) applyMove(joyVx * dt, joyVy * dt);
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    Controller(Context context) {
        // The application context is kept so the Controller does not hold an activity.
        ctx = context.getApplicationContext();
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        hud = new Hud(ctx);

        DisplayMetrics dm = new DisplayMetrics();
        // The real metrics include the system bars, so cursor coordinates cover the whole panel.
        // The size is read once here.
        wm.getDefaultDisplay().getRealMetrics(dm);
        sw = dm.widthPixels;
        sh = dm.heightPixels;
        cx = sw / 2f;
        cy = sh / 2f;
    }

    // ------------------------------------------------------------------ despacho

    /** Executa um comando vindo da rede. Chamado fora da thread da UI. */
    void command(String cmd) {
        try {
            // Malformed input such as "m:5" or a non-number raises a RuntimeException, which is
            // only logged. Unknown prefixes are ignored silently.
            if (cmd.startsWith("k:")) {
                key(cmd.substring(2));
            } else if (cmd.startsWith("m:")) {
                String[] p = cmd.substring(2).split(",");
                move(Float.parseFloat(p[0]), Float.parseFloat(p[1]));
            } else if (cmd.equals("c")) {
                click(false);
            } else if (cmd.equals("lc")) {
                click(true);
            } else if (cmd.startsWith("j:")) {
                String[] p = cmd.substring(2).split(",");
                joystick(Float.parseFloat(p[0]), Float.parseFloat(p[1]));
            } else if (cmd.startsWith("s:")) {
                scroll(Float.parseFloat(cmd.substring(2)));
            } else if (cmd.startsWith("t:")) {
                text(cmd.substring(2));
            } else if (cmd.startsWith("v:")) {
                setVolume(Integer.parseInt(cmd.substring(2).trim()));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "comando invalido: " + cmd, e);
        }
    }

    /** Executa um comando de controle remoto por nome. Devolve false se nao conhecer. */
    boolean key(String nome) {
        if (nome == null) return false;
        // The volume names are handled before the KEYS lookup. They run on the calling thread and
        // never go through the injection queue.
        switch (nome.toLowerCase(Locale.ROOT).trim()) {
            case "vol_up":
            case "volup":
                volume("up");
                return true;
            case "vol_down":
            case "voldown":
                volume("down");
                return true;
            case "mute":
                volume("mute");
                return true;
            default:
                break;
        }
        final Integer code = KEYS.get(nome.toLowerCase(Locale.ROOT).trim());
        if (code == null) return false;
        final int keyCode = code;
        /* Ok e enter tambem contam como selecao de um item na tela. */
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            onSelect();
        }
        queue.execute(() -> {
            try {
                sendRemoteKey(keyCode);
            } catch (Throwable t) {
                Log.w(TAG, "falha ao injetar tecla " + keyCode, t);
            }
        });
        return true;
    }

    /**
     * Primeiro dispositivo fisico com fonte de D-pad (o controle remoto), ou -1
     * se nao houver. O resultado fica guardado apos a primeira busca.
     */
    private int remoteDevice() {
        // MIN_VALUE means no search has run yet. A result of -1 (no remote found) is cached as
        // well, so the device scan runs once per Controller and devices attached later are not
        // picked up.
        if (remoteDeviceId != Integer.MIN_VALUE) return remoteDeviceId;
        int resolved = -1;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual()
                    && (device.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
                resolved = id;
                break;
            }
        }
        remoteDeviceId = resolved;
        return resolved;
    }

    private void sendRemoteKey(int keyCode) {
        // KeyService is tried first. Instrumentation is used only when there is no instance or
        // injectKey returns false.
        if (KeyService.instance != null && KeyService.instance.injectKey(keyCode)) return;
        try {
            int deviceId = remoteDevice();
            boolean dpad = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
            // Arrows and center are tagged as D-pad so apps see them like the physical remote.
            // Every other key is tagged as keyboard.
            int source = dpad ? InputDevice.SOURCE_DPAD : InputDevice.SOURCE_KEYBOARD;
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                    deviceId, 0, KeyEvent.FLAG_FROM_SYSTEM, source);
            inst.sendKeySync(down);
            // The up event keeps the down time as its downTime, so both events form one key press.
            KeyEvent up = new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0,
                    deviceId, 0, KeyEvent.FLAG_FROM_SYSTEM, source);
            inst.sendKeySync(up);
        } catch (SecurityException se) {
            // Only a SecurityException is absorbed here. Other failures reach the Throwable
            // handler around the queued task in key().
            Log.w(TAG, "Falha ao injetar tecla via Instrumentation. Ative o Servi\u00e7o de Acessibilidade nas configura\u00e7\u00f5es.");
        }
    }

    // ------------------------------------------------------------------ volume

    /** {@code up}, {@code down} ou qualquer outro valor para alternar o mudo. */
    void volume(String op) {
        int dir = "up".equals(op) ? AudioManager.ADJUST_RAISE : "down".equals(op) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_TOGGLE_MUTE;
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, 0);
        showVolume();
    }

    /** Volume absoluto (0-100). */
    void setVolume(int percent) {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The percent is mapped to the stream's step index and clamped. With max=15, 50% gives
        // round(7.5)=8, 150 gives 15 and -10 gives 0.
        int idx = Math.max(0, Math.min(max, Math.round(percent / 100f * max)));
        // A nonzero level lifts mute first, so setting a level audibly unmutes.
        if (idx > 0 && audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        }
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0);
        showVolume();
    }

    private void showVolume() {
        // Max is at least 1 so the percentage never divides by zero.
        int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int pct = Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
        hud.volume(pct, audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    // ------------------------------------------------------------------ joystick

    /**
     * Velocidade do joystick em pixels por segundo; (0,0) para o cursor. Sem
     * nova mensagem por 400 ms, o movimento para sozinho.
     */
    void joystick(float dx, float dy) {
        main.post(() -> {
            joyLastMsg = SystemClock.uptimeMillis();
            joyVx = dx;
            joyVy = dy;
            if (dx == 0 && dy == 0) {
                stopJoystick();
                // A zero-speed message stops the motion but restarts the 8 s hide timer.
                applyMove(0, 0); /* re-arma o timer de ocultacao do cursor */
            } else if (!joyRunning) {
                joyRunning = true;
                lastFrameNanos = 0;
                Choreographer.getInstance().postFrameCallback(joyFrame);
            }
        });
    }

    private void stopJoystick() {
        joyRunning = false;
        joyVx = joyVy = 0;
        Choreographer.getInstance().removeFrameCallback(joyFrame);
    }

    /** Movimento relativo do mouse/dedo, em pixels. */
    void move(float dx, float dy) {
        main.post(() -> applyMove(dx, dy));
    }

    private void applyMove(float dx, float dy) {
        // Without the overlay window, a move is ignored and the position is unchanged.
        if (!ensureCursor()) return;
        cx = clamp(cx + dx, 0, sw - 1);
        float ny = cy + dy;
        /* Em paginas web ou de toque, empurrar o cursor alem da borda rola o conteudo. */
        String prof = profile(screenPkg);
        // Only the web and touch profiles scroll at the edge. In other apps the cursor just clamps
        // and the push is discarded.
        boolean atEdge = (ny > sh - 1 || ny < 0) && ("web".equals(prof) || "toque".equals(prof));
        if (atEdge) {
            // Only the overshoot past the edge builds up. It is positive below the bottom and
            // negative above the top. With sh=1080 and ny=1090 it adds +11; with ny=-5 it adds -5.
            edgePush += ny > sh - 1 ? (ny - (sh - 1)) : ny;
            long now = SystemClock.uptimeMillis();
            // A scroll needs 60 dp of accumulated push and at least 700 ms since the last edge
            // scroll. Pushing past the bottom drags the finger up (negative dy), which moves the
            // content up.
            if (Math.abs(edgePush) >= Ui.dp(60) && now - lastEdgeScroll > 700) {
                scrollFrom(cx, sh / 2f, edgePush > 0 ? -Ui.dp(200) : Ui.dp(200));
                lastEdgeScroll = now;
                edgePush = 0;
            }
        } else {
            edgePush = 0;
        }
        cy = clamp(ny, 0, sh - 1);
        cursor.setTranslationX(cx);
        cursor.setTranslationY(cy);
        cursorVisible = true;

        /* Some sozinho depois de 8 s parado. */
        main.removeCallbacks(hideCursor);
        main.postDelayed(hideCursor, 8000);
    }

    /** Toque pelo dedo no ponto do cursor. {@code longo} segura por 700 ms. */
    void click(boolean longo) {
        // With no visible cursor, a click becomes the remote's ok key.
        if (!cursorVisible) {
            key("ok");
            return;
        }
        // The coordinates are captured now, so moves that arrive while the gesture is queued do
        // not shift the tap.
        final float x = cx, y = cy;
        /* Reinicia o prazo para ocultar o cursor. */
        main.removeCallbacks(hideCursor);
        main.postDelayed(hideCursor, 8000);
        queue.execute(() -> {
            long down = SystemClock.uptimeMillis();
            touch(down, down, MotionEvent.ACTION_DOWN, x, y);
            // A 40 ms hold reads as a tap and 700 ms as a long press.
            SystemClock.sleep(longo ? 700 : 40);
            touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        });
    }

    /** Rolagem pelo toque, como um dedo num touchscreen. Positivo arrasta o dedo para baixo. */
    void scroll(float dy) {
        scrollFrom(cursorVisible ? cx : sw / 2f, sh / 2f, dy);
    }

    private void scrollFrom(float x, float y0, float dy) {
        // The finger's end point is kept inside 1..sh-2 so the swipe never leaves the screen. For
        // example, y0=540 and dy=-200 gives y1=340.
        final float y1 = clamp(dy + y0, 1, sh - 2);
        queue.execute(() -> {
            long down = SystemClock.uptimeMillis();
            touch(down, down, MotionEvent.ACTION_DOWN, x, y0);
            // Eight moves 12 ms apart make a swipe of about 100 ms. Each step is a linear fraction
            // i/8 of the way from y0 to y1, and the last move lands exactly on y1.
            for (int i = 1; i <= 8; i++) {
                SystemClock.sleep(12);
                touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x, y0 + (y1 - y0) * i / 8f);
            }
            touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1);
        });
    }

    private void touch(long down, long at, int action, float x, float y) {
        MotionEvent motion = MotionEvent.obtain(down, at, action, x, y, 0);
        /* Marca o evento como vindo da tela de toque. */
        motion.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            inst.sendPointerSync(motion);
        } catch (Throwable t) {
            Log.w(TAG, "falha ao injetar toque", t);
        } finally {
            // The event is returned to the pool even when injection throws.
            motion.recycle();
        }
    }

    /**
     * The overlay is created lazily. It is neither focusable nor touchable, so the injected
     * touches and keys reach the app underneath.
     */
    private boolean ensureCursor() {
        if (cursorLayer != null) return true;
        try {
            FrameLayout layer = new FrameLayout(ctx);
            CursorView view = new CursorView(ctx);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(30),
                    Gravity.TOP | Gravity.START);
            layer.addView(view, lp);
            view.setTranslationX(cx);
            view.setTranslationY(cy);

            WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            wp.gravity = Gravity.TOP | Gravity.START;
            wm.addView(layer, wp);
            cursorLayer = layer;
            cursor = view;
            return true;
        } catch (RuntimeException e) {
            /* Sem a permissao de sobreposicao o cursor nao aparece. */
            Log.w(TAG, "sem permissao para o cursor", e);
            cursorLayer = null;
            cursor = null;
            return false;
        }
    }

    private void removeCursor() {
        stopJoystick();
        if (cursorLayer != null) {
            try {
                // The view may already be gone; removal errors are ignored so the state still
                // resets.
                wm.removeView(cursorLayer);
            } catch (RuntimeException ignored) {
            }
            cursorLayer = null;
            cursor = null;
        }
        cursorVisible = false;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    // ------------------------------------------------------------------ texto

    /**
     * Texto digitado no celular. Acentos e tudo fora do ASCII imprimivel sao
     * removidos antes de digitar.
     */
    void text(String texto) {
        // NFD splits accented letters into base letter plus mark, and the marks are removed:
        // "ação" becomes "acao". Anything else outside 0x20-0x7E is dropped. A string that ends up
        // empty is not sent.
        final String ascii = Normalizer
                .normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^\\x20-\\x7E]", "");
        if (ascii.isEmpty()) return;
        queue.execute(() -> {
            try {
                inst.sendStringSync(ascii);
            } catch (Throwable t) {
                Log.w(TAG, "falha ao digitar", t);
            }
        });
    }

    // ------------------------------------------------------------------ apps

    /** Cancela a sessão de vídeo em curso. */
    void stopWatch() {
        // The watch fields and the commit timer are only touched on the main thread.
        main.post(() -> {
            main.removeCallbacks(watchCommit);
            watchPkg = "";
            watchTitle = "";
        });
    }

    /** Inicia uma sessão de vídeo; se durar WATCHED_MS, entra nos recentes. */
    void watch(String pkg, String title) {
        final String t = title == null ? "" : title;
        main.post(() -> {
            // Repeating the same app and title keeps the running timer, so five continuous minutes
            // still count.
            if (pkg.equals(watchPkg) && t.equals(watchTitle)) return;
            main.removeCallbacks(watchCommit);
            watchPkg = pkg;
            watchTitle = t;
            // The session reaches the recents only if nothing replaces or cancels it within
            // WATCHED_MS.
            main.postDelayed(watchCommit, WATCHED_MS);
        });
    }

    /** Ok/enter sobre um item de app de vídeo inicia uma sessão com esse título. */
    void onSelect() {
        String pkg = screenPkg, foc = screenFocus;
        // A session starts only for a watchable app other than this package and only when a
        // focused item is known.
        if (!watchable(pkg) || foc.isEmpty() || pkg.equals(ctx.getPackageName()))
            return;
        watch(pkg, foc);
    }

    /** O programa em que a sessão está (pacote). */
    String screenApp() {
        return currentPkg();
    }

    /** Nome legível da tela em que a sessão está. */
    String screenName() {
        String pkg = currentPkg();
        if (pkg.equals(ctx.getPackageName()))
            return TvActivity.visible ? "TV ao vivo" : "Tela inicial";
        Apps.Entry e = pkg.isEmpty() ? null : Apps.entry(ctx, pkg);
        return e != null ? e.label : "nada";
    }

    boolean isMuted() {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    private void commitWatch() {
        if (!watchPkg.isEmpty()) Prefs.addRecent(ctx, watchPkg, watchTitle);
    }

    /**
     * Estado da tela atual: programa em foco e elemento selecionado.
     * {@code foco} nulo mantém o foco atual; o ouvinte é avisado quando o
     * pacote ou o foco muda.
     */
    void onScreen(String pkg, String foco) {
        // A package change clears the old focus, because a focus belongs to one app.
        boolean changed = !pkg.equals(screenPkg);
        if (changed) {
            screenPkg = pkg;
            screenFocus = "";
            if (!pkg.equals(ctx.getPackageName())) {
                // Entering a watchable app starts a session with an empty title. It is replaced as
                // soon as an item is selected.
                if (watchable(pkg)) watch(pkg, null);
                else stopWatch();
            } else if (!TvActivity.visible) {
                stopWatch();
            }
        }
        if (foco != null) {
            // Listeners are only notified when the package or the focus actually changed.
            if (foco.equals(screenFocus) && !changed) return;
            screenFocus = foco;
        } else if (!changed) {
            return;
        }
        ScreenListener l = screenListener;
        if (l != null) l.onScreenChanged(screenJson());
    }

    /** Perfil de uso do app em tela (decide o comportamento do cursor). */
    static String profile(String pkg) {
        // This package counts as video while the live TV screen is visible and as home otherwise.
        if ("com.ralvilia.projetor".equals(pkg)) return TvActivity.visible ? "video" : "inicio";
        if (pkg == null || pkg.isEmpty() || pkg.equals("com.ralvilia.projetor")) return "inicio";
        // The checks run in order. A name matching both web and video gets "web", and a touch-only
        // app is "toque" even if its name looks like a streaming app.
        if (pkg.contains("browser") || pkg.contains("chrome")
                || pkg.contains("webview")) return "web";
        /* App sem launcher de TV, só de celular: controlado por toque. */
        if (touchOnly(pkg)) return "toque";
        if (pkg.contains("youtube") || pkg.contains("netflix")
                || pkg.contains("disney") || pkg.contains("amazonvideo")
                || pkg.contains("globo") || pkg.contains("spotify")
                || pkg.contains("espn") || pkg.contains("TvdVideo")
                || pkg.contains("gallery") || pkg.contains("hbo")
                || pkg.contains("paramount") || pkg.contains("pluto")
                || pkg.contains("twitch") || pkg.contains("iptv")
                || pkg.contains("tv.android")) return "video";
        return "geral";
    }

    private static boolean touchOnly(String pkg) {
        // Results are cached per package for the life of the process, including false after an
        // error. An app that is installed or updated later keeps its first answer.
        Boolean c = touchCache.get(pkg);
        if (c != null) return c;
        boolean result = false;
        try {
            PackageManager pm = App.inst.getPackageManager();
            // An app with a leanback launcher is never touch-only. Otherwise it is touch-only only
            // if it has a regular launcher, so a package with neither counts as false.
            boolean looksLikeApp = !pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                            .setPackage(pkg), 0).isEmpty();
            if (!looksLikeApp) {
                result = !pm.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                .setPackage(pkg), 0).isEmpty();
            }
        } catch (RuntimeException ignored) {
            result = false;
        }
        touchCache.put(pkg, result);
        return result;
    }

    static boolean watchable(String pkg) {
        String screenProfile = profile(pkg);
        /* Apps de streaming de celular também contam. */
        return "video".equals(screenProfile)
                || ("toque".equals(screenProfile) && (pkg.contains("netflix")
                        || pkg.contains("globo") || pkg.contains("disney")
                        || pkg.contains("amazon") || pkg.contains("youtube")));
    }

    private String currentPkg() {
        try {
            List<ActivityManager.RunningTaskInfo> t = ((ActivityManager) ctx
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            // The top task's package is used when available. Otherwise the last package reported
            // through onScreen is used.
            if (!t.isEmpty() && t.get(0).topActivity != null)
                return t.get(0).topActivity.getPackageName();
        } catch (Exception e) {
            /* acesso recusado: cai no último app informado */
        }
        return screenPkg;
    }

    private String screenJson() {
        String pkg = currentPkg();
        Apps.Entry e = pkg.isEmpty() ? null : Apps.entry(ctx, pkg);
        String nome = pkg.equals("com.ralvilia.projetor")
                ? (TvActivity.visible ? "TV ao vivo" : "Tela inicial")
                : e != null ? e.label : pkg;
        return "{\"tipo\":\"tela\",\"app\":" + Json.str(pkg) + ",\"nome\":" + Json.str(nome)
                + ",\"perfil\":" + Json.str(profile(pkg))
                + ",\"foco\":" + Json.str(pkg.equals(screenPkg) ? screenFocus : "") + "}";
    }

    /** Avisado quando o app ou o foco da tela muda. */
    interface ScreenListener {
        void onScreenChanged(String screenJson);
    }

    void setScreenListener(ScreenListener l) {
        screenListener = l;
    }

    /** Estado do aparelho em JSON. */
    String stateJson() {
        String screen = screenJson();
        StringBuilder out = new StringBuilder();
        int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The screen object is spliced in without its braces. This relies on screenJson always
        // starting with '{' and ending with '}'.
        out.append("{\"ok\":true,")
                .append(screen, 1, screen.length() - 1)
                .append(",\"volume\":").append(Math.round(vol * 100f / max))
                .append(",\"mudo\":").append(audio.isStreamMute(AudioManager.STREAM_MUSIC))
                .append(",\"escuro\":").append(Ui.dark)
                .append("}");
        return out.toString();
    }

    /** Programas instalados, com a posição nos favoritos e a cor de cada um. */
    String appsJson() {
        List<String> favs = Prefs.favs(ctx);
        StringBuilder out = new StringBuilder("[");
        int i = 0;
        for (Apps.Entry e : Apps.all(ctx, true)) {
            // A comma goes before every entry after the first; the builder starts with length 1
            // from "[".
            if (out.length() > 1) out.append(',');
            int idx = favs.indexOf(e.pkg);
            // Favorites take their color from their position in the favorites list. Other apps use
            // their position in the full list.
            int col = Ui.appColor(e.pkg, e.icon, idx >= 0 ? idx : i);
            out.append("{\"pkg\":").append(Json.str(e.pkg))
                    .append(",\"nome\":").append(Json.str(e.label))
                    .append(",\"fav\":").append(idx)
                    .append(",\"cor\":").append(Json.str(
                            String.format("#%06X", 0xFFFFFF & col)))
                    .append('}');
            i++;
        }
        return out.append(']').toString();
    }

    /** Ícone de um programa em PNG, para o aparelho mostrar a imagem de verdade. */
    synchronized byte[] iconPng(String pkg) {
        if (pkg == null) return null;
        byte[] cached = iconCache.get(pkg);
        if (cached != null) return cached;
        Apps.Entry e = Apps.entry(ctx, pkg);
        if (e == null || e.icon == null) return null;
        // Every icon is rendered at 96x96 whatever its native size.
        Bitmap bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        e.icon.setBounds(0, 0, 96, 96);
        e.icon.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        bmp.recycle();
        byte[] data = png.toByteArray();
        iconCache.put(pkg, data);
        return data;
    }

    /** Abre um programa instalado pelo nome (Netflix, YouTube, Spotify, ...). */
    boolean openApp(String termo) {
        if (termo == null || termo.trim().isEmpty()) return false;
        String t = Apps.plain(termo);
        /* Atalhos da casa vêm antes dos programas de mesmo nome. */
        switch (t) {
            case "inicio":
            case "home":
                return key("home");
            case "tv":
            case "tv ao vivo":
            case "canais":
            case "televisao":
                return start(Apps.launchIntent(ctx, "tv.aovivo"));
            case "configuracoes":
            case "ajustes":
                return start(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                        "com.android.tv.settings", "com.android.tv.settings.MainSettings")));
            case "imagem":
                return start(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                        "com.gls.Gsettings", "com.gls.Gsettings.MainActivity")));
            case "keystone":
                return start(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                        "com.telanda.keystone", "com.telanda.keystone.MainActivity")));
            case "hdmi":
                return start(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                        "com.softwinner.awsource", "com.softwinner.awsource.MainActivity")));
            case "wifi":
                return start(new Intent(Settings.ACTION_WIFI_SETTINGS));
            case "bluetooth":
                return start(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
        // Aliases are matched with spaces removed, so "you tube" finds the youtube entry.
        String pkg = ALIASES.get(t.replace(" ", ""));
        // A term with a dot and no alias is taken as a package name as typed.
        if (pkg == null && termo.contains(".")) pkg = termo.trim();
        if (pkg == null) pkg = Apps.findByName(ctx, termo);
        if (pkg == null) return false;
        return start(Apps.launchIntent(ctx, pkg));
    }

    /** Sintoniza o canal dentro do app dos canais. */
    boolean openChannel(String nome) {
        Intent i = Apps.launchIntent(ctx, "tv.aovivo");
        i.putExtra(TvActivity.EXTRA_CHANNEL, nome);
        // CLEAR_TOP reuses the running channel screen, which receives the new channel.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return start(i);
    }

    /** Abre um endereço. Domínios do YouTube e da Netflix preferem o app instalado. */
    boolean openUrl(String rawUrl) {
        if (rawUrl == null) return false;
        String input = rawUrl.trim();
        if (input.isEmpty()) return false;
        // Input without a scheme gets https, so "youtube.com/watch" opens as https. After that
        // only http and https are accepted.
        if (!input.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) input = "https://" + input;
        Uri uri = Uri.parse(input);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;

        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String preferredPkg = null;
        // The endsWith checks also match subdomains such as m.youtube.com.
        if (host.endsWith("youtube.com") || host.equals("youtu.be")) {
            preferredPkg = "com.google.android.youtube.tv";
        } else if (host.endsWith("netflix.com")) {
            preferredPkg = "com.netflix.mediaclient";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // The preferred app is tried first. If it cannot start, the same intent goes to any
        // handler.
        if (preferredPkg != null) {
            i.setPackage(preferredPkg);
            if (start(i)) return true;
            i.setPackage(null);
        }
        return start(i);
    }

    /** Abre um arquivo de mídia, de preferência no programa padrão do tipo. */
    boolean openFile(File f) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName()).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = "*/*";
        // The file is scanned so media apps can find it in the media index.
        MediaScannerConnection.scanFile(ctx, new String[] { f.getAbsolutePath() },
                new String[] { mime }, null);

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(f), mime);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String pkg = null;
        if (mime.startsWith("image/")) pkg = "com.android.gallery3d";
        else if (mime.startsWith("video/")) pkg = "com.softwinner.TvdVideo";
        else if (mime.startsWith("audio/")) pkg = "com.android.music";
        /* O pacote padrão poupa ao usuário uma segunda escolha dentro da TV. */
        if (pkg != null) {
            view.setPackage(pkg);
            if (start(view)) return true;
            view.setPackage(null);
        }
        return start(view);
    }

    private boolean start(Intent i) {
        if (i == null) return false;
        try {
            // NEW_TASK is needed because ctx is the application context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "nao abriu " + i, e);
            return false;
        }
    }
}
