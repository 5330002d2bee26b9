/*
 * Builds and runs a TV launcher home screen with a clock, recent apps, a two-row favorites grid,
 * hardware usage rings, a dock of settings shortcuts and a QR overlay for pairing a phone as a
 * remote. The static current reference lets callers that hold no activity reach the live screen:
 * update offers, info and theme refreshes, and internet test results all post their work onto its
 * UI thread. onCreate builds the view tree once, and the dock is built there before any favorites,
 * so bottom-row tiles can point focus at dock ids. onResume reloads favorites and recents and
 * starts the periodic ticks on the shared main-thread handler; onPause removes them again and
 * hides the QR panel.
 */
package com.ralvilia.projetor;

import static com.ralvilia.projetor.Ui.*;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity {
    /**
     * Tiles per favorites row; with the two rows built in loadFavorites this gives eight slots,
     * and sizeFavoriteRows uses it to count the three 16dp gaps.
     */
    private static final int COLS = 4;
    /**
     * Two minutes, after which a shown QR overlay hides itself through hideQr.
     */
    private static final long QR_TIMEOUT_MS = 120000;
    /**
     * Most recently created instance, read by the static entry points; onDestroy clears it only if
     * it still points to itself, so destroying an older instance cannot unregister a newer one.
     */
    private static HomeActivity current;

    /**
     * Can be called from any thread; it does nothing when no live screen exists or when the user
     * already declined a version whose code is at least this one. For example, with 12 dismissed,
     * an offer of 12 is skipped and 13 is shown.
     */
    static void offerUpdate(Updater.Info info) {
        HomeActivity c = current;
        if (c == null || c.isFinishing()) return;
        if (Prefs.updateDismissed(c) >= info.code) return;
        c.runOnUiThread(() -> c.confirmUpdate(info, true));
    }

    private void confirmUpdate(Updater.Info info, boolean automatic) {
        // Converts bytes to whole MB by integer division by 1048576, floored at 1: 5,500,000 bytes
        // gives " (5 MB)", 300,000 gives " (1 MB)", and a size of 0 or less omits the text.
        String size = info.size > 0
                ? " (" + Math.max(1, info.size / 1048576) + " MB)" : "";
        dialog().setTitle("Nova versão do Projetor")
                .setMessage("A versão " + info.name + size + " está disponível. "
                        + "Seus ajustes continuam iguais.")
                .setPositiveButton("Atualizar", (d, w) -> {
                    App.inst.controller.hud.message("Baixando a atualização…");
                    // Progress and error strings from the installer are passed straight to the
                    // HUD.
                    Updater.install(this, info,
                            (i, m) -> App.inst.controller.hud.message(m));
                })
                .setNegativeButton("Depois", (d, w) -> {
                    // Only automatic offers record the dismissal, so declining a manual check does
                    // not silence later automatic offers, and a manual check still shows a
                    // dismissed version.
                    if (automatic) Prefs.setUpdateDismissed(this, info.code);
                })
                .show();
    }

    /**
     * Manual check started from the Ajustes menu, with three outcomes: the error text, a "newest
     * version" message when no info comes back, or the update dialog with automatic set to false.
     */
    private void procurarAtualizacao() {
        App.inst.controller.hud.message("Procurando atualização…");
        Updater.check(this, (info, error) -> {
            if (error != null) {
                App.inst.controller.hud.message(error);
            } else if (info == null) {
                App.inst.controller.hud.message("Você já tem a versão mais nova");
            } else {
                confirmUpdate(info, false);
            }
        });
    }
    /**
     * Posts updateInfo onto the UI thread of the live screen; it is a no-op when no screen exists.
     */
    static void refreshInfo() {
        HomeActivity c = current;
        if (c != null) c.runOnUiThread(c::updateInfo);
    }
    /**
     * recreate rebuilds the whole view tree, so every colour read from Ui at build time is applied
     * again.
     */
    static void refreshTheme() {
        HomeActivity c = current;
        if (c != null) c.runOnUiThread(c::recreate);
    }

    private TextView info, selKind, selName;
    private UsageRing temperatureUsage, cpuUsage, ramUsage, storageUsage, internetUsage;
    private LinearLayout grid, recents;
    private ImageView qrImage;
    private TextView qrAddress;
    private View qrPanel;
    /**
     * URL currently encoded in qrImage; updateQr compares against it to skip regenerating an
     * identical bitmap.
     */
    private String qrText;
    /**
     * All ticks and the QR timeout run on this main-thread handler, which is what lets
     * removeCallbacks cancel them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds CPU sampling state between ticks; resetCpu is called whenever the hardware tick stops
     * or restarts.
     */
    private final HardwareUsage hardware = new HardwareUsage();
    private View hardwarePanel;
    /**
     * Reposts itself every 3 s; applyHardwareVisibility starts it, and both that method and
     * onPause remove it.
     */
    private final Runnable hardwareTick = new Runnable() {
        @Override public void run() {
            updateHardware();
            handler.postDelayed(this, 3000);
        }
    };
    /**
     * Kept as one instance so showQr can cancel the pending timeout with removeCallbacks.
     */
    private final Runnable hideQr = () -> showQr(false);
    /**
     * Dock items that received an id, in creation order; loadFavorites maps bottom-row columns
     * onto this list.
     */
    private final List<View> dockItems = new ArrayList<>();
    /**
     * Refreshes the address and PIN every 30 s while resumed; onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateInfo();
            handler.postDelayed(this, 30000);
        }
    };

    @Override protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override protected void onCreate(Bundle b) {
        // Registered before super.onCreate so static entry points can reach this instance as soon
        // as it starts.
        current = this;
        super.onCreate(b);
        setContentView(build());
        App.inst.startKeepAlive();
    }

    @Override protected void onResume() {
        super.onResume();
        // Favorites load here rather than in onCreate, so changes made in the apps screen appear
        // on return, and the dock ids they link to already exist.
        loadFavorites();
        loadRecents();
        handler.post(tick);
        applyHardwareVisibility();
        // A null announcement only syncs the internet ring with the stored result and shows no
        // dialog.
        refreshInternet(null);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
        handler.removeCallbacks(hardwareTick);
        hardware.resetCpu();
        // Hiding also cancels the pending timeout, so the panel is closed and no timer runs when
        // the screen comes back.
        if (qrPanel != null) showQr(false);
    }

    /**
     * super is not called, so Back only closes an open QR panel and otherwise does nothing,
     * keeping the launcher on screen.
     */
    @Override public void onBackPressed() {
        if (qrPanel != null && qrPanel.getVisibility() == View.VISIBLE) {
            showQr(false);
        }
    }

    /**
     * Stacks top bar, middle row (clock column and grid), hint and dock in a column, then wraps it
     * in a FrameLayout so the QR overlay covers everything. Clipping is turned off down the tree
     * so focused items that scale up or gain elevation can draw past their parents.
     */
    private View build() {
        LinearLayout root = col(this);
        root.setBackground(wallpaper(this));
        root.setPadding(dp(56), dp(26), dp(56), dp(22));
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // In these LayoutParams -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(topBar(), new LayoutParams(-1, dp(26)));

        LinearLayout middle = row(this);
        middle.setGravity(Gravity.TOP);
        middle.setClipChildren(false);
        middle.addView(clockColumn(), new LayoutParams(dp(330), -1));

        grid = col(this);
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        grid.setGravity(Gravity.CENTER_VERTICAL);
        grid.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Only a width change resizes the rows; sizeFavoriteRows itself triggers another layout,
        // and since that keeps the width the same, the loop stops there.
        grid.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) sizeFavoriteRows();
        });
        // Zero width with weight 1 gives the grid all the width left after the 330dp clock column
        // and the 36dp margin.
        LayoutParams g = new LayoutParams(0, -1, 1);
        g.leftMargin = dp(36);
        middle.addView(grid, g);
        // Zero height with weight 1 lets the middle row take the vertical space between the top
        // bar and the hint.
        LayoutParams ml = new LayoutParams(-1, 0, 1);
        ml.topMargin = dp(24);
        root.addView(middle, ml);

        TextView hint = text(this, "Para remover um favorito, selecione o app e segure OK.",
                13, w500, MUTED);
        hint.setGravity(Gravity.END);
        LayoutParams hl = new LayoutParams(-1, -2);
        hl.topMargin = dp(12);
        root.addView(hint, hl);

        LayoutParams dl = new LayoutParams(-2, dp(84));
        dl.gravity = Gravity.CENTER_HORIZONTAL;
        dl.topMargin = dp(22);
        root.addView(dock(), dl);

        FrameLayout base = new FrameLayout(this);
        base.setClipChildren(false);
        base.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Added last so the overlay draws above the root.
        base.addView(qrPanel(), new FrameLayout.LayoutParams(-1, -1));
        return base;
    }

    /**
     * Built hidden (GONE); it also stores qrImage, qrAddress and qrPanel, which showQr and
     * updateQr require. The scrim alpha is 0xB3 (about 70%) in dark theme and 0x80 (about 50%) in
     * light.
     */
    private View qrPanel() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(dark ? 0xB3000000 : 0x80000000);
        overlay.setVisibility(View.GONE);
        LinearLayout content = row(this);
        content.setBackground(round(CARD, 28));
        content.setElevation(dp(12));
        content.setPadding(dp(18), dp(18), dp(36), dp(18));
        content.setGravity(Gravity.CENTER_VERTICAL);

        qrImage = new ImageView(this);
        qrImage.setBackground(round(0xFFFFFFFF, 18));
        qrImage.setPadding(dp(14), dp(14), dp(14), dp(14));
        // The 236dp view minus 14dp padding on each side leaves 208dp, the size the QR bitmap is
        // generated at, so CENTER shows it without any scaling.
        qrImage.setScaleType(ImageView.ScaleType.CENTER);
        content.addView(qrImage, new LayoutParams(dp(236), dp(236)));

        LinearLayout details = col(this);
        details.addView(text(this, "Controle no celular", 28, w700, TEXT));
        String[] steps = {"1.  Conecte o celular no mesmo Wi‑Fi",
                "2.  Abra a câmera e aponte para o código", "3.  Toque no link que aparecer"};
        for (int i = 0; i < steps.length; i++) {
            LayoutParams sp = new LayoutParams(-2, -2);
            // The first step sits 18dp below the title, the rest 8dp below the step above.
            sp.topMargin = dp(i == 0 ? 18 : 8);
            details.addView(text(this, steps[i], 17, w500, TEXT), sp);
        }
        TextView chrome = text(this,
                "Chrome: se aparecer ERR_TOO_MANY_RETRIES, permita Rede local ou Dispositivos próximos em\n"
                        + "Configurações do Android › Apps › Chrome › Permissões.",
                13, w500, MUTED);
        chrome.setMaxWidth(dp(680));
        LayoutParams chromeParams = new LayoutParams(-2, -2);
        chromeParams.topMargin = dp(16);
        details.addView(chrome, chromeParams);
        qrAddress = text(this, "", 14, w500, MUTED);
        LayoutParams addr = new LayoutParams(-2, -2);
        addr.topMargin = dp(14);
        details.addView(qrAddress, addr);
        LayoutParams hint = new LayoutParams(-2, -2);
        hint.topMargin = dp(6);
        details.addView(text(this, "Aperte Voltar para fechar", 13, w500, MUTED), hint);
        LayoutParams textParams = new LayoutParams(-2, -2);
        textParams.leftMargin = dp(28);
        content.addView(details, textParams);

        overlay.addView(content, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        qrPanel = overlay;
        return overlay;
    }

    /**
     * Expects qrPanel to have been built by build().
     */
    private void toggleQr() { showQr(qrPanel.getVisibility() != View.VISIBLE); }

    private void showQr(boolean show) {
        // Cancelling first means each show restarts the full two-minute timer.
        handler.removeCallbacks(hideQr);
        if (show) {
            String ip = Net.ip();
            // An address with no dot produces a HUD message and leaves the panel as it was; hiding
            // skips this check.
            if (ip.indexOf('.') < 0) {
                App.inst.controller.hud.message("Conecte o projetor ao Wi‑Fi primeiro");
                return;
            }
            updateQr(ip, Prefs.pin(this));
            handler.postDelayed(hideQr, QR_TIMEOUT_MS);
        }
        qrPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateQr(String ip, String pin) {
        if (qrImage == null || ip.indexOf('.') < 0) return;
        String url = "http://" + ip + ":8080/#p=" + pin;
        if (!url.equals(qrText)) {
            Bitmap bitmap = Qr.bitmap(url, dp(208), 0);
            // When no bitmap comes back, the previous image, qrText and address line all stay, so
            // the next call tries again.
            if (bitmap == null) return;
            BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
            // Turning off filtering keeps the QR modules crisp if the drawable is ever scaled.
            image.setFilterBitmap(false);
            qrImage.setImageDrawable(image);
            qrText = url;
        }
        qrAddress.setText("Sem câmera? Abra  " + ip + ":8080  e digite o PIN " + pin);
    }

    /**
     * The info label created here is filled by updateInfo on every tick.
     */
    private View topBar() {
        LinearLayout r = row(this);
        r.addView(icon(this, R.drawable.ic_glyph, 28, TEXT));
        TextView appName = text(this, "Projetor", 15, w600, TEXT);
        LayoutParams appParams = new LayoutParams(-2, -2);
        appParams.leftMargin = dp(10);
        r.addView(appName, appParams);
        String version = installedVersion();
        if (!version.isEmpty()) {
            TextView versionLabel = text(this, "v" + version, 12, w500, MUTED);
            LayoutParams versionParams = new LayoutParams(-2, -2);
            versionParams.leftMargin = dp(8);
            r.addView(versionLabel, versionParams);
        }
        r.addView(space(this, 1));
        info = text(this, "", 13, w500, MUTED);
        r.addView(info);
        ImageView wifi = icon(this, R.drawable.ic_wifi, 18, TEXT);
        LayoutParams wp = new LayoutParams(dp(18), dp(18));
        wp.leftMargin = dp(16);
        r.addView(wifi, wp);
        return r;
    }

    /**
     * Returns "" when versionName is null or the package lookup fails, and topBar then omits the
     * version label.
     */
    private String installedVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /**
     * The same pattern is set for 12- and 24-hour modes, so the clock shows "HH:mm" whatever the
     * system setting; the quoted 'de' in the date pattern is literal text.
     */
    private View clockColumn() {
        LinearLayout col = col(this);
        TextClock date = new TextClock(this);
        date.setFormat24Hour("EEEE, d 'de' MMMM");
        date.setFormat12Hour("EEEE, d 'de' MMMM");
        date.setTextSize(19);
        date.setTypeface(w500);
        date.setTextColor(MUTED);
        date.setIncludeFontPadding(false);
        LayoutParams dl = new LayoutParams(-2, -2);
        dl.topMargin = dp(10);
        dl.leftMargin = dp(4);
        col.addView(date, dl);

        TextClock time = new TextClock(this);
        time.setFormat24Hour("HH:mm");
        time.setFormat12Hour("HH:mm");
        time.setTextSize(112);
        time.setTypeface(w300);
        time.setTextColor(TEXT);
        time.setLetterSpacing(-0.04f);
        time.setIncludeFontPadding(false);
        LayoutParams tl = new LayoutParams(-2, -2);
        tl.topMargin = dp(6);
        col.addView(time, tl);

        // Empty here; loadRecents fills it on each resume.
        recents = col(this);
        LayoutParams recentsLayout = new LayoutParams(-1, -2);
        recentsLayout.topMargin = dp(8);
        recentsLayout.leftMargin = dp(4);
        col.addView(recents, recentsLayout);

        col.addView(vspace(this, 1));

        // Set by tile and add-tile focus callbacks and by loadFavorites when there are no
        // favorites.
        selKind = text(this, "", 14, w600, ACCENT);
        col.addView(selKind);
        selName = text(this, "", 34, w700, TEXT);
        selName.setSingleLine(true);
        selName.setEllipsize(TextUtils.TruncateAt.END);
        selName.setLetterSpacing(-0.02f);
        LayoutParams nl = new LayoutParams(-1, -2);
        nl.topMargin = dp(6);
        col.addView(selName, nl);

        LinearLayout usage = row(this);
        temperatureUsage = new UsageRing(this, "Temp.");
        temperatureUsage.setTemperature(-1);
        cpuUsage = new UsageRing(this, "CPU");
        ramUsage = new UsageRing(this, "RAM");
        storageUsage = new UsageRing(this, "Espaço");
        internetUsage = new UsageRing(this, "Internet");
        // Starts from the last stored test result, so the ring has a value before any new test
        // runs.
        internetUsage.setSpeed(Prefs.downloadKbps(this), Prefs.downloadCheckedAt(this));
        UsageRing[] usageRings = {temperatureUsage, cpuUsage, ramUsage, storageUsage, internetUsage};
        for (UsageRing ring : usageRings) {
            // Zero width with weight 1 each splits the row into five equal columns.
            usage.addView(ring, new LayoutParams(0, dp(66), 1));
        }
        LayoutParams usageParams = new LayoutParams(-1, -2);
        usageParams.topMargin = dp(30);
        col.addView(usage, usageParams);
        hardwarePanel = usage;
        // applyHardwareVisibility sets this again on every resume and starts sampling when shown.
        usage.setVisibility(Prefs.showHardware(this) ? View.VISIBLE : View.GONE);
        return col;
    }

    /**
     * Rebuilt from scratch each time. Entries whose package Apps.entry cannot resolve are skipped
     * and do not count, so up to three resolved apps appear; an empty list shows nothing, while a
     * list with none resolved shows the title alone.
     */
    private void loadRecents() {
        recents.removeAllViews();
        List<String[]> list = Prefs.recents(this);
        if (list.isEmpty()) return;
        TextView title = text(this, "Recentes", 13, w600, MUTED);
        recents.addView(title);
        int shown = 0;
        for (String[] e : list) {
            Apps.Entry entry = Apps.entry(this, e[0]);
            if (entry == null) continue;
            LinearLayout item = row(this);
            ImageView ic = new ImageView(this);
            ic.setImageDrawable(entry.icon);
            ic.setBackground(round(0xFFFFFFFF, 7));
            ic.setPadding(dp(3), dp(3), dp(3), dp(3));
            ic.setClipToOutline(true);
            item.addView(ic, new LayoutParams(dp(28), dp(28)));
            LinearLayout names = col(this);
            // A non-empty second field becomes the bold line, with the app label in a smaller
            // muted line under it; otherwise the label alone is shown.
            boolean hasName = !e[1].isEmpty();
            TextView n1 = text(this, hasName ? e[1] : entry.label, 15, w600, TEXT);
            n1.setSingleLine(true);
            n1.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(n1);
            if (hasName) {
                TextView n2 = text(this, entry.label, 12, w400, MUTED);
                LayoutParams sp = new LayoutParams(-2, -2);
                sp.topMargin = dp(2);
                names.addView(n2, sp);
            }
            LayoutParams np = new LayoutParams(0, -2, 1);
            np.leftMargin = dp(12);
            item.addView(names, np);
            LayoutParams rp = new LayoutParams(-1, -2);
            rp.topMargin = dp(12);
            recents.addView(item, rp);
            if (++shown == 3) break;
        }
    }

    /**
     * Fills eight slots in order: favorites first, the add tile in the first free slot, then
     * non-focusable blank Views. With five favorites, slots 0-4 are tiles, slot 5 (row 1, column
     * 1) is the add tile and slots 6-7 are blank; with eight or more there is no add tile and
     * extras are not shown.
     */
    private void loadFavorites() {
        grid.removeAllViews();
        List<Apps.Entry> favs = Apps.favorites(this);
        View firstTile = null;
        int slot = 0;
        boolean addAdded = false;
        for (int r = 0; r < 2; r++) {
            LinearLayout rowLayout = row(this);
            rowLayout.setClipChildren(false);
            for (int c = 0; c < COLS; c++, slot++) {
                View t;
                if (slot < favs.size()) {
                    t = tile(favs.get(slot));
                    if (firstTile == null) firstTile = t;
                } else if (!addAdded) {
                    t = addTile();
                    addAdded = true;
                } else {
                    t = new View(this);
                }
                LayoutParams p = new LayoutParams(0, -1, 1);
                if (c > 0) p.leftMargin = dp(16);
                rowLayout.addView(t, p);
                // Bottom-row tiles move focus down to the dock item below them.
                if (r == 1 && t.isFocusable() && !dockItems.isEmpty()) {
                    // Column c targets dock item c*2+1, capped at the last one: with six dock
                    // items, columns 0-3 go to items 1, 3, 5 and 5.
                    int item = Math.min(dockItems.size() - 1, c * 2 + 1);
                    t.setNextFocusDownId(dockItems.get(item).getId());
                }
            }
            LayoutParams rp = new LayoutParams(-1, dp(60));
            if (r > 0) rp.topMargin = dp(20);
            grid.addView(rowLayout, rp);
        }
        // New rows start at 60dp; before the first layout the grid width is 0, so this returns and
        // the layout listener sizes them later.
        sizeFavoriteRows();
        if (favs.isEmpty()) {
            selKind.setText("Bem-vindo");
            selName.setText("Escolha seus apps");
        }
        // Requests focus only when no view holds it.
        if (firstTile != null && getCurrentFocus() == null) firstTile.requestFocus();
    }

    // Row height follows the tile width so tiles keep a 16:9 shape.
    private void sizeFavoriteRows() {
        // Example: an inner width of 1000px at 2x density has gaps of 3×32=96px, so a column is
        // (1000-96)/4=226px and the row height is round(226×9/16)=127px. A width that cannot fit
        // the gaps, such as 0 before layout, returns without change.
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        if (width <= dp(16) * (COLS - 1)) return;
        float columnWidth = (width - dp(16) * (COLS - 1)) / (float) COLS;
        int height = Math.round(columnWidth * 9f / 16f);
        for (int r = 0; r < grid.getChildCount(); r++) {
            View rowView = grid.getChildAt(r);
            LayoutParams rp = (LayoutParams) rowView.getLayoutParams();
            // Rows already at the target height are skipped so no needless relayout is requested.
            if (rp.height == height) continue;
            rp.height = height;
            rowView.setLayoutParams(rp);
        }
    }

    /**
     * A banner is stretched with FIT_XY to fill the tile, while a plain icon is centred with 12dp
     * padding on a dark rounded card. The artwork is hidden from accessibility because the tile
     * carries the label as its content description.
     */
    private View tile(Apps.Entry entry) {
        FrameLayout tile = new FrameLayout(this);
        tile.setContentDescription(entry.label);
        tile.setBackground(round(0xFF15161C, 12));
        tile.setClipToOutline(true);

        Drawable bannerImage = Apps.banner(this, entry.pkg);
        Drawable graphic = bannerImage != null ? bannerImage : entry.icon;
        ImageView artwork = new ImageView(this);
        if (bannerImage != null) {
            artwork.setImageDrawable(graphic);
            artwork.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            artwork.setImageDrawable(graphic);
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            artwork.setPadding(dp(12), dp(12), dp(12), dp(12));
        }
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(artwork, new FrameLayout.LayoutParams(-1, -1));

        focusableIcon(tile, () -> {
            selKind.setText(Apps.kind(entry.pkg));
            selName.setText(entry.label);
            App.inst.controller.onScreen(getPackageName(), entry.label);
        });
        // open returns quietly if the launch intent is null.
        tile.setOnClickListener(v -> open(Apps.launchIntent(this, entry.pkg)));
        // Every tile is a favorite, so the toggle removes it; the grid then reloads to close the
        // gap.
        tile.setOnLongClickListener(v -> {
            Prefs.toggleFav(this, entry.pkg);
            App.inst.controller.hud.message(entry.label + " removido dos favoritos");
            loadFavorites();
            return true;
        });
        return tile;
    }

    private View addTile() {
        LinearLayout add = col(this);
        add.setGravity(Gravity.CENTER);
        add.setBackground(glass(12));
        add.addView(icon(this, R.drawable.ic_plus, 30, MUTED));
        add.setContentDescription("Adicionar app");
        focusableIcon(add, () -> { selKind.setText("Favoritos"); selName.setText("Adicionar app"); });
        add.setOnClickListener(v -> open(new Intent(this, AppsActivity.class)));
        return add;
    }

    /**
     * Items with chipset-specific intents appear only when findAvailable returns an intent. The
     * separator divides system settings from the app's own actions, and the theme item flips the
     * stored and live theme before recreate rebuilds every colour.
     */
    private View dock() {
        LinearLayout d = row(this);
        d.setBackground(glass(26));
        d.setElevation(dp(6));
        d.setPadding(dp(10), 0, dp(10), 0);
        d.setClipChildren(false);

        Hardware.Chipset chip = Hardware.detectChipset();
        Intent keystoneIntent = Hardware.findAvailable(this, Hardware.getKeystoneIntents(chip));
        if (keystoneIntent != null) {
            dockItem(d, "Keystone", R.drawable.ic_keystone, keystoneIntent);
        }
        Intent imageIntent = Hardware.findAvailable(this, Hardware.getImageAdjustmentIntents(chip));
        if (imageIntent != null) {
            dockItem(d, "Imagem", R.drawable.ic_image, imageIntent);
        }
        Intent hdmiIntent = Hardware.findAvailable(this, Hardware.getHdmiIntents(chip));
        if (hdmiIntent != null) {
            dockItem(d, "HDMI", R.drawable.ic_hdmi, hdmiIntent);
        }

        dockItem(d, "Wi‑Fi", R.drawable.ic_wifi, new Intent(Settings.ACTION_WIFI_SETTINGS));
        dockItem(d, "Bluetooth", R.drawable.ic_bt, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        dockItem(d, "Ajustes", R.drawable.ic_settings, null).setOnClickListener(v -> settingsMenu());

        View sep = new View(this);
        sep.setBackgroundColor(dark ? 0x33FFFFFF : 0x221D1D1F);
        LayoutParams sl = new LayoutParams(dp(1), dp(52));
        sl.leftMargin = sl.rightMargin = dp(8);
        d.addView(sep, sl);

        dockItem(d, "Apps", R.drawable.ic_apps, new Intent(this, AppsActivity.class));
        dockItem(d, "Celular", R.drawable.ic_phone, null).setOnClickListener(v -> toggleQr());
        // Label and icon name the theme the button switches to, not the current one.
        dockItem(d, dark ? "Claro" : "Escuro", dark ? R.drawable.ic_sun : R.drawable.ic_moon, null)
                .setOnClickListener(v -> {
                    Prefs.setDark(this, !dark);
                    Ui.applyTheme(!dark);
                    recreate();
                });
        return d;
    }

    /**
     * True when some activity resolves the intent.
     */
    private boolean available(Intent i) {
        return getPackageManager().resolveActivity(i, 0) != null;
    }

    /**
     * An intent that no activity resolves returns a detached view with no id, not added to the
     * dock or dockItems, so callers can still set a listener on it. A null intent means the caller
     * supplies the click listener.
     */
    private View dockItem(LinearLayout dock, String name, int icon, Intent intent) {
        LinearLayout item = col(this);
        if (intent != null && !available(intent)) return item;
        item.setContentDescription(name);
        // A generated id is needed for the favorites tiles' setNextFocusDownId.
        item.setId(View.generateViewId());
        dockItems.add(item);
        item.setGravity(Gravity.CENTER);
        GradientDrawable bg = round(0x00000000, 16);
        item.setBackground(bg);
        item.addView(icon(this, icon, 26, TEXT));
        TextView label = text(this, name, 11, w500, MUTED);
        LayoutParams tp = new LayoutParams(-2, -2);
        tp.topMargin = dp(6);
        item.addView(label, tp);
        item.setFocusable(true);
        item.setClickable(true);
        // On focus the item gains a fill, a brighter label, a 1.14× scale, a 4dp lift and
        // elevation, and its name is reported through onScreen; losing focus reverses each step.
        item.setOnFocusChangeListener((v, hasFocus) -> {
            bg.setColor(hasFocus ? FOCUS_BG : 0x00000000);
            label.setTextColor(hasFocus ? TEXT : MUTED);
            v.animate().scaleX(hasFocus ? 1.14f : 1).scaleY(hasFocus ? 1.14f : 1)
                    .translationY(hasFocus ? -dp(4) : 0).setDuration(160).start();
            v.setElevation(hasFocus ? dp(8) : 0);
            if (hasFocus) App.inst.controller.onScreen(getPackageName(), name);
        });
        if (intent != null) item.setOnClickListener(v -> open(intent));
        dock.addView(item, new LayoutParams(dp(76), dp(68)));
        return item;
    }

    /**
     * The dialog theme follows the current dark flag.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, dark
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * Handler branches match array positions, and the final else covers index 5, so reordering the
     * labels requires reordering the branches. The second label reflects the current state of the
     * hardware panel.
     */
    private void settingsMenu() {
        String[] opcoes = {"Ajustes do Android",
                Prefs.showHardware(this)
                        ? "Ocultar temperatura, CPU, RAM, espaço e internet"
                        : "Mostrar temperatura, CPU, RAM, espaço e internet",
                "Testar velocidade da internet",
                "Procurar atualização",
                "Gerar novo PIN do controle",
                "Voltar à tela original e remover o app"};
        dialog().setTitle("Ajustes").setItems(opcoes, (d, i) -> {
            if (i == 0) {
                // Prefers the Android TV settings screen and falls back to the generic settings
                // action when it does not resolve.
                Intent s = comp("com.android.tv.settings",
                        "com.android.tv.settings.MainSettings");
                open(available(s) ? s : new Intent(Settings.ACTION_SETTINGS));
            } else if (i == 1) {
                Prefs.setShowHardware(this, !Prefs.showHardware(this));
                applyHardwareVisibility();
            } else if (i == 2) {
                testInternet();
            } else if (i == 3) {
                procurarAtualizacao();
            } else if (i == 4) {
                dialog().setTitle("Gerar novo PIN?")
                        .setMessage("Os celulares conectados e os atalhos da Siri vão "
                                + "precisar do PIN novo.")
                        .setPositiveButton("Gerar", (d2, w) -> App.inst.server.regeneratePin())
                        .setNegativeButton("Cancelar", null).show();
            } else {
                dialog().setTitle("Remover o app Projetor?")
                        .setMessage("O projetor volta para a tela inicial e o modo mouse "
                                + "de fábrica, e o app Projetor é removido. Seus apps e arquivos "
                                + "não são apagados.")
                        .setPositiveButton("Remover", (d2, w) -> Sistema.restoreAndUninstall(this))
                        .setNegativeButton("Cancelar", null).show();
            }
        }).show();
    }

    private static Intent comp(String pkg, String cls) {
        return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, cls));
    }

    /**
     * The flag is added to the caller's intent each time, which is idempotent for the reused dock
     * intents. Any exception from startActivity becomes a HUD message instead of a crash.
     */
    private void open(Intent intent) {
        if (intent == null) return;
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            App.inst.controller.hud.message("Não foi possível abrir");
        }
    }

    private void updateInfo() {
        String ip = Net.ip();
        String pin = Prefs.pin(this);
        info.setText("Controle no celular  " + ip + ":8080  \u00b7  PIN " + pin);
        // Also refreshes the QR so an open panel follows IP or PIN changes.
        updateQr(ip, pin);
    }

    /**
     * Reads the highest temperature, CPU from the stateful sampler, RAM from MemoryInfo and the
     * data partition via StatFs; if StatFs throws IllegalArgumentException, storage stays -1 and
     * that value is passed to the ring.
     */
    private void updateHardware() {
        temperatureUsage.setTemperature(Temperature.readHighest());
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        cpuUsage.setUsage(hardware.readCpu());
        ramUsage.setUsage(HardwareUsage.percent(memory.availMem, memory.totalMem));
        int storage = -1;
        try {
            StatFs data = new StatFs(
                    Environment.getDataDirectory().getAbsolutePath());
            storage = HardwareUsage.percent(data.getAvailableBytes(), data.getTotalBytes());
        } catch (IllegalArgumentException e) {
            Log.w("Projetor", "Armazenamento indisponível", e);
        }
        storageUsage.setUsage(storage);
    }

    private void applyHardwareVisibility() {
        // Removing first prevents two self-reposting chains when this runs again while already
        // visible, as on each resume.
        handler.removeCallbacks(hardwareTick);
        hardware.resetCpu();
        boolean visible = Prefs.showHardware(this);
        hardwarePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            cpuUsage.setUsage(-1);
            handler.post(hardwareTick);
            // Passes false here, whereas the menu's Testar button passes true.
            App.inst.testInternet(false);
        } else {
            App.inst.cancelInternetTest();
        }
    }

    /**
     * Refuses while the panel is hidden or a test is running; a stored speed below 0 means no test
     * has been recorded yet.
     */
    private void testInternet() {
        if (!Prefs.showHardware(this)) {
            App.inst.controller.hud.message("Mostre os gráficos para testar a internet.");
            return;
        }
        if (App.inst.testingInternet) {
            App.inst.controller.hud.message("Teste de internet em andamento…");
            return;
        }
        String previous = Prefs.downloadKbps(this) < 0 ? "Nenhum teste realizado."
                : "Último teste: " + UsageRing.speedText(Prefs.downloadKbps(this))
                        + " Mbps em " + Prefs.downloadCheckedAt(this) + ".";
        dialog().setTitle("Testar velocidade da internet")
                .setMessage(previous + "\n\nO teste estima o download de 20MB pela Cloudflare. "
                        + "Pode afetar vídeos em reprodução.")
                .setPositiveButton("Testar", (d, i) -> App.inst.testInternet(true))
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Static so test code can report from any thread; it stops for a destroyed or finishing
     * screen. The ring shows loading during a test and the stored result otherwise. The
     * announcement dialog appears only when the window has focus, so a result arriving while
     * another app or a dialog is in front only updates the ring.
     */
    static void refreshInternet(String announcement) {
        HomeActivity home = current;
        if (home == null || home.isDestroyed() || home.isFinishing()) return;
        home.runOnUiThread(() -> {
            if (App.inst.testingInternet) {
                home.internetUsage.setLoading();
            } else {
                home.internetUsage.setSpeed(
                        Prefs.downloadKbps(home), Prefs.downloadCheckedAt(home));
            }
            if (announcement != null && home.hasWindowFocus()) {
                home.dialog().setTitle("Velocidade da internet")
                        .setMessage(announcement)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
