/*
 * Wraps one private SharedPreferences file in typed getters and setters, each using its own key.
 * Lists are stored as text: favorites as a comma-joined string, and recents as a JSON array of
 * [package, title] pairs. Methods that read, change and write back are synchronized on the class
 * so concurrent callers do not lose each other's change. apply updates memory at once and writes
 * to disk later.
 */
package com.ralvilia.projetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Ajustes do app, guardados no arquivo de preferências "projetor". */
final class Prefs {
    /** Recent sessions kept; the home screen shows 3. */
    private static final int MAX_RECENTS = 8;

    private Prefs() {
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("projetor", Context.MODE_PRIVATE);
    }

    /** PIN do controle, criado no primeiro uso. */
    static synchronized String pin(Context c) {
        String pin = sp(c).getString("pin", null);
        // The first call generates and saves a PIN; later calls return the saved one.
        return pin != null ? pin : newPin(c);
    }

    static synchronized String newPin(Context c) {
        SecureRandom random = new SecureRandom();
        StringBuilder pin = new StringBuilder();
        // Four independent digits, with leading zeros kept because the PIN is a string, give
        // 10,000 possible PINs.
        for (int i = 0; i < 4; i++) pin.append(random.nextInt(10));
        sp(c).edit().putString("pin", pin.toString()).apply();
        return pin.toString();
    }

    /** Pacotes favoritos, na ordem em que foram adicionados. */
    static List<String> favs(Context c) {
        String s = sp(c).getString("favs", "");
        // An empty string would split into one empty entry, hence the check. Arrays.asList is
        // fixed-size, so it is copied into an ArrayList that toggleFav can change.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }

    static synchronized void toggleFav(Context c, String pkg) {
        List<String> favs = favs(c);
        // remove returns false when the package is absent, so one call removes a present package
        // or appends a missing one.
        if (!favs.remove(pkg)) favs.add(pkg);
        sp(c).edit().putString("favs", TextUtils.join(",", favs)).apply();
    }

    /** Sessões assistidas {pacote, título}, a mais nova primeiro. */
    static List<String[]> recents(Context c) {
        List<String[]> out = new ArrayList<>();
        try {
            // Each element must be a two-element array; a malformed element stops reading, and the
            // pairs parsed before it are still returned.
            JSONArray list = new JSONArray(sp(c).getString("recents", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONArray e = list.getJSONArray(i);
                out.add(new String[] {e.getString(0), e.getString(1)});
            }
        } catch (JSONException ignored) {
            // lista ilegível: começa de novo
        }
        return out;
    }

    static synchronized void addRecent(Context c, String pkg, String title) {
        // The new session goes first. An identical saved pair is skipped, so a replayed session
        // moves to the front instead of appearing twice.
        JSONArray list = new JSONArray().put(new JSONArray().put(pkg).put(title));
        for (String[] e : recents(c)) {
            // Caps the list at MAX_RECENTS: with 8 saved pairs and a new one, the first seven
            // saved pairs follow it and the oldest is dropped.
            if (list.length() == MAX_RECENTS) break;
            if (!(e[0].equals(pkg) && e[1].equals(title))) list.put(new JSONArray().put(e[0]).put(e[1]));
        }
        sp(c).edit().putString("recents", list.toString()).apply();
    }

    static boolean showHardware(Context c) { return sp(c).getBoolean("show_hardware", true); }
    static void setShowHardware(Context c, boolean show) { sp(c).edit().putBoolean("show_hardware", show).apply(); }

    static boolean dark(Context c) { return sp(c).getBoolean("dark", true); }
    static void setDark(Context c, boolean dark) { sp(c).edit().putBoolean("dark", dark).apply(); }

    /** Versão cuja oferta automática foi recusada; 0 se nenhuma. */
    static int updateDismissed(Context c) { return sp(c).getInt("update_dismissed", 0); }
    static void setUpdateDismissed(Context c, int code) { sp(c).edit().putInt("update_dismissed", code).apply(); }

    /** Velocidade do último teste em kbps; -1 sem teste ou se ele falhou. */
    static int downloadKbps(Context c) { return sp(c).getInt("download_kbps", -1); }
    /** Quando o último teste rodou (ms), 0 se nunca. */
    static long downloadCheckedMillis(Context c) { return sp(c).getLong("download_at", 0); }

    static String downloadCheckedAt(Context c) {
        long at = downloadCheckedMillis(c);
        // Empty when no test has run; otherwise day/month "às" hour:minute, in Brazilian
        // Portuguese.
        return at <= 0 ? "" : new SimpleDateFormat("dd/MM 'às' HH:mm", new Locale("pt", "BR")).format(new Date(at));
    }

    static void setDownload(Context c, int kbps, long at) {
        // Speed and time go in one edit, so they are saved together.
        sp(c).edit().putInt("download_kbps", kbps).putLong("download_at", at).apply();
    }

    static boolean homeClaimed(Context c) { return sp(c).getBoolean("home_claimed", false); }
    static void setHomeClaimed(Context c) { sp(c).edit().putBoolean("home_claimed", true).apply(); }

    /** Tela inicial de antes do Projetor, ou null. */
    static String originalHome(Context c) { return sp(c).getString("original_home", null); }
    static void setOriginalHome(Context c, String pkg) { sp(c).edit().putString("original_home", pkg).apply(); }

    /**
     * These return false, 0 or empty text until values are stored under their keys.
     */
    static boolean systemStateSaved(Context c) { return sp(c).getBoolean("system_state_saved", false); }
    static int originalMouseState(Context c) { return sp(c).getInt("original_mouse_state", 0); }
    static String originalAccessibilityServices(Context c) { return sp(c).getString("original_accessibility_services", ""); }
    static int originalAccessibilityEnabled(Context c) { return sp(c).getInt("original_accessibility_enabled", 0); }
}
