/*
 * Robolectric tests of the app screens and of the server's app endpoints, built on Base's shared
 * steps. The first test goes from the home screen to the all-apps screen, opens one app, makes
 * another a favorite, and checks that the favorite shows and opens on the home screen. The second
 * test installs fixture apps and checks the JSON app list, the icon endpoint, and opening apps by
 * name, prefix or package through /api/open.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The all-apps screen and the phone's app list (jobs 2, 3, 18). */
public class AppsTest extends Base {

    @Test
    public void appsScreenOpensAppsAndAddsFavouritesToHome() throws Exception {
        // Filmes is installed with true and Rádio with false; the launch checks below expect a
        // TV-launcher intent for Filmes and a regular launcher intent for Rádio.
        Fixtures.installApp("com.example.filmes", "Filmes", true);
        Fixtures.installApp("com.example.radio", "Rádio", false);
        ActivityController<HomeActivity> home = startHome();
        described(home.get().getWindow().getDecorView(), "Adicionar app").get(0).performClick();
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AppsActivity.class.getName(), opened.getComponent().getClassName());

        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, opened).setup().get();
        View root = apps.getWindow().getDecorView();
        assertFalse(described(root, "TV ao vivo").isEmpty());
        // The app's own launcher entry is left out of the list.
        assertTrue(described(root, "Projetor").isEmpty());
        described(root, "Rádio").get(0).performClick();
        Intent launch = shadowOf(apps).getNextStartedActivity();
        assertEquals("com.example.radio", launch.getComponent().getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        described(root, "Filmes").get(0).performLongClick();
        assertEquals("[com.example.filmes]", Prefs.favs(apps).toString());

        // Pausing and resuming makes the home screen show the new favorite.
        home.pause().resume();
        View tile = described(home.get().getWindow().getDecorView(), "Filmes").get(0);
        tile.requestFocus();
        assertTrue(textShown(home.get().getWindow().getDecorView(), "Filmes"));
        tile.performClick();
        assertTrue(shadowOf(home.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    @Test
    public void phoneListsAppsWithColoursAndIconsAndOpensThemByNameAliasOrPackage() throws Exception {
        Fixtures.installApp("com.example.filmes", "Filmes Já", true);
        Fixtures.installApp("com.netflix.mediaclient", "Netflix", true);
        startHome();
        String t = "&t=" + pin();
        JSONArray list = new JSONArray(get("/api/apps?t=" + pin()).text());
        // Two fixtures plus live TV; sorted by plain label, the three names start with f, n and t,
        // so live TV comes last.
        assertEquals(3, list.length());
        assertEquals("Filmes Já", list.getJSONObject(0).getString("nome"));
        // Only the length of the color is checked: a "#" followed by six hex digits.
        assertEquals("#FF3B30".length(), list.getJSONObject(0).getString("cor").length());
        assertEquals("tv.aovivo", list.getJSONObject(2).getString("pkg"));
        Response icon = get("/api/icon?pkg=com.example.filmes" + t);
        assertEquals("image/png", icon.type);
        // A PNG file starts with one byte followed by the letters PNG, so bytes 1 to 3 spell it.
        assertEquals("PNG", new String(icon.body, 1, 3, "US-ASCII"));
        assertEquals(404, get("/api/icon?pkg=com.example.nada" + t).code);

        // An accent-free exact name, a prefix, a lower-case name and a package name each open an
        // app. Each success queues one started activity, and the four are checked in order below.
        for (String name : new String[] {"filmes ja", "Net", "netflix", "com.example.filmes"}) {
            assertEquals(name, 200, get("/api/open?app=" + name.replace(" ", "%20") + t).code);
        }
        ShadowApplication app = shadowOf(App.inst);
        assertEquals("com.example.filmes", app.getNextStartedActivity().getComponent().getPackageName());
        assertEquals("com.netflix.mediaclient", app.getNextStartedActivity().getComponent().getPackageName());
        assertEquals("com.netflix.mediaclient", app.getNextStartedActivity().getComponent().getPackageName());
        assertEquals("com.example.filmes", app.getNextStartedActivity().getComponent().getPackageName());
        // A name that matches no app gets 400.
        assertEquals(400, get("/api/open?app=desconhecido" + t).code);
    }
}
