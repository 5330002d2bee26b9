/*
 * Robolectric shadows stand in for system services the app relies on, each replacing the named
 * framework method once registered with the test runner. Injected input events are delivered to
 * the windows on the main thread. Accessibility global actions for back and the D-pad become
 * posted key presses. The mute toggle is resolved into an explicit mute or unmute. Any home-role
 * change is refused with a SecurityException.
 */
package com.ralvilia.projetor;

import android.accessibilityservice.AccessibilityService;
import android.app.role.RoleManager;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/** The parts of the Android system that Robolectric leaves out and the host plays here. */
public final class SystemShadows {
    /**
     * Never instantiated; the class only holds the nested shadows.
     */
    private SystemShadows() {
    }

    /**
     * The input dispatcher: keys and touches injected through Instrumentation reach the windows
     * on screen, on the main thread, as the system delivers them on a device.
     */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class Input {
        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) throws Exception {
            // The FutureTask carries the injection's result or exception back to the caller,
            // whichever thread it runs on.
            FutureTask<Boolean> delivery = new FutureTask<>(() -> ShadowUiAutomation.injectInputEvent(event));
            // On the main thread the task runs inline, because posting it and then blocking in get
            // would leave the main looper waiting on itself.
            if (Looper.myLooper() == Looper.getMainLooper()) delivery.run();
            else new Handler(Looper.getMainLooper()).post(delivery);
            // get returns the injection's result or rethrows its failure wrapped in
            // ExecutionException.
            return delivery.get();
        }
    }

    /** The system's side of an accessibility service's global actions: back and D-pad press keys. */
    @Implements(AccessibilityService.class)
    public static class GlobalActions extends ShadowAccessibilityService {
        @Implementation
        @Override
        protected boolean performGlobalAction(int action) {
            // Calling the base shadow keeps its record of performed actions before the key is
            // synthesised.
            super.performGlobalAction(action);
            // Back maps to KEYCODE_BACK, and D-pad actions map by their offset from
            // GLOBAL_ACTION_DPAD_UP onto KEYCODE_DPAD_UP, since both ranges run up, down, left,
            // right, center; for example, DPAD_DOWN is offset 1 and gives KEYCODE_DPAD_DOWN.
            int key = action == AccessibilityService.GLOBAL_ACTION_BACK ? KeyEvent.KEYCODE_BACK
                    : action >= AccessibilityService.GLOBAL_ACTION_DPAD_UP
                            && action <= AccessibilityService.GLOBAL_ACTION_DPAD_CENTER
                    ? KeyEvent.KEYCODE_DPAD_UP + action - AccessibilityService.GLOBAL_ACTION_DPAD_UP : 0;
            // Other actions still report success but inject no key.
            if (key == 0) return true;
            // The down and up events share one timestamp as both down time and event time.
            long now = SystemClock.uptimeMillis();
            // Posting the keys delivers them after performGlobalAction has returned, in
            // down-then-up order, on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
                ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
            });
            return true;
        }
    }

    /** The audio service's mute toggle. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // The toggle is rewritten into ADJUST_MUTE or ADJUST_UNMUTE from the stream's current
            // mute state before the base shadow applies it.
            if (direction == AudioManager.ADJUST_TOGGLE_MUTE)
                direction = isStreamMute(stream) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE;
            super.adjustStreamVolume(stream, direction, flags);
        }
    }

    /** The role service, which refuses a home role change to an app without MANAGE_ROLE_HOLDERS. */
    @Implements(RoleManager.class)
    public static class Roles extends ShadowRoleManager {
        @Implementation
        protected void addRoleHolderAsUser(String role, String pkg, int flags, UserHandle user,
                Executor executor, Consumer<Boolean> callback) {
            // Throws for every role and package, so the callback is never invoked and callers must
            // handle the exception.
            throw new SecurityException("android.permission.MANAGE_ROLE_HOLDERS");
        }
    }
}
