/*
 * Builds the app's look in code: init reads screen density, loads five weights of a variable font
 * and fills the static palette through applyTheme, and the helpers then read those shared statics.
 * Helpers create views and drawables (rounded and glass panels, a layered wallpaper, text, icons,
 * rows, columns, spacers) sized through dp, and wire focus handlers that scale, raise and outline
 * views. appColor picks an accent per package, first from a fixed table, then from the icon's
 * dominant hue, then from a small palette, and onColor picks readable text for it. init must run
 * first, since WALLPAPER stays null and density stays 1 until then.
 */
package com.ralvilia.projetor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

final class Ui {

    // Paleta do tema atual, preenchida por applyTheme
    static int BG, CARD, TEXT, MUTED, SOFT, ACCENT, RING, GLASS, GLASS_EDGE, FOCUS_BG;
    /**
     * Fixed blue that applyTheme never changes, unlike ACCENT.
     */
    static final int ACCENT_DARK = 0xFF0A84FF;
    /**
     * Theme chosen by the last applyTheme call; wallpaper and grain branch on it.
     */
    static boolean dark;
    static Typeface w300, w400, w500, w600, w700;
    /**
     * Stays 1 until init, so dp calls made earlier return unscaled pixel counts.
     */
    static float density = 1f;

    /** Marca de serviço = IDENTIDADE (cores vivas), não glifo chapado */
    private static final Map<String, Integer> BRAND = new HashMap<>();

    static {
        BRAND.put("com.google.android.youtube.tv", 0xFFFF3B30);
        BRAND.put("com.netflix.mediaclient", 0xFF1C1C1E);
        BRAND.put("com.disney.disneyplus", 0xFF0A3D91);
        BRAND.put("com.amazon.amazonvideo.livingroom", 0xFF00A8E1); // Prime Video
        BRAND.put("com.globo.globotv", 0xFFFF2D55);           // Globoplay
        BRAND.put("com.spotify.tv.android", 0xFF1DB954);
        BRAND.put("com.espn.score_center", 0xFFFF9500);
        BRAND.put("com.tcl.browser", 0xFF5856D6);
        BRAND.put("tv.aovivo", 0xFF5E5CE6);
    }

    private Ui() {}

