/*
 * Runs the whole app on the developer's machine, with Robolectric acting as the TV. serve installs
 * the apps named in the "apps" system property, connects KeyService and pushes HomeActivity onto a
 * stack of screens. It then loops forever, advancing the main looper in step with real time. On
 * each pass it logs global actions, pops finished screens, starts this app's activities when they
 * are asked for, and reports window changes to KeyService. Other apps' start requests only change
 * the reported window. The loop ends when the app asks for its own uninstall.
 */
package com.ralvilia.projetor;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The host of the program here (the README's start command): Robolectric plays the Android
 * system. It creates the App, brings up HomeActivity as the home screen, connects KeyService as the
 * system does for an enabled accessibility service, starts this app's own screens when asked,
 * reports window changes to KeyService, and runs the main looper in real time until stopped.
 * Not a test: surefire's default includes leave it out.
 */
@Config(application = Host.KeptApp.class)
public class Host extends Base {

    /** The App with its data kept in host-data/ between runs, as a device keeps it. */
    public static class KeptApp extends App {
        /**
         * Each data directory is swapped for a link into host-data/ before super.onCreate, so App
         * sees the kept prefs and files from its first read.
         */
        @Override public void onCreate() {
            try {
                for (String dir : new String[] {"shared_prefs", "files"}) {
                    Path kept = Files.createDirectories(Paths.get("host-data", dir).toAbsolutePath());
                    Path here = getDataDir().toPath().resolve(dir);
                    Files.deleteIfExists(here);
                    Files.createSymbolicLink(here, kept);
                }
            } catch (Exception e) {
                // Without the links the run would not keep its data, so it stops here instead of
                // going on without them.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * Stack of running screens with the top at the head. The last element is the home screen,
     * which this class never pops.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Set once in serve before any screen is shown; show and windowChanged depend on it.
     */
    private KeyService keys;

    @Test
    public void serve() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Format is "pkg:label,pkg:label", e.g. "com.example.iptv:Canais". Entries that do not
        // split into exactly two parts, including the empty default, are skipped.
        for (String spec : System.getProperty("apps", "").split(",")) {
            String[] p = spec.split(":");
            if (p.length == 2) Fixtures.installApp(p[0], p[1], true);
        }
        keys = Fixtures.connectKeyService();
        reportMemoryAndStorage(app);
        show(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        System.out.println("Projetor: abra http://" + Net.ip() + ":8080/#p=" + Prefs.pin(app)
                + "  (PIN " + Prefs.pin(app) + ")");
        // actions counts the global actions already logged. passes counts loop turns for the
        // once-a-second refresh.
        int actions = 0, passes = 0;
        while (true) {
            // Fifty milliseconds of looper time, then fifty of real sleep, keep the simulated
            // clock close to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // Once a second: the gauges read the figures every 3 s.
            if (++passes % 20 == 0) reportMemoryAndStorage(app);
            // Only actions added since the last pass are handled.
            List<Integer> done = shadowOf(keys).getGlobalActionsPerformed();
            for (; actions < done.size(); actions++) {
                System.out.println("ação global: " + done.get(actions));
                if (done.get(actions) == AccessibilityService.GLOBAL_ACTION_HOME) {
                    // Home finishes every screen except the home screen at the bottom. The
                    // finishing block below then pops them.
                    for (ActivityController<? extends Activity> s : screens) if (s != screens.peekLast()) s.get().finish();
                    // When home is already the only screen, nothing will be popped, so the window
                    // change is reported here instead.
                    if (screens.size() == 1) windowChanged(app.getPackageName());
                }
            }
            if (shadowOf(app.getPackageManager().getPackageInstaller())
                    .getLastUninstalledStatusReceiver(app.getPackageName()) != null) {
                System.out.println("Projetor removido");
                return;
            }
            // A finished screen leaves (Home: all above the home screen) and the one below comes back.
            if (screens.size() > 1 && screens.peek().get().isFinishing()) {
                // The top screen was resumed, so it is paused and stopped before it is destroyed.
                // Finishing screens below it were already stopped, so they are only destroyed.
                screens.pop().pause().stop().destroy();
                while (screens.size() > 1 && screens.peek().get().isFinishing()) screens.pop().destroy();
                // The uncovered screen goes through restart and resume and gets window focus
                // again, as it would on a device.
                screens.peek().restart().resume().windowFocusChanged(true);
                windowChanged(app.getPackageName());
            }
            // Robolectric hands them back newest first; they are taken in the order they were started.
            Deque<Intent> started = new ArrayDeque<>();
            // Pushing reverses the newest-first order. If A then B was started, B is returned
            // first and pushed, then A, so the loop visits A then B.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.push(i);
            for (Intent next : started) {
                System.out.println("abre: " + next);
                ComponentName c = next.getComponent();
                // An implicit intent has no component, so its package (if any) stands for the
                // target.
                String pkg = c != null ? c.getPackageName() : next.getPackage();
                // Another app's start only changes the window KeyService sees; nothing is run for
                // it.
                if (pkg != null && !pkg.equals(app.getPackageName())) windowChanged(pkg);
                // Intents with no component, or for another package, stop here.
                if (c == null || !pkg.equals(app.getPackageName())) continue;
                Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                // A running screen of the same kind gets the new request, as singleTop does.
                if (cls.isInstance(screens.peek().get()) && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    // The request goes to the top screen without building a new one.
                    screens.peek().newIntent(next);
                } else {
                    show(cls, next);
                }
            }
        }
    }

    /** The system's figures for the gauges: this machine's memory, and the disk that holds host-data/. */
    private static void reportMemoryAndStorage(App app) throws Exception {
        // /proc/meminfo gives sizes in kB. For example "MemTotal: 16000000 kB" gives 16384000000
        // bytes.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] f = line.split("\\s+");
            if (f[0].equals("MemTotal:")) memory.totalMem = Long.parseLong(f[1]) * 1024;
            if (f[0].equals("MemAvailable:")) memory.availMem = Long.parseLong(f[1]) * 1024;
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        File disk = new File("host-data");
        // The figures are given in ShadowStatFs block units for the data directory, which is where
        // the gauges read storage from.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /**
     * The current top screen is paused and stopped, and the new one is set up, given focus and
     * pushed.
     */
    private void show(Class<? extends Activity> cls, Intent intent) {
        if (!screens.isEmpty()) screens.peek().pause().stop();
        screens.push(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
        // The window change is reported with this app's package, so KeyService knows the
        // projector's own screen is in front.
        windowChanged(RuntimeEnvironment.getApplication().getPackageName());
    }

    private void windowChanged(String pkg) {
        keys.onAccessibilityEvent(Fixtures.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, null));
    }
}
