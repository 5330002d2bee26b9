/*
 * Tests bring up HomeActivity through startHome and check what it shows against what the app's
 * HTTP API answers through get, with the PIN passed as the t query parameter. The speed test is
 * driven through the settings dialogs. The main looper is stepped until the loading label appears,
 * then the test waits for the result dialog and matches its message to the stored preferences. The
 * last test shows that PIN lockout counts distinct wrong values, not repeated attempts.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1 and the speed test: the program as the start command brings it up. */
public class StartTest extends Base {

    @Test
    public void homeScreenShowsAddressAndPinThatTheServerAccepts() throws Exception {
        HomeActivity home = startHome().get();
        // The expected line joins Net.ip(), the fixed port 8080 and pin(), separated by double
        // spaces and a middle dot, and must appear exactly as shown text.
        String info = "Controle no celular  " + Net.ip() + ":8080  \u00b7  PIN " + pin();
        assertFalse(described(home.getWindow().getDecorView(), "Celular").isEmpty());
        assertTrue(textShown(home.getWindow().getDecorView(), info));
        assertEquals("{\"ok\":true,\"auth\":true}", get("/api/ping?t=" + pin()).text());
        // A token that only ends with the right PIN is rejected: ping still answers ok, but with
        // auth false.
        assertEquals("{\"ok\":true,\"auth\":false}", get("/api/ping?t=0000" + pin()).text());
        // Unlike ping, state needs a valid token and answers 401 without one.
        assertEquals(401, get("/api/state?t=x").code);
    }

    @Test
    public void requestedSpeedTestShowsLoadingThenStoresAndAnnouncesItsResult() throws Exception {
        HomeActivity home = startHome().get();
        // Cancels any internet test already in progress, so the checks below see only the one
        // requested through the menu.
        App.inst.cancelInternetTest();
        described(home.getWindow().getDecorView(), "Ajustes").get(0).performClick();
        // The third item of the settings list opens the confirmation dialog taken next.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click runs from the main looper, one task after another until the ring loads.
        View root = home.getWindow().getDecorView();
        // The loop is capped at 100 tasks, so a label that never appears fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 100 && described(root, "Internet: teste em andamento").isEmpty(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(described(root, "Internet: teste em andamento").isEmpty());
        // The result counts as ready only once the test has ended and a new dialog has replaced
        // the confirmation.
        waitFor(() -> !App.inst.testingInternet && ShadowDialog.getLatestDialog() != confirm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(Prefs.downloadCheckedMillis(home) > 0);
        int kbps = Prefs.downloadKbps(home);
        // A negative stored speed marks a failed measurement and selects the error text; otherwise
        // the message is the speed formatted by UsageRing.
        assertEquals(kbps < 0 ? "Não foi possível medir a internet. Verifique a conexão."
                : "Download: " + UsageRing.speedText(kbps) + " Mbps", message);
    }

    @Test
    public void tenDistinctWrongPinsLockTheAddressOutButRepeatingOneDoesNot() throws Exception {
        startHome();
        // The same wrong PIN sent twelve times still leaves the right PIN accepted.
        for (int i = 0; i < 12; i++) get("/api/ping?t=errado");
        assertEquals("{\"ok\":true,\"auth\":true}", get("/api/ping?t=" + pin()).text());
        // Ten different wrong PINs are enough to refuse even the right PIN afterwards, on ping and
        // state alike.
        for (int i = 0; i < 10; i++) get("/api/ping?t=errado" + i);
        assertEquals("{\"ok\":true,\"auth\":false}", get("/api/ping?t=" + pin()).text());
        assertEquals(401, get("/api/state?t=" + pin()).code);
    }
}
