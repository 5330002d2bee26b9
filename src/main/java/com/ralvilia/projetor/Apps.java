/*
 * Builds the list of launchable apps by asking the PackageManager for MAIN activities in the TV
 * launcher category first and the regular launcher category second. The built-in live TV is added
 * under the pseudo-package TV, which entry, launchIntent and banner handle before the
 * PackageManager is consulted. all and favorites feed the app screens, and findByName matches
 * names against labels after plain strips accents, case and extra spaces.
 */
package com.ralvilia.projetor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Catálogo dos apps que abrem pela tela inicial, mais a TV ao vivo deste app. */
final class Apps {
    /** Pseudo-pacote da TV ao vivo (TvActivity). */
    static final String TV = "tv.aovivo";
    /**
     * Order matters: a package that has both categories is described by its TV-launcher activity,
     * because entry returns on the first category that finds one and all keeps the first entry per
     * package.
     */
    private static final String[] LAUNCHERS = {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};

    private Apps() {
    }

    static final class Entry {
        final String pkg, label;
        final Drawable icon;

        Entry(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }
    }

    /** O app com launcher (TV ou comum), ou null se não estiver instalado. */
    static Entry entry(Context c, String pkg) {
        // Live TV is not a real package, so it is built from a bundled icon without asking the
        // PackageManager.
        if (TV.equals(pkg)) return new Entry(TV, "TV ao vivo", c.getDrawable(R.drawable.ic_tv_app));
        PackageManager pm = c.getPackageManager();
        for (String category : LAUNCHERS) {
            List<ResolveInfo> found = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(pkg), 0);
            // Several activities may match; the first one found supplies the label and the icon.
            if (!found.isEmpty()) return entry(pm, found.get(0));
        }
        return null;
    }

    private static Entry entry(PackageManager pm, ResolveInfo r) {
        return new Entry(r.activityInfo.packageName, r.loadLabel(pm).toString(), r.loadIcon(pm));
    }

    /** Apps que abrem, cada pacote uma vez e sem este app, em ordem de nome. */
    static List<Entry> all(Context c, boolean withTv) {
        PackageManager pm = c.getPackageManager();
        // Keyed by package, so an app with several launcher activities appears once, described by
        // the first activity seen.
        Map<String, Entry> found = new LinkedHashMap<>();
        for (String category : LAUNCHERS) {
            for (ResolveInfo r : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String pkg = r.activityInfo.packageName;
                if (!pkg.equals(c.getPackageName()) && !found.containsKey(pkg)) found.put(pkg, entry(pm, r));
            }
        }
        List<Entry> list = new ArrayList<>(found.values());
        // entry always returns an Entry for TV, so no null is added here.
        if (withTv) list.add(entry(c, TV));
        // Sorting by plain(label) ignores accents and case: "Rádio" sorts as "radio".
        list.sort(Comparator.comparing(e -> plain(e.label)));
        return list;
    }

    /** Favoritos na ordem guardada, sem os que foram desinstalados. */
    static List<Entry> favorites(Context c) {
        List<Entry> list = new ArrayList<>();
        for (String pkg : Prefs.favs(c)) {
            Entry e = entry(c, pkg);
            if (e != null) list.add(e);
        }
        return list;
    }

    static Intent launchIntent(Context c, String pkg) {
        if (TV.equals(pkg)) return new Intent(c, TvActivity.class);
        PackageManager pm = c.getPackageManager();
        Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
        // Prefers the TV launch intent and falls back to the regular one, which is itself null for
        // a package without a launcher.
        return i != null ? i : pm.getLaunchIntentForPackage(pkg);
    }

    /** Banner de TV do app, ou null. */
    static Drawable banner(Context c, String pkg) {
        if (TV.equals(pkg)) return null;
        try {
            return c.getPackageManager().getApplicationBanner(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Linha curta acima do nome selecionado na tela inicial. */
    static String kind(String pkg) {
        // Any profile other than these three reads as plain "App".
        switch (Controller.profile(pkg)) {
            case "video": return "Vídeo";
            case "web": return "Navegador";
            case "toque": return "App de celular";
            default: return "App";
        }
    }

    /** Minúsculas, sem acentos, espaços aparados e únicos. */
    static String plain(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}+
        // removes: "  Filmes   Já " becomes "filmes ja".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    /** Pacote do app cujo nome é o termo, começa por ele ou o contém; null se nenhum. */
    static String findByName(Context c, String termo) {
        String t = plain(termo);
        if (t.isEmpty()) return null;
        // Built without live TV, so the pseudo-package can never match a name.
        List<Entry> apps = all(c, false);
        // Three passes over the same list let an exact match beat a prefix and a prefix beat a
        // substring: for "tv", an app named "TV" wins over "TV Box", which wins over "Smart TV".
        // Within a pass, alphabetical order decides.
        for (int pass = 0; pass < 3; pass++) {
            for (Entry e : apps) {
                String name = plain(e.label);
                if (pass == 0 ? name.equals(t) : pass == 1 ? name.startsWith(t) : name.contains(t)) return e.pkg;
            }
        }
        return null;
    }
}
