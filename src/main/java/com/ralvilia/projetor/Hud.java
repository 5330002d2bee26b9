/*
 * Shows a short pill-shaped notice at the top centre of the screen, above other apps, that takes
 * no touch or focus. message and volume can be called from any thread; they post to the main
 * looper, where show builds the overlay window once through ensure and then only updates its icon,
 * text and bar. Each show restarts a 1.6 s timer, and the hide runnable then fades the pill out
 * and sets it GONE. The window stays attached afterwards and is reused on the next call.
 */
package com.ralvilia.projetor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Aviso visual temporario por cima de qualquer app. Sem toque, sem roubar
 * foco e sem captar botoes - e um indicador passivo. Mostra texto simples ou
 * o volume (porcentagem+barra).
 */
final class Hud {

    private final Context ctx;
    private final WindowManager wm;
    /**
     * All view work runs on the main thread through this handler, which is why the public methods
     * only post.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout view;
    private ImageView icon;
    private TextView label;
    private View track, fill;
    /**
     * Set only after wm.addView succeeds; if ensure fails it stays false and the next show tries
     * to build the views again.
     */
    private boolean added;

    Hud(Context c) {
        ctx = c.getApplicationContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Aviso de texto puro (sem barra). Qualquer thread. */
    void message(String text) {
        main.post(() -> show(R.drawable.ic_glyph, text, -1));
    }

    /** Aviso de volume: icone + porcentagem + barra. Qualquer thread. */
    void volume(int percent, boolean muted) {
        // Muted or 0% shows the muted icon. Muted shows "Mudo" with an empty bar; otherwise, e.g.,
        // 40 shows "40%" with the bar 40% full.
        main.post(() -> show(muted || percent == 0 ? R.drawable.ic_vol_off
                : R.drawable.ic_vol, muted ? "Mudo" : percent + "%",
                muted ? 0 : percent));
    }

    /** fillPercent < 0 = sem barra. */
    private void show(int iconRes, String text, int fillPercent) {
        if (!ensure()) return;
        icon.setImageResource(iconRes);
        label.setText(text);
        // A negative fillPercent hides the whole track, so text notices show only the icon and
        // label.
        track.setVisibility(fillPercent >= 0 ? View.VISIBLE : View.GONE);
        if (fillPercent >= 0) {
            LinearLayout.LayoutParams fp =
                    (LinearLayout.LayoutParams) fill.getLayoutParams();
            // The fill width is a fraction of the 160 dp track; 50% gives 80 dp.
            fp.width = Math.round(Ui.dp(160) * fillPercent / 100f);
            fill.setLayoutParams(fp);
        }
        // Stops a fade that is still running and brings the pill back to full opacity before it is
        // shown again.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
        // Removing and re-posting means repeated calls keep the notice up until 1.6 s after the
        // last one.
        main.removeCallbacks(hide);
        main.postDelayed(hide, 1600);
    }

    /**
     * Fades out over 200 ms and then sets the view GONE, so a hidden pill takes no space.
     */
    private final Runnable hide = () -> {
        if (view != null) view.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> view.setVisibility(View.GONE)).start();
    };

    private boolean ensure() {
        if (added) return true;
        try {
            view = Ui.row(ctx);
            view.setPadding(Ui.dp(20), 0, Ui.dp(24), 0);
            // A radius of 999 is far more than the pill height, which makes both ends fully round.
            GradientDrawable bg = Ui.round(Ui.dark ? 0xFA2C2C2E : 0xFAFFFFFF, 999);
            bg.setStroke(Ui.dp(1), Ui.dark ? 0x26FFFFFF : 0x14000000);
            view.setBackground(bg);

            icon = Ui.icon(ctx, R.drawable.ic_vol, 22, Ui.TEXT);
            view.addView(icon);

            // Barra de volume: trilho com preenchimento proporcional
            LinearLayout t = Ui.row(ctx);
            track = t;
            t.setBackground(Ui.round(Ui.dark ? 0x33FFFFFF : 0x1F000000, 3));
            fill = new View(ctx);
            fill.setBackground(Ui.round(Ui.TEXT, 3));
            // The fill starts at width 0 and matches the track height; show resizes it.
            t.addView(fill, new LinearLayout.LayoutParams(0, -1));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    Ui.dp(160), Ui.dp(6));
            tp.leftMargin = Ui.dp(14);
            view.addView(t, tp);

            label = Ui.text(ctx, "", 15, Ui.w600, Ui.TEXT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = Ui.dp(14);
            view.addView(label, lp);

            // The width wraps its content and the height is 52 dp. Not focusable and not
            // touchable, so key and touch input go to the app underneath. An application overlay
            // needs the app's overlay permission.
            WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                    -2, Ui.dp(52), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            wp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            wp.y = Ui.dp(20);
            // The pill starts hidden; show makes it visible only after filling in its content.
            view.setVisibility(View.GONE);
            wm.addView(view, wp);
            added = true;
            return true;
        } catch (RuntimeException e) {
            Log.w("Projetor", "nao foi possivel mostrar o aviso", e);
            return false;
        }
    }
}
