package com.ralvilia.projetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * The host of the program here (the README's start command): Robolectric plays the Android
 * system. It creates the App, brings up HomeActivity as the home screen, connects KeyService as the
 * system does for an enabled accessibility service, starts this app's own activities when asked,
 * and runs the main looper in real time until stopped. Not a test: surefire's default includes
 * leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    @Test
    public void serve() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        for (String spec : System.getProperty("apps", "").split(",")) {
            String[] p = spec.split(":");
            if (p.length == 2) Fixtures.installApp(p[0], p[1], true);
        }
        ActivityController<? extends Activity> top = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        KeyService keys = Fixtures.connectKeyService();
        System.out.println("Projetor: abra http://" + Net.ip() + ":8080/#p=" + Prefs.pin(app)
                + "  (PIN " + Prefs.pin(app) + ")");
        int actions = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            List<Integer> done = shadowOf(keys).getGlobalActionsPerformed();
            for (; actions < done.size(); actions++) System.out.println("ação global: " + done.get(actions));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName c = next.getComponent();
                System.out.println("abre: " + next);
                if (c == null || !c.getPackageName().equals(app.getPackageName())) continue;
                Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                // A running screen of the same kind gets the new request, as singleTop does.
                if (cls.isInstance(top.get()) && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    top.newIntent(next);
                } else {
                    top.pause().stop();
                    top = Robolectric.buildActivity(cls, next).setup();
                }
            }
        }
    }
}
