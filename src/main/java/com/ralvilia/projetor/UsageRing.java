/*
 * A View that draws a circular gauge with a centred value, an optional unit line and a label below
 * it. Each setter sets the fill percent (-1 draws no arc), the value text, the unit and the
 * accessibility description, then invalidates; onDraw renders that state. In loading mode, onDraw
 * replaces the value with animated dots and schedules its own redraw every 400 ms.
 */
package com.ralvilia.projetor;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

final class UsageRing extends View {
    private static final String[] LOADING_DOTS = { ".", "..", "..." };
    private static final ArgbEvaluator COLORS = new ArgbEvaluator();
    private final String label; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The arc is drawn only when percent is above 0, so both -1 and 0 show just the background
     * ring.
     */
    private final RectF arc = new RectF(); private int percent = -1; private String valueText = "—";
    private String unit; private boolean reverseColors, loading; private long loadingStartedAt;

    UsageRing(Context c, String label) { super(c); this.label = label; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); setUsage(-1); }
    void setUsage(int p) { reverseColors=false; loading=false; percent=p; valueText=p<0?"—":p+"%"; unit=null; setContentDescription(label+": "+(p<0?"indisponível":p+"% em uso")); invalidate(); }
    /**
     * The value is in thousandths of a Mbps, and 15,000 fills the ring: 7,500 gives round(50.0) =
     * 50%. reverseColors makes faster speeds greener.
     */
    void setSpeed(int value, String testedAt) { reverseColors=true; loading=false; percent=value<0?-1:(int)Math.min(100,Math.round(value/150.0)); valueText=value<0?"—":speedText(value); unit="Mbps"; setContentDescription(value<0?"Internet: sem teste":"Internet: "+valueText+" Mbps, último teste em "+testedAt); invalidate(); }
    /**
     * The fill is relative to Temperature.GRAPH_SCALE, and the text rounds to whole degrees:
     * 45,600 shows "46".
     */
    void setTemperature(int millidegrees) { reverseColors=false; loading=false; percent=millidegrees<0?-1:Math.min(100,Math.round(millidegrees*100f/Temperature.GRAPH_SCALE)); valueText=millidegrees<0?"—":Integer.toString(Math.round(millidegrees/1000f)); unit="°C"; setContentDescription(millidegrees<0?"Temperatura indisponível":"Maior temperatura entre CPU e GPU: "+valueText+" graus Celsius"); invalidate(); }

    /**
     * Below 10,000 one decimal is kept (9,870 gives "9.9"); otherwise the value is rounded to an
     * integer (12,340 gives "12"). Locale.ROOT keeps the decimal point as a dot.
     */
    static String speedText(int value) { return value<10_000?String.format(Locale.ROOT,"%.1f",value/1000.0):Long.toString(Math.round(value/1000.0)); }
    /**
     * The start time is kept when the view is already loading, so repeated calls do not restart
     * the dot animation.
     */
    void setLoading() { if (!loading) loadingStartedAt=SystemClock.uptimeMillis(); loading=true; percent=-1; valueText="."; unit=null; setContentDescription("Internet: teste em andamento"); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is the elapsed time divided by 400, modulo 3: at 1,000 ms it is frame 2, which
        // shows "...". Redraws keep coming until a setter clears loading.
        if (loading) { long frame=(SystemClock.uptimeMillis()-loadingStartedAt)/400; valueText=LOADING_DOTS[(int)(frame%LOADING_DOTS.length)]; postInvalidateDelayed(400); }
        // The ring's diameter is 38 dp at most and shrinks to the view width minus 12 dp.
        float cx=getWidth()/2f, size=Math.min(Ui.dp(38f), getWidth()-Ui.dp(12f)), stroke=Ui.dp(3f), top=Ui.dp(4f);
        arc.set(cx-size/2,top,cx+size/2,top+size);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(Ui.SOFT); canvas.drawOval(arc,paint);
        // The arc starts at the top (-90°) and sweeps percent × 3.6 degrees clockwise: 25% gives
        // 90°.
        if (percent>0) { paint.setColor(usageColor()); canvas.drawArc(arc,-90,percent*3.6f,false,paint); }
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Ui.w600); paint.setTextSize(Ui.dp(13f)); paint.setColor(Ui.TEXT);
        // Offsetting by half of ascent + descent centres the text's glyphs vertically on the
        // ring's centre.
        float y=arc.centerY()-(paint.ascent()+paint.descent())/2f;
        // Values with a unit shrink to fit inside the ring and sit above the unit line.
        if (unit!=null) { float w=paint.measureText(valueText); if(w>size-Ui.dp(6f)) paint.setTextSize(paint.getTextSize()*(size-Ui.dp(6f))/w); y=arc.centerY()-Ui.dp(1f); }
        canvas.drawText(valueText,cx,y,paint);
        if (unit!=null) { paint.setTextSize(Ui.dp(9f)); canvas.drawText(unit,cx,arc.centerY()+Ui.dp(10f),paint); }
        paint.setTypeface(Ui.w500); paint.setTextSize(Ui.dp(13f)); paint.setColor(Ui.MUTED); canvas.drawText(label,cx,top+size+Ui.dp(21f),paint);
    }

    /**
     * Blends from green at level 0 to the middle colour at 50 and the high colour at 100. With
     * reverseColors a speed of 80% becomes level 20, which is 0.4 of the way from green to the
     * middle colour.
     */
    private int usageColor() {
        int level = reverseColors ? 100 - percent : percent;
        int middle = Ui.dark ? 0xffffd65c : 0xffa87900;
        int high = Ui.dark ? 0xffff6b6b : 0xffc13f4c;
        return level<=50
                ? (int)COLORS.evaluate(level/50f,0xff008a32,middle)
                : (int)COLORS.evaluate((level-50)/50f,middle,high);
    }
}
