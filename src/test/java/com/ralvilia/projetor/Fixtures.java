/*
 * Test fixtures that stand in for what the Android system would supply, driven through
 * Robolectric's shadows. installApp registers a package and one launchable activity with the
 * shadow package manager, so launcher queries and start requests resolve to it. event builds an
 * accessibility event of a given type and package, which tests and Host feed straight to
 * KeyService's handler. connectKeyService creates the service, marks it enabled in secure settings
 * and then connects it. Nothing here holds state of its own; everything goes into the Robolectric
 * application's package manager and content resolver.
 */
package com.ralvilia.projetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part shared by Host and the tests: installed apps and the connected KeyService. */
final class Fixtures {
    private Fixtures() {
    }

    /** Installs a package with one launcher activity (leanback or regular). */
    static void installApp(String pkg, String label, boolean leanback) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The package is installed first; the activity and its intent filter are then attached to
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // The activity class name is made up as pkg + ".Main", e.g. "com.example.filmes.Main". No
        // such class exists; only the component name is needed for launcher queries and start
        // requests.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = pm.addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // A leanback filter makes the app show as a TV app, and a regular one as a phone app. Host
        // always passes true.
        filter.addCategory(leanback ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Builds an event with the given type and package, and with at most one text entry. Pass null
     * text for window-state events, which carry no text here.
     */
    static AccessibilityEvent event(int type, String pkg, String text) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        if (text != null) e.getText().add(text);
        return e;
    }

    /** Enables KeyService in the settings and connects it, as the system does. */
    static KeyService connectKeyService() {
        KeyService service = Robolectric.setupService(KeyService.class);
        // The enabled-services setting is written before onServiceConnected, so code that runs on
        // connection already sees the service as enabled. Any value already in the setting is
        // replaced, not added to.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(service, KeyService.class).flattenToString());
        service.onServiceConnected();
        return service;
    }
}
