/*
 * Tests of the phone's control of the TV through the local server, over HTTP and the WebSocket.
 * Each test starts the home screen, sends commands using the PIN in the t parameter, and checks
 * the result on the Robolectric side. That means global actions on KeyService, audio stream
 * levels, cursor and touch events, started intents, Prefs and the package installer. Server work
 * runs on its own threads, so results are polled with waitFor rather than checked at once.
 */
package com.ralvilia.projetor;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Remote keys, screen state pushed to the phone, and the cursor (jobs 14, 16, 17). */
public class RemoteTest extends Base {

    @Test
    public void remoteKeysPerformTheMatchingGlobalActions() throws Exception {
        startHome();
        KeyService keys = Fixtures.connectKeyService();
        try (Ws ws = new Ws("/ws?t=" + pin())) {
            // The first frame is the initial state, read before any command is sent.
            ws.read();
            ws.send("k:up");
            waitFor(() -> !shadowOf(keys).getGlobalActionsPerformed().isEmpty());
        }
        // The same key can be sent by HTTP; the actions are recorded in send order, up then back.
        assertEquals("{\"ok\":true}", get("/api/key?k=back&t=" + pin()).text());
        waitFor(() -> shadowOf(keys).getGlobalActionsPerformed().size() == 2);
        assertEquals(Arrays.asList(GLOBAL_ACTION_DPAD_UP, GLOBAL_ACTION_BACK), shadowOf(keys).getGlobalActionsPerformed());
        // An unknown key name gets 400.
        assertEquals(400, get("/api/key?k=nada&t=" + pin()).code);
    }