    /**
     * Order matters: density is read first so every later dp call scales correctly, then the
     * fonts, then the palette from the boolean Prefs.dark returns.
     */
    static void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        w300 = font(c, 300); w400 = font(c, 400); w500 = font(c, 500);
        w600 = font(c, 600); w700 = font(c, 700);
        applyTheme(Prefs.dark(c));
    }

    /** Paletas clara e escura; toda cor da UI lê destes campos. */
    static void applyTheme(boolean d) {
        // Only sets the statics; drawables already built keep the colors they copied, so they show
        // the new palette only once rebuilt.
        dark = d;
        if (d) {
            BG = 0xFF000000; CARD = 0xFF1C1C1E; TEXT = 0xFFF5F5F7; MUTED = 0xFF98989D; SOFT = 0xFF2C2C2E;
            ACCENT = 0xFF0A84FF; RING = 0xFFFFFFFF; GLASS = 0xB32C2C2E; GLASS_EDGE = 0x26FFFFFF; FOCUS_BG = 0xFF48484A;
            WALLPAPER = new int[]{0xFF0B1022, 0xFF140E22, 0xFF050507};
        } else {
            BG = 0xFFF5F5F7; CARD = 0xFFFFFFFF; TEXT = 0xFF1D1D1F; MUTED = 0xFF6E6E73; SOFT = 0xFFE8E8ED;
            // In light mode the focus ring reuses the text color and FOCUS_BG equals the card
            // color.
            ACCENT = 0xFF007AFF; RING = TEXT; GLASS = 0xB3FFFFFF; GLASS_EDGE = 0x80FFFFFF; FOCUS_BG = CARD;
            WALLPAPER = new int[]{0xFFE6ECFF, 0xFFF6ECF6, 0xFFFFF3E6};
        }
    }

    /**
     * Loads the bundled variable font with the given weight axis and a fixed optical size of 28;
     * if the asset fails or build returns null, falls back to system sans-serif, bold from weight
     * 600 up and normal below.
     */
    private static Typeface font(Context c, int weight) {
        Typeface tf = null;
        try {
            tf = new Typeface.Builder(c.getAssets(), "fonts/Inter.ttf")
                    .setFontVariationSettings("'wght' " + weight + ", 'opsz' 28").build();
        } catch (Exception ignored) {}
        return tf != null ? tf : Typeface.create("sans-serif", weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Rounds to the nearest pixel: with density 1.5, dp(2) gives 3 and dp(1) gives 2.
     */
    static int dp(float v) { return Math.round(v * density); }

    static int[] WALLPAPER; // cores do gradiente de fundo — applyTheme

    /**
     * Radius is given in dp and converted here, unlike glassFill, whose radius is already in
     * pixels.
     */
    static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /** Fundo: gradiente base, três brilhos radiais e grão em mosaico para evitar banding. */
    static Drawable wallpaper(Context c) {
        // Requires applyTheme to have run, since the base gradient takes its colors straight from
        // WALLPAPER.
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR, WALLPAPER);
        int glow1 = dark ? 0x804A6CF0 : 0x80A9C1FF;
        int glow2 = dark ? 0x70A04BD8 : 0x70FFC9A8;
        int glow3 = dark ? 0x6630B0C7 : 0x6699E2D0;
        GradientDrawable g1 = new GradientDrawable();
        g1.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g1.setColors(new int[]{glow1, glow1 & 0xFFFFFF});  // mesmo componente, alfa 0
        // Each glow's radius is half its layer size set below (520 in 1040, 560 in 1120, 380 in
        // 760), so the fade reaches zero at the oval's edge.
        g1.setGradientRadius(dp(520));
        g1.setShape(GradientDrawable.OVAL);
        GradientDrawable g2 = new GradientDrawable();
        g2.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g2.setColors(new int[]{glow2, glow2 & 0xFFFFFF});
        g2.setGradientRadius(dp(560));
        g2.setShape(GradientDrawable.OVAL);
        GradientDrawable g3 = new GradientDrawable();
        g3.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g3.setColors(new int[]{glow3, glow3 & 0xFFFFFF});
        g3.setGradientRadius(dp(380));
        g3.setShape(GradientDrawable.OVAL);
        // The grain bitmap is cached, so calls under the same theme reuse one bitmap.
        BitmapDrawable grain = new BitmapDrawable(c.getResources(), grain());
        grain.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // Layer order is paint order: base at the back, glows over it, grain on top; indices 1 to
        // 3 below address the three glows.
        LayerDrawable wp = new LayerDrawable(new Drawable[]{base, g1, g2, g3, grain});
        wp.setLayerSize(1, dp(1040), dp(1040));
        // Negative insets push the first glow past the top-left corner so only part of its oval
        // shows; the second is anchored bottom-right and pushed out the same way, while the third
        // sits 560dp from the left and slightly above the top.
        wp.setLayerInsetLeft(1, -dp(420));
        wp.setLayerInsetTop(1, -dp(520));
        wp.setLayerSize(2, dp(1120), dp(1120));
        wp.setLayerGravity(2, Gravity.BOTTOM | Gravity.END);
        wp.setLayerInsetRight(2, -dp(460));
        wp.setLayerInsetBottom(2, -dp(620));
        wp.setLayerSize(3, dp(760), dp(760));
        wp.setLayerInsetLeft(3, dp(560));
        wp.setLayerInsetTop(3, -dp(120));
        return wp;
    }

    /** Grão monocromático 160x160, cacheado por tema */
    private static Bitmap grainBitmap;
    private static boolean grainDark;

    /**
     * Returns the cached bitmap unless the theme changed since it was built; a switch regenerates
     * it with the other color and alpha.
     */
    private static Bitmap grain() {
        if (grainBitmap != null && grainDark == dark) return grainBitmap;
        int n = 160, alpha = dark ? 6 : 7;
        int[] px = new int[n * n];
        // A fixed seed makes the noise identical every time, so regenerating after a theme switch
        // keeps the same pattern.
        Random r = new Random(7);
        int rgb = dark ? 0xFFFFFF : 0x000000;
        for (int i = 0; i < px.length; i++) {
            // Alpha is the absolute Gaussian sample times the theme factor, capped at 16; in dark
            // mode a sample of 1.5 gives 9, and a sample of 3 gives 18, capped to 16.
            int a = Math.min((int) (Math.abs(r.nextGaussian()) * alpha), 16);
            // White specks on dark, black specks on light; the alpha goes above the 24 color bits.
            px[i] = a << 24 | rgb;
        }
        grainBitmap = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
        grainDark = dark;
        return grainBitmap;
    }

    /** Painel translúcido por cima do wallpaper */
    static GradientDrawable glass(float radiusDp) {
        // Uses the GLASS and GLASS_EDGE values current at call time.
        GradientDrawable d = round(GLASS, radiusDp);
        d.setStroke(dp(1), GLASS_EDGE); // Aresta de luz que separa do fundo
        return d;
    }

    /** Fundo de repouso do tile preenchido: gradiente translúcido da cor, vazando o wallpaper */
    private static GradientDrawable glassFill(int neon, float radius) {
        // Keeps only the color bits so the fixed alphas below replace the input alpha: 0xB0 at the
        // top fading to 0x70 at the bottom.
        int rgb = neon & 0xFFFFFF;
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xB0000000 | rgb, 0x70000000 | rgb});
        d.setCornerRadius(radius);
        d.setStroke(dp(1), 0x40FFFFFF); // contorno de luz
        return d;
    }

    static TextView text(Context c, CharSequence s, float sp, Typeface tf, int color) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTypeface(tf);
        tv.setTextColor(color);
        // Drops the font's extra top and bottom padding so text aligns by its glyphs.
        tv.setIncludeFontPadding(false);
        return tv;
    }

    static ImageView icon(Context c, int res, int sizeDp, int color) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setImageTintList(ColorStateList.valueOf(color));
        // Always gives LinearLayout params, so the size applies only inside a LinearLayout parent.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return iv;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static View space(Context c, float weight) {
        View v = new View(c);
        // Zero width plus a weight makes it take a share of leftover horizontal space in a row.
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, weight));
        return v;
    }

    static View vspace(Context c, float weight) {
        View v = new View(c);
        // Same for a column: zero height plus a weight takes a share of leftover vertical space.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, 0, weight));
        return v;
    }

    /** Ícone focável: sem fundo, só escala quando o foco entra */
    static void focusableIcon(View v, Runnable onFocus) {
        v.setFocusable(true);
        v.setClickable(true);
        // Grows to 115% over 160 ms on focus and back to 100% on blur; onFocus runs only on
        // gaining focus.
        v.setOnFocusChangeListener((t, f) -> {
            t.animate().scaleX(f ? 1.15f : 1f).scaleY(f ? 1.15f : 1f).setDuration(160).start();
            if (f && onFocus != null) onFocus.run();
        });
    }

    /** Focável: escala + ring no foco. fill 0 = contorno no bg; fill != 0 = vidro da cor no repouso, cor sólida com ring no foco */
    static void focusable(View v, GradientDrawable stateless, float scale, Runnable onFocus) {
        // A fill of 0 selects outline mode, where bg itself gets a ring on focus.
        focusable(v, stateless, scale, onFocus, 0);
    }

    static void focusable(View v, GradientDrawable bg, float scale, Runnable onFocus, int fill) {
        // Fill mode needs a non-null bg; a fill with a null bg falls back to outline mode, which
        // then only scales and raises the view.
        boolean fillFocus = fill != 0 && bg != null;
        // Resting elevation is none for filled tiles and 2dp for outlined ones; focus raises both
        // to 16dp.
        float rest = fillFocus ? 0 : dp(2);
        Drawable resting = fillFocus ? glassFill(fill, bg.getCornerRadius()) : bg; // capturado ANTES do setColor mutar o bg
        if (fillFocus) {
            // From here bg is the focused look, a solid fill with a 3dp ring in the RING color
            // read now; the resting glass is a separate drawable.
            bg.setColor(fill);
            bg.setStroke(dp(3), RING);
            v.setBackground(resting);
        }
        // In outline mode the background is not set here, so the ring toggled below shows only if
        // bg is already the view's background.
        v.setFocusable(true);
        v.setClickable(true);
        v.setElevation(rest);
        v.setOnFocusChangeListener((t, f) -> {
            if (f) {
                // Filled tiles swap whole drawables; outlined tiles change bg's stroke in place to
                // a 3dp ring.
                if (fillFocus) v.setBackground(bg);
                else if (bg != null) bg.setStroke(dp(3), RING);
                t.animate().scaleX(scale).scaleY(scale).setDuration(160).start();
                t.setElevation(dp(16));
                if (onFocus != null) onFocus.run();
            } else {
                if (fillFocus) v.setBackground(resting);
                else if (bg != null) bg.setStroke(0, 0);
                t.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                t.setElevation(rest);
            }
        });
    }

    /**
     * Fallback accents, indexed by the seed in appColor.
     */
    private static final int[] PALETTE = {
        0xFF007AFF, 0xFF34C759, 0xFFFF9500, 0xFFAF52DE, 0xFFFF2D55, 0xFF5AC8FA, 0xFFFFCC00, 0xFF30B0C7};

    /**
     * Cor de destaque do app. Marca exata quando é serviço conhecido; senão, a COR DOMINANTE
     * do próprio ícone (viva, saturada). Sem cor dominante ou sem ícone, cor da paleta
     * escolhida pela semente.
     */
    static int appColor(String pkg, Drawable icon, int fallbackSeed) {
        // Table first, then the icon's hue, then the palette; for an unknown package whose icon
        // has no vivid hue, a seed of 10 picks index 2 of the eight palette colors.
        Integer brand = BRAND.get(pkg);
        if (brand != null) return brand;
        Integer d = dominant(icon);
        if (d != null) return d;
        return PALETTE[fallbackSeed % PALETTE.length];
    }

    /** Maior faixa de matiz entre pixels opacos e saturados; null se ela tiver poucos pixels. */
    private static Integer dominant(Drawable icon) {
        // A null icon goes straight to the palette.
        if (icon == null) return null;
        try {
            // Renders the icon at 24x24, 576 pixels, so the analysis cost is fixed whatever the
            // icon's own size.
            Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            icon.setBounds(0, 0, 24, 24);
            icon.draw(cv);
            int[] n = new int[12];
            float[][] acc = new float[12][3]; // hue, sat, val — só pixels vivos (sat≥.35, val≥.25)
            float[] hsv = new float[3];
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    int p = b.getPixel(x, y);
                    // Skips pixels with alpha under 200 so transparent margins and soft edges do
                    // not count.
                    if (Color.alpha(p) < 200) continue;
                    Color.colorToHSV(p, hsv);
                    if (hsv[1] < 0.35f || hsv[2] < 0.25f) continue;
                    // Twelve 30-degree hue buckets: a hue of 200 lands in bucket 6, 359 in bucket
                    // 11.
                    int k = (int) (hsv[0] / 30f) % 12;
                    n[k]++; acc[k][0] += hsv[0]; acc[k][1] += hsv[1]; acc[k][2] += hsv[2];
                }
            }
            int best = 0;
            // Strict greater-than means ties keep the lowest bucket index.
            for (int k = 1; k < 12; k++) if (n[k] > n[best]) best = k;
            // ~2% do ícone de cor viva: abaixo disso é ruído, cai na paleta
            if (n[best] < 12) return null;
            float cnt = n[best];
            // Averages the winning bucket, then caps saturation at 0.85 and clamps value to 0.50
            // to 0.85: an average value of 0.30 becomes 0.50 and 0.95 becomes 0.85.
            return Color.HSVToColor(new float[]{acc[best][0] / cnt,
                    Math.min(0.85f, acc[best][1] / cnt), Math.max(0.50f, Math.min(0.85f, acc[best][2] / cnt))});
        } catch (RuntimeException e) {
            return null; // ícone que não desenha: segue a paleta
        }
    }

    /** Texto escuro sobre marca clara — contraste real, não fixo */
    static int onColor(int c) {
        // Weights the raw 0 to 255 channels with the standard luminance coefficients, without
        // gamma linearization; pure white gives 1.0 and gets dark text, pure blue gives about 0.07
        // and gets white.
        double lum = (0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c)) / 255d;
        return lum > 0.62 ? 0xFF1D1D1F : 0xFFFFFFFF;
    }
}
