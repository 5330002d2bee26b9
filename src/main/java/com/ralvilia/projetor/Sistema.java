package com.ralvilia.projetor;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Integração com o sistema: tela inicial, modo mouse, restauração das
 * configurações alteradas e desinstalação do próprio app.
 */
final class Sistema {

    private Sistema() {
    }

    private static final String TAG = "Projetor";
    /**
     * Role name given to RoleManager. The home app is held as this role, so changing it goes
     * through addRoleHolderAsUser and not through the intent resolver.
     */
    private static final String ROLE_HOME = "android.app.role.HOME";

    /** App do "modo mouse" e o serviço de acessibilidade dele. */
    static final String MOUSE_PKG = "com.sxk.testdsndpi";
    static final ComponentName MOUSE_SVC =
            new ComponentName(MOUSE_PKG, MOUSE_PKG + ".MyService");

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** Tela inicial padrão atual, ou null se não houver uma definida. */
    static String currentHome(Context c) {
        ResolveInfo r = c.getPackageManager()
                .resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        if (r == null || r.activityInfo == null) return null;
        String pkg = r.activityInfo.packageName;
        return "android".equals(pkg) ? null : pkg; // seletor de home, não uma home
    }

    /** qualquer launcher que não sejamos nós, como último recurso pra saída. */
    private static String otherHome(Context c) {
        // Returns the first match in query order. Skipped are this app, the system chooser and
        // setup or settings activities that also answer the home intent. Null when no other
        // launcher is installed.
        List<ResolveInfo> all = c.getPackageManager()
                .queryIntentActivities(homeIntent(), 0);
        for (ResolveInfo r : all) {
            String p = r.activityInfo.packageName;
            if (p.equals(c.getPackageName()) || p.equals("android")
                    || p.equals("com.android.settings")
                    || p.equals("com.android.tv.settings")
                    || p.equals("com.android.provision")) continue;
            return p;
        }
        return null;
    }

    /** Pega a tela inicial uma vez só, guardando antes a original pra que
     *  depois possamos devolvê-la. */
    static void claimHomeOnce(Context c) {
        // Once the claimed flag is set this never runs again, even if the user picks another home
        // later. The flag is set only when we already are home or setHome reports success.
        if (Prefs.homeClaimed(c)) return;
        String cur = currentHome(c);
        // The original is recorded only the first time. A retry after a failed claim keeps the
        // launcher seen first and never overwrites it with this app.
        if (Prefs.originalHome(c) == null) {
            // Se nós já somos a home, a original é outro launcher instalado.
            String orig = (cur != null && !cur.equals(c.getPackageName()))
                    ? cur : otherHome(c);
            if (orig != null) Prefs.setOriginalHome(c, orig);
        }
        // Já somos a tela inicial: basta marcar.
        if (c.getPackageName().equals(cur)) {
            Prefs.setHomeClaimed(c);
            return;
        }
        // Asynchronous. On failure the claimed flag stays unset, so the next call tries again.
        setHome(c, c.getPackageName(),
                ok -> {
                    if (ok) Prefs.setHomeClaimed(c);
                    Log.i(TAG, "tela inicial definida: " + ok);
                });
    }

    /** Define a tela inicial do dispositivo de forma assíncrona; chama
     *  onResult com true em caso de sucesso, false em falha. Usa o
     *  RoleManager por reflexão. */
    @SuppressWarnings({"unchecked", "JavaReflectionMemberAccess"})
    static void setHome(Context c, String pkg, Consumer<Boolean> onResult) {
        try {
            // Any failure lands in the catch: the class or method is missing, getSystemService
            // returns null, or invoke throws. In that case onResult(false) runs at once on the
            // caller's thread, not later on the main executor.
            Object rm = c.getSystemService(Class.forName("android.app.role.RoleManager"));
            Method add = rm.getClass().getMethod("addRoleHolderAsUser",
                    String.class, String.class, int.class, UserHandle.class,
                    Executor.class, Consumer.class);
            // Flags 0 for the current user. The result comes back on the main thread through the
            // main executor.
            add.invoke(rm, ROLE_HOME, pkg, 0, Process.myUserHandle(),
                    c.getMainExecutor(), onResult);
        } catch (Exception e) {
            Log.w(TAG, "nao foi possivel definir a tela inicial", e);
            onResult.accept(false);
        }
    }

