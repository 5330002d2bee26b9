/*
 * Robolectric tests of the home screen, driven through the real activity's views and its HTTP
 * endpoints. Each one starts HomeActivity through Base, finds views by content description or
 * visible text, and clicks them as a user would. Results are checked in Prefs, in what the
 * activity starts, and in what the phone API returns. Clicks on the settings dialog pick items by
 * position, so reordering that menu breaks these tests.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The home screen's PIN, phone panel, favourites and recents (jobs 2, 4, 6, 7, 20). */
public class HomeTest extends Base {

    @Test
    public void newPinFromSettingsMenuReplacesTheOldOne() throws Exception {
        HomeActivity home = startHome().get();
        String old = pin();
        // Reading the PIN twice must give the same value, so a read does not make a new PIN.
        assertEquals(old, pin());
        described(home.getWindow().getDecorView(), "Ajustes").get(0).performClick();
        // The fifth item in the settings list is the one that makes a new PIN; the dialog that
        // follows is confirmed with its positive button.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits until the PIN has changed and the phone line shows it. That line holds
        // the address, port 8080 and the new PIN, with two spaces around the middle dot.
        waitFor(() -> !pin().equals(old) && textShown(home.getWindow().getDecorView(),
                "Controle no celular  " + Net.ip() + ":8080  \u00b7  PIN " + pin()));
        // The old PIN still gets a reply from ping, but is no longer authorised.
        assertEquals("{\"ok\":true,\"auth\":false}", get("/api/ping?t=" + old).text());
        assertEquals("{\"ok\":true,\"auth\":true}", get("/api/ping?t=" + pin()).text());
    }

    @Test
    public void phonePanelShowsQrCodeOfAddressAndPinAndBackClosesIt() throws Exception {
        HomeActivity home = startHome().get();
        described(home.getWindow().getDecorView(), "Celular").get(0).performClick();
        // The QR image is picked out as an ImageView 236 dp wide whose parent is raised (elevation
        // above zero).
        ImageView qr = (ImageView) views(home.getWindow().getDecorView(), v -> v instanceof ImageView
                && ((View) v.getParent()).getElevation() > 0 && v.getLayoutParams().width == Ui.dp(236)).get(0);
        // When Net.ip has no dot (no IPv4 address), the panel has no QR drawable and there is
        // nothing to decode.
        if (Net.ip().indexOf('.') < 0) {
            assertNull(qr.getDrawable());
            return;
        }
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The bitmap's pixels go into ZXing's luminance source, and the QR text is decoded from
        // them.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("http://" + Net.ip() + ":8080/#p=" + pin(), text);
        // The panel is the image's grandparent. Back hides that panel rather than leaving the
        // activity.
        assertEquals(View.VISIBLE, ((View) qr.getParent().getParent()).getVisibility());
        home.onBackPressed();
        assertEquals(View.GONE, ((View) qr.getParent().getParent()).getVisibility());
    }

    @Test
    public void favouriteTileShowsKindAndNameAndHoldingOkRemovesIt() throws Exception {
        Fixtures.installApp("com.example.filmes", "Filmes", true);
        // The app is marked a favourite before the home screen starts, so it appears on the first
        // layout.
        Prefs.toggleFav(App.inst, "com.example.filmes");
        ActivityController<HomeActivity> c = startHome();
        View tile = described(c.get().getWindow().getDecorView(), "Filmes").get(0);
        tile.requestFocus();
        // Focusing the tile shows its kind, "App".
        assertTrue(textShown(c.get().getWindow().getDecorView(), "App"));
        tile.performClick();
        assertEquals("com.example.filmes", shadowOf(c.get()).getNextStartedActivity().getComponent().getPackageName());
        // A long click is the held OK key, and it removes the favourite from both Prefs and the
        // screen.
        tile.performLongClick();
        assertTrue(Prefs.favs(c.get()).isEmpty());
        assertTrue(described(c.get().getWindow().getDecorView(), "Filmes").isEmpty());
    }

    @Test
    public void videoWatchedFiveMinutesShowsInRecents() throws Exception {
        Fixtures.installApp("com.example.iptv", "Canais", true);
        ActivityController<HomeActivity> c = startHome();
        KeyService keys = Fixtures.connectKeyService();
        // The window change tells KeyService that the player app is in front; the focused view
        // then gives the title.
        keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.iptv", null));
        keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.iptv", "Jornal da noite"));
        // OK on the focused title starts the watch clock.
        App.inst.controller.key("ok");
        // Four minutes of looper time are not enough to add the title to recents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(Prefs.recents(App.inst).isEmpty());
        // One more minute reaches five, and the title is stored as the second field of the newest
        // entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Jornal da noite", Prefs.recents(App.inst).get(0)[1]);
        // Pausing and resuming rebuilds the home rows, so the Recentes row now shows the title and
        // the app label.
        c.pause().resume();
        assertTrue(textShown(c.get().getWindow().getDecorView(), "Recentes"));
        assertTrue(textShown(c.get().getWindow().getDecorView(), "Jornal da noite"));
        assertTrue(textShown(c.get().getWindow().getDecorView(), "Canais"));
    }

    @Test
    public void dockOpensSettingsShortcutsOfThisDeviceAndSwitchesTheTheme() throws Exception {
        ComponentName wifi = new ComponentName("com.android.tv.settings", "com.android.tv.settings.Wifi");
        // A Wi-Fi settings activity is registered so that the Wi-Fi shortcut resolves. Keystone
        // and Bluetooth have no handler on this device, so they must not appear in the dock.
        shadowOf(App.inst.getPackageManager()).addActivityIfNotPresent(wifi);
        shadowOf(App.inst.getPackageManager()).addIntentFilterForActivity(wifi, new IntentFilter(Settings.ACTION_WIFI_SETTINGS));
        HomeActivity home = startHome().get();
        View root = home.getWindow().getDecorView();
        assertTrue(described(root, "Keystone").isEmpty());
        assertTrue(described(root, "Bluetooth").isEmpty());
        described(root, "Wi\u2011Fi").get(0).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Clicking Claro switches to the light theme in both Prefs and the static Ui flag.
        described(root, "Claro").get(0).performClick();
        assertFalse(Prefs.dark(home));
        assertFalse(Ui.dark);
    }

    @Test
    public void gaugesShowCpuUsageAndHideFromTheSettingsMenu() throws Exception {
        HomeActivity home = startHome().get();
        View root = home.getWindow().getDecorView();
        // The test waits until the gauge description reads like "CPU: 37% em uso", which means a
        // first reading has been taken.
        waitFor(() -> descriptions(root, "CPU: ").toString().matches("\\[CPU: \\d+% em uso]"));
        // The ring is looked up by its full current description, which holds the changing
        // percentage.
        View ring = described(root, descriptions(root, "CPU: ").get(0)).get(0);
        assertTrue(ring.isShown());
        described(root, "Ajustes").get(0).performClick();
        // The second settings item hides the hardware gauges, and with them the internet test is
        // also off.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertFalse(ring.isShown());
        assertFalse(Prefs.showHardware(home));
        assertFalse(App.inst.testingInternet);
    }

    @Test
    public void updateCheckWithoutTheUpdateSiteSaysSo() throws Exception {
        HomeActivity home = startHome().get();
        described(home.getWindow().getDecorView(), "Ajustes").get(0).performClick();
        // The fourth settings item checks for updates. With no update site reachable, the HUD
        // reports it and no update is recorded.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        waitFor(() -> hudShows("Sem conex\u00e3o com o site de atualiza\u00e7\u00e3o"));
        assertNull(Updater.available());
    }
}
