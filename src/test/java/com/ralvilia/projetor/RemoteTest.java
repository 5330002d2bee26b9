package com.ralvilia.projetor;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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
            ws.read();
            ws.send("k:up");
            waitFor(() -> !shadowOf(keys).getGlobalActionsPerformed().isEmpty());
        }
        assertEquals("{\"ok\":true}", get("/api/key?k=back&t=" + pin()).text());
        waitFor(() -> shadowOf(keys).getGlobalActionsPerformed().size() == 2);
        assertEquals(Arrays.asList(GLOBAL_ACTION_DPAD_UP, GLOBAL_ACTION_BACK), shadowOf(keys).getGlobalActionsPerformed());
        assertEquals(400, get("/api/key?k=nada&t=" + pin()).code);
    }

    @Test
    public void anotherAppsWindowAndFocusArePushedToThePhone() throws Exception {
        Fixtures.installApp("com.example.filmes", "Filmes", true);
        startHome();
        KeyService keys = Fixtures.connectKeyService();
        try (Ws ws = new Ws("/ws?t=" + pin())) {
            assertTrue(new JSONObject(ws.read()).has("volume"));
            keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.filmes", null));
            JSONObject screen = new JSONObject(ws.readUntil(f -> f.contains("com.example.filmes")));
            assertEquals("tela", screen.getString("tipo"));
            assertEquals("Filmes", screen.getString("nome"));
            keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_VIEW_SELECTED, "com.example.filmes", "Episódio 2"));
            assertEquals("Episódio 2", new JSONObject(ws.read()).getString("foco"));
        }
        assertEquals("Filmes", new JSONObject(get("/api/state?t=" + pin()).text()).getString("nome"));
    }

    @Test
    public void cursorMovesFromTheCentreAndClickTapsWhereItIs() throws Exception {
        HomeActivity home = startHome().get();
        List<MotionEvent> touches = new ArrayList<>();
        home.getWindow().getDecorView().setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract((WindowManager) home.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        home.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        try (Ws ws = new Ws("/ws?t=" + pin())) {
            ws.read();
            ws.send("m:40,20");
            waitFor(() -> cursor(wm) != null);
            View cursor = cursor(wm);
            assertEquals(dm.widthPixels / 2f + 40, cursor.getTranslationX(), 0.01);
            assertEquals(dm.heightPixels / 2f + 20, cursor.getTranslationY(), 0.01);
            ws.send("c");
            waitFor(() -> touches.size() >= 2);
        }
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(dm.widthPixels / 2f + 40, touches.get(0).getRawX(), 0.01);
        assertEquals(dm.heightPixels / 2f + 20, touches.get(0).getRawY(), 0.01);
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
    }

    private static View cursor(ShadowWindowManagerImpl wm) {
        for (View v : wm.getViews())
            if (v instanceof android.widget.FrameLayout && ((android.widget.FrameLayout) v).getChildAt(0) instanceof CursorView)
                return ((android.widget.FrameLayout) v).getChildAt(0);
        return null;
    }
}