    /** True se o app de modo mouse está instalado neste aparelho. */
    static boolean hasMouseMode(Context c) {
        try {
            c.getPackageManager().getPackageInfo(MOUSE_PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Entrega a tela inicial ao app anterior, desfaz o que foi alterado nas
     * configurações (acessibilidade e modo mouse), abre a tela inicial
     * original e desinstala.
     */
    static void restoreAndUninstall(Context c) {
        String orig = Prefs.originalHome(c);
        // A stored original that was uninstalled is replaced by any other launcher. The target can
        // still end up null.
        if (orig == null || !installed(c, orig)) orig = otherHome(c);
        final String target = orig;
        // Settings are put back before the home hand-off and before the uninstall is scheduled.
        restoreSystem(c);

        Runnable abrirEsair = () -> {
            if (target != null) {
                Intent h = homeIntent().setPackage(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    c.startActivity(h);
                } catch (Exception e) {
                    Log.w(TAG, "tela inicial original nao abriu", e);
                }
            }
            // The 1500 ms delay lets the launched home come up before uninstall starts. Uninstall
            // is scheduled even when target is null or the launch failed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> uninstallSelf(c), 1500);
        };

        // The home is opened and uninstall scheduled whatever setHome reports. The ok value is
        // ignored.
        if (orig != null) setHome(c, orig, ok -> abrirEsair.run());
        else abrirEsair.run();
    }

    private static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    /** Restaura o estado guardado antes do Projetor (componente do modo
     *  mouse e acessibilidade); sem estado guardado, usa a limpeza antiga.
     *  Também desfaz o ajuste de propriedade da Netflix. */
    private static void restoreSystem(Context c) {
        ContentResolver cr = c.getContentResolver();
        // Saved values are written back exactly as saved. The two try blocks are separate, so a
        // failure restoring the component does not skip the accessibility settings.
        if (Prefs.systemStateSaved(c)) {
            try {
                c.getPackageManager().setComponentEnabledSetting(MOUSE_SVC,
                        Prefs.originalMouseState(c),
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.w(TAG, "nao foi possivel restaurar o componente do modo mouse", e);
            }
            try {
                Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                                Prefs.originalAccessibilityServices(c));
                Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED,
                                Prefs.originalAccessibilityEnabled(c));
            } catch (Exception e) {
                Log.w(TAG, "nao foi possivel restaurar a acessibilidade", e);
            }
        } else {
            // Instalações sem o estado anterior guardado.
            restoreLegacyAccessibility(c, cr);
        }
        try {
            // The property is set to the empty string through the hidden SystemProperties.set via
            // reflection. A failure is only logged.
            Class.forName("android.os.SystemProperties")
                    .getMethod("set", String.class, String.class)
                    .invoke(null, "debug.stagefright.ccodec", "");
        } catch (Exception e) {
            Log.w(TAG, "nao foi possivel desfazer o ajuste da Netflix", e);
        }
    }

    /** Tira o nosso serviço da lista de acessibilidade e, se o app de modo
     *  mouse estiver instalado, volta o componente dele ao estado padrão e
     *  o registra de novo no fim da lista. */
    private static void restoreLegacyAccessibility(Context c, ContentResolver cr) {
        // Entries are compared in flattened "package/class" form. This is our KeyService entry.
        String ours = new ComponentName(c, KeyService.class).flattenToString();
        boolean hasMouse = hasMouseMode(c);
        try {
            if (hasMouse) c.getPackageManager().setComponentEnabledSetting(MOUSE_SVC,
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                            PackageManager.DONT_KILL_APP);
            String cur = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            StringBuilder kept = new StringBuilder();
            // The setting is colon-separated. Empty pieces from doubled, leading or trailing
            // colons are dropped, so "a/.X::p/.Ours" becomes "a/.X".
            if (cur != null) for (String s : cur.split(":")) {
                    if (s.isEmpty() || s.equals(ours)) continue;
                    // The mouse service is removed wherever it sits and re-added only at the end,
                    // only if its app is installed. It appears at most once.
                    if (s.equals(MOUSE_SVC.flattenToString())) continue;
                    if (kept.length() > 0) kept.append(':');
                    kept.append(s);
                }
            if (hasMouse) {
                if (kept.length() > 0) kept.append(':');
                kept.append(MOUSE_SVC.flattenToString());
            }
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, kept.toString());
            // Accessibility is switched off only when the list ends empty. Otherwise the enabled
            // flag is left as it was.
            if (kept.length() == 0) Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        } catch (Exception e) {
            Log.w(TAG, "nao foi possivel restaurar o modo mouse", e);
        }
    }

    private static void uninstallSelf(Context c) {
        try {
            // The result broadcast is limited to this package. Request code 0 and FLAG_IMMUTABLE.
            PendingIntent pi = PendingIntent.getBroadcast(c, 0,
                    new Intent("com.ralvilia.projetor.REMOVIDO").setPackage(c.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            c.getPackageManager().getPackageInstaller()
                    .uninstall(c.getPackageName(), pi.getIntentSender());
        } catch (Exception e) {
            Log.w(TAG, "nao foi possivel remover o app sozinho; abrindo a tela de desinstalar", e);
            c.startActivity(new Intent(Intent.ACTION_DELETE,
                            Uri.parse("package:" + c.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