    @Test
    public void anotherAppsWindowAndFocusArePushedToThePhone() throws Exception {
        Fixtures.installApp("com.example.filmes", "Filmes", true);
        startHome();
        KeyService keys = Fixtures.connectKeyService();
        try (Ws ws = new Ws("/ws?t=" + pin())) {
            // The first state frame carries the volume.
            assertTrue(new JSONObject(ws.read()).has("volume"));
            keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.filmes", null));
            // Frames are skipped until one names the other app's package, because state frames may
            // arrive before it.
            JSONObject screen = new JSONObject(ws.readUntil(f -> f.contains("com.example.filmes")));
            assertEquals("tela", screen.getString("tipo"));
            assertEquals("Filmes", screen.getString("nome"));
            keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_VIEW_SELECTED, "com.example.filmes", "Episódio 2"));
            // A selected view's text becomes the "foco" field of the next frame.
            assertEquals("Episódio 2", new JSONObject(ws.read()).getString("foco"));
        }
        // The state endpoint keeps the last screen name after the socket closes.
        assertEquals("Filmes", new JSONObject(get("/api/state?t=" + pin()).text()).getString("nome"));
    }

    @Test
    public void cursorMovesFromTheCentreAndClickTapsWhereItIs() throws Exception {
        HomeActivity home = startHome().get();
        List<MotionEvent> touches = new ArrayList<>();
        // Each touch is copied with obtain, because the event passed to the listener may be reused
        // once it returns.
        home.getWindow().getDecorView().setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        ShadowWindowManagerImpl wm = Shadow.extract(App.inst.getSystemService(WindowManager.class));
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        home.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        try (Ws ws = new Ws("/ws?t=" + pin())) {
            ws.read();
            // "m:dx,dy" moves the cursor from the screen centre. On a 1920x1080 display, "m:40,20"
            // puts it at 1000,560.
            ws.send("m:40,20");
            waitFor(() -> cursor(wm) != null);
            View cursor = cursor(wm);
            assertEquals(dm.widthPixels / 2f + 40, cursor.getTranslationX(), 0.01);
            assertEquals(dm.heightPixels / 2f + 20, cursor.getTranslationY(), 0.01);
            // "c" taps where the cursor is: a down event, then an up event, at the same raw
            // coordinates.
            ws.send("c");
            waitFor(() -> touches.size() >= 2);
        }
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(dm.widthPixels / 2f + 40, touches.get(0).getRawX(), 0.01);
        assertEquals(dm.heightPixels / 2f + 20, touches.get(0).getRawY(), 0.01);
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
    }

    @Test
    public void volumeIsSetSteppedAndMutedWithTheHud() throws Exception {
        startHome();
        AudioManager audio = App.inst.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        String t = "&t=" + pin();
        assertEquals(200, get("/api/volume?set=60" + t).code);
        // set is a percentage of the stream maximum. With max 15, set=60 gives round(9.0) = 9, and
        // the HUD then shows round(9*100/15) = 60%.
        int level = Math.round(0.6f * max);
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitFor(() -> hudShows(Math.round(level * 100f / max) + "%"));
        get("/api/volume?dir=down" + t);
        assertEquals(level - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A set value that is not a number gets 400.
        assertEquals(400, get("/api/volume?set=alto" + t).code);
        try (Ws ws = new Ws("/ws?t=" + pin())) {
            ws.read();
            ws.send("k:mute");
            waitFor(() -> hudShows("Mudo"));
        }
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fileSentFromThePhoneIsSavedAndOpened() throws Exception {
        startHome();
        // The name decodes to "férias 2026.mp4".
        Response r = http("POST", "/api/upload?name=f%C3%A9rias%202026.mp4&t=" + pin(), new byte[] {1, 2, 3});
        JSONObject reply = new JSONObject(r.text());
        assertTrue(reply.getBoolean("aberto"));
        String name = reply.getString("arquivo");
        // The saved name keeps a prefix before an underscore. The é and the space each become "_",
        // giving a name ending in "_f_rias_2026.mp4".
        assertTrue(name, name.endsWith("_f_rias_2026.mp4"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Projetor/" + name);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));
        // A saved video is opened with ACTION_VIEW, its mp4 type, and the player package the test
        // expects.
        Intent view = shadowOf(App.inst).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("com.softwinner.TvdVideo", view.getPackage());
        // An upload with no name gets 400.
        assertEquals(400, http("POST", "/api/upload?t=" + pin(), null).code);
    }

    @Test
    public void phoneMakesANewPinAndSwitchesAdbDebugging() throws Exception {
        startHome();
        String old = pin();
        String fresh;
        try (Ws control = new Ws("/ws?t=" + old)) {
            control.read();
            // A GET for a new PIN gets 405; only a POST makes one.
            assertEquals(405, get("/api/pin/novo?t=" + old).code);
            fresh = new JSONObject(http("POST", "/api/pin/novo?t=" + old, new byte[0]).text()).getString("pin");
            // The control connected with the old PIN is closed, not left running commands.
            control.readUntil("op8"::equals);
            assertTrue(control.ended());
        }
        assertEquals(fresh, pin());
        // After the change the old PIN gets 401.
        assertEquals(401, get("/api/state?t=" + old).code);
        // POST with on=1 turns ADB debugging on, and a plain GET reports the same state.
        assertEquals("{\"ok\":true,\"adb\":true}", http("POST", "/api/adb?on=1&t=" + fresh, new byte[0]).text());
        assertEquals("{\"ok\":true,\"adb\":true}", get("/api/adb?t=" + fresh).text());
    }

    @Test
    public void factoryResetAnswersBeforeTheAppIsCleared() throws Exception {
        startHome();
        // Asked from the main thread, which runs no more: the reset, 500 ms later on it, never runs
        // here and can't end the JVM; Robolectric drops it when the test ends.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/factory-reset?t=" + pin()).openConnection();
        c.setRequestMethod("POST");
        assertEquals("{\"ok\":true}", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void uninstallGivesTheHomeBackAndRemovesTheApp() throws Exception {
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(App.inst.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.inst.getPackageManager()).addIntentFilterForActivity(launcher, home);
        startHome();
        Fixtures.connectKeyService();
        // The launcher that was home before this app is recorded, so uninstalling can hand home
        // back to it.
        assertEquals("com.example.launcher", Prefs.originalHome(App.inst));
        assertEquals("{\"ok\":true}", http("POST", "/api/desinstalar?t=" + pin(), new byte[0]).text());
        ShadowPackageInstaller installer = shadowOf(App.inst.getPackageManager().getPackageInstaller());
        // The uninstall is requested from another thread, so the test waits for the installer to
        // record it.
        waitFor(() -> installer.getLastUninstalledStatusReceiver(App.inst.getPackageName()) != null);
        Intent opened = shadowOf(App.inst).getNextStartedActivity();
        assertTrue(opened.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.example.launcher", opened.getPackage());
        // KeyService is removed from the enabled accessibility services, leaving the setting
        // empty.
        assertEquals("", Settings.Secure.getString(App.inst.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    /**
     * Returns the first CursorView in any window that was added, or null while no cursor window
     * exists yet.
     */
    private static View cursor(ShadowWindowManagerImpl wm) {
        for (View root : wm.getViews())
            for (View v : views(root, c -> c instanceof CursorView)) return v;
        return null;
    }
}
