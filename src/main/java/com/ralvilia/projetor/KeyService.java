/*
 * Accessibility service that publishes its running instance in a static field from connection
 * until unbind or destroy, so other code can press system keys through injectKey only while the
 * system has the service bound. It also forwards window changes, and focused or selected items, to
 * the shared Controller as the current app and item on screen.
 */
package com.ralvilia.projetor;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Serviço de acessibilidade: aperta teclas do sistema pelo controle do celular e conta ao
 * Controller qual app e qual item estão na tela.
 */
public class KeyService extends AccessibilityService {
    /** O serviço ligado pelo sistema, ou null. */
    static volatile KeyService instance;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared in both onUnbind and onDestroy, so a stale instance is not left behind whichever
        // of the two ends the service.
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    /** Ação global equivalente à tecla; false quando não há uma. */
    boolean injectKey(int keyCode) {
        int action;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: action = GLOBAL_ACTION_BACK; break;
            case KeyEvent.KEYCODE_HOME: action = GLOBAL_ACTION_HOME; break;
            default:
                // Back and Home work on any version; the D-pad global actions exist only from API
                // 33, so older systems return false for them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: action = GLOBAL_ACTION_DPAD_UP; break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: action = GLOBAL_ACTION_DPAD_DOWN; break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: action = GLOBAL_ACTION_DPAD_LEFT; break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: action = GLOBAL_ACTION_DPAD_RIGHT; break;
                    case KeyEvent.KEYCODE_DPAD_CENTER: action = GLOBAL_ACTION_DPAD_CENTER; break;
                    default: return false;
                }
        }
        return performGlobalAction(action);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        App app = App.inst;
        // Events can arrive before the App exists or without a package; both cases are ignored.
        if (app == null || event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // A new window resets the current item to null.
                app.controller.onScreen(pkg, null);
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                String text = TextUtils.join(" ", event.getText()).trim();
                CharSequence description = event.getContentDescription();
                // The joined event text wins; the content description is used only when the text
                // is empty and a description exists. A button with no text and the description
                // "Pesquisar" reports "Pesquisar"; with neither, an empty string is sent.
                app.controller.onScreen(pkg, !text.isEmpty() || description == null ? text : description.toString());
                break;
            default:
                break;
        }
    }
}
