/*
 * Builds the all-apps screen in code: a title and a hint over a scrolling grid with six equally
 * wide tiles per row, one tile per entry of Apps.all including live TV. Each tile opens its app on
 * click, toggles its favorite on long click and reports to the shared Controller and its HUD.
 * Focus starts on the first tile.
 */
package com.ralvilia.projetor;

import static com.ralvilia.projetor.Ui.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Todos os apps: OK abre, segurar OK põe ou tira dos favoritos. Voltar retorna à tela inicial. */
public class AppsActivity extends Activity {
    private static final int COLS = 6;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = col(this);
        root.setBackground(wallpaper(this));
        root.setPadding(dp(56), dp(32), dp(56), 0);
        root.addView(text(this, "Apps", 28, w700, TEXT));
        LayoutParams hl = new LayoutParams(-2, -2);
        hl.topMargin = dp(8);
        root.addView(text(this, "Para adicionar ou remover um favorito, selecione o app e segure OK.",
                13, w500, MUTED), hl);

        LinearLayout grid = col(this);
        // Room for the focused tile to grow without being clipped.
        grid.setPadding(dp(12), dp(20), dp(12), dp(28));
        grid.setClipChildren(false);
        List<Apps.Entry> apps = Apps.all(this, true);
        LinearLayout row = null;
        for (int i = 0; i < apps.size(); i++) {
            // Every sixth entry starts a new row: with 14 apps, rows begin at entries 0, 6 and 12.
            if (i % COLS == 0) {
                row = row(this);
                row.setClipChildren(false);
                // -1 is MATCH_PARENT, so rows span the full width at a fixed 116dp height.
                LayoutParams rp = new LayoutParams(-1, dp(116));
                if (i > 0) rp.topMargin = dp(16);
                grid.addView(row, rp);
            }
            // A width of 0 with weight 1 shares the row equally among its six children.
            LayoutParams tp = new LayoutParams(0, -1, 1);
            if (i % COLS > 0) tp.leftMargin = dp(16);
            View tile = tile(apps.get(i), i);
            row.addView(tile, tp);
            if (i == 0) tile.requestFocus();
        }
        // Blank slots keep the tiles of the last row as wide as the others.
        for (int i = apps.size(); row != null && i % COLS > 0; i++) {
            LayoutParams tp = new LayoutParams(0, -1, 1);
            tp.leftMargin = dp(16);
            row.addView(new View(this), tp);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setClipChildren(false);
        scroll.addView(grid);
        // A height of 0 with weight 1 gives the scroll view all the space left below the title and
        // the hint.
        root.addView(scroll, new LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private View tile(Apps.Entry entry, int index) {
        // The label's color is picked by onColor to contrast with this tile color.
        int color = appColor(entry.pkg, entry.icon, index);
        LinearLayout tile = col(this);
        tile.setGravity(Gravity.CENTER);
        tile.setContentDescription(entry.label);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(entry.icon);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(icon, new LayoutParams(dp(48), dp(48)));
        TextView name = text(this, entry.label, 14, w600, onColor(color));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams np = new LayoutParams(-2, -2);
        np.topMargin = dp(10);
        tile.addView(name, np);
        // When the tile gains focus, the Controller is told that this app's own screen shows the
        // entry's label.
        focusable(tile, round(color, 16), 1.08f,
                () -> App.inst.controller.onScreen(getPackageName(), entry.label), color);
        tile.setOnClickListener(v -> open(Apps.launchIntent(this, entry.pkg)));
        tile.setOnLongClickListener(v -> {
            Prefs.toggleFav(this, entry.pkg);
            // Reads the list back after toggling to learn which way the toggle went.
            boolean fav = Prefs.favs(this).contains(entry.pkg);
            App.inst.controller.hud.message(entry.label
                    + (fav ? " adicionado aos favoritos" : " removido dos favoritos"));
            return true;
        });
        return tile;
    }

    private void open(Intent intent) {
        try {
            // The launched app is started in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            App.inst.controller.hud.message("Não foi possível abrir");
        }
    }
}
