package com.ralvilia.projetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifica o chipset da caixa e fornece os "caminhos" (apps alvo) de cada
 * ajuste, agrupados por fabricante, para o app funcionar numa ampla gama de
 * aparelhos sem fixar um modelo especifico.
 *
 * Suportado: Allwinner, Rockchip e Amlogic, alem de um conjunto generico de
 * nomes de app conhecidos.
 */
final class Hardware {

    private static final String TAG = "Projetor.Hardware";

    enum Chipset { ALLWINNER, ROCKCHIP, AMLOGIC, GENERIC }

    private static Chipset cachedChipset;
    private static String cachedModel;

    private Hardware() {}

    /** Nome de modelo amigavel (ro.product.model), com cache. */
    static String getModel() {
        // detectChipset always assigns cachedModel, so it is never null after this call.
        if (cachedModel == null) detectChipset();
        return cachedModel;
    }

    /**
     * The result is cached in static fields, so the properties are read once per process. The
     * first matching branch wins. Short needles like "aw" or "rk" can appear in more than one
     * property, so the order Allwinner, Rockchip, Amlogic decides the outcome.
     */
    static Chipset detectChipset() {
        if (cachedChipset != null) return cachedChipset;

        String hardware  = getProp("ro.hardware");
        String platform  = getProp("ro.board.platform");
        String model     = getProp("ro.product.model").toLowerCase();

        // getProp returns "" when the property is missing or unreadable, so the model is never
        // null, only possibly empty.
        cachedModel = getProp("ro.product.model");

        // These are plain substring matches, not exact values: any hardware or platform string
        // containing "aw" counts as Allwinner.
        if (contains(hardware, "sunxi", "aw", "allwinner")
                || contains(platform, "sunxi", "aw", "allwinner")
                || contains(model, "hy300", "hy-300", "hy320", "hy-320",
                            "hy300mini", "hy320mini")) {
            cachedChipset = Chipset.ALLWINNER;
        } else if (contains(hardware, "rk", "rockchip")
                || contains(platform, "rk", "rockchip")
                || contains(model, "tx6", "tanix")) {
            cachedChipset = Chipset.ROCKCHIP;
        } else if (contains(hardware, "amlogic", "aml", "gxm", "gxl")
                || contains(platform, "amlogic", "aml", "gxm", "gxl")
                || contains(model, "x96", "h96", "nexbox")) {
            cachedChipset = Chipset.AMLOGIC;
        } else {
            cachedChipset = Chipset.GENERIC;
        }

        Log.i(TAG, "Chipset detectado: " + cachedChipset
                + " (model=" + cachedModel
                + ", hardware=" + hardware
                + ", platform=" + platform + ")");
        return cachedChipset;
    }

    /**
     * Lista de intents candidatos para o ajuste de imagem do chipset
     * detectado. O caller deve tentar em ordem ate um deles existir.
     */
    static List<Intent> getImageAdjustmentIntents(Chipset chipset) {
        List<Intent> list = new ArrayList<>();
        // findAvailable takes the first entry that resolves. Vendor components therefore go before
        // the platform settings screens, which most firmwares have.
        switch (chipset) {
            case ALLWINNER:
                list.add(comp("com.gls.Gsettings", "com.gls.Gsettings.MainActivity"));
                list.add(comp("com.softwinner.display", "com.softwinner.display.MainActivity"));
                break;
            case ROCKCHIP:
                list.add(comp("com.rockchip.display", "com.rockchip.display.MainActivity"));
                list.add(comp("com.android.settings", "com.android.settings.DisplaySettings"));
                break;
            case AMLOGIC:
                list.add(comp("com.amlogic.display", "com.amlogic.display.MainActivity"));
                list.add(comp("com.android.tv.settings", "com.android.tv.settings.MainSettings"));
                break;
            case GENERIC:
            default:
                list.add(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                break;
        }
        // Fallbacks genericos sempre no fim (firmwares varios)
        list.add(new Intent(Settings.ACTION_SETTINGS));
        return list;
    }

    /** Intents candidatos do app de keystone (correcao trapezoidal). */
    static List<Intent> getKeystoneIntents(Chipset chipset) {
        // For GENERIC the list is empty, and findAvailable then returns null.
        List<Intent> list = new ArrayList<>();
        switch (chipset) {
            case ALLWINNER:
                list.add(comp("com.telanda.keystone", "com.telanda.keystone.MainActivity"));
                break;
            case ROCKCHIP:
                list.add(comp("com.rockchip.keystone", "com.rockchip.keystone.MainActivity"));
                break;
            case AMLOGIC:
                list.add(comp("com.amlogic.keystone", "com.amlogic.keystone.MainActivity"));
                break;
            case GENERIC:
            default:
                // Nenhum generico conhecido
                break;
        }
        return list;
    }

    /** Intents candidatos do app de selecao de HDMI/fonte (se separado). */
    static List<Intent> getHdmiIntents(Chipset chipset) {
        // The list is empty for GENERIC, so callers must handle a null from findAvailable.
        List<Intent> list = new ArrayList<>();
        switch (chipset) {
            case ALLWINNER:
                list.add(comp("com.softwinner.awsource", "com.softwinner.awsource.MainActivity"));
                break;
            case ROCKCHIP:
                list.add(comp("com.rockchip.hdmi", "com.rockchip.hdmi.MainActivity"));
                break;
            case AMLOGIC:
                list.add(comp("com.amlogic.input", "com.amlogic.input.MainActivity"));
                break;
            case GENERIC:
            default:
                break;
        }
        return list;
    }

    /**
     * Primeiro intent da lista que resolve para uma activity instalada no
     * aparelho, ou null se nenhum resolver.
     */
    static Intent findAvailable(Context ctx, List<Intent> candidates) {
        // List order is the priority. An empty list, or one where nothing is installed, gives
        // null.
        PackageManager pm = ctx.getPackageManager();
        for (Intent candidate : candidates) {
            if (pm.resolveActivity(candidate, 0) != null) {
                return candidate;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Utilitarios privados
    // ------------------------------------------------------------------

    private static String getProp(String key) {
        try {
            // SystemProperties is reached by reflection. Any failure returns "", which makes
            // detection fall through to GENERIC.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method m = cls.getMethod("get", String.class);
            Object result = m.invoke(null, key);
            return result != null ? result.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean contains(String s, String... needles) {
        // Null or empty input never matches any needle.
        if (s == null || s.isEmpty()) return false;
        String lower = s.toLowerCase();
        for (String n : needles) {
            if (lower.contains(n.toLowerCase())) return true;
        }
        return false;
    }

    private static Intent comp(String pkg, String cls) {
        // An explicit component only resolves if that exact package and activity are installed.
        return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, cls));
    }
}
