/*
 * Draws the arrow for the phone cursor on every onDraw: a white filled path with a dark stroke on
 * top, scaled to the view's current width and height.
 */
package com.ralvilia.projetor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Seta do cursor do celular: clara com contorno escuro, visível sobre qualquer fundo. */
final class CursorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    CursorView(Context c) {
        super(c);
        // Round joins keep the outline's sharp corners from forming spikes.
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // edge insets the path by the stroke width, so the outline is not cut off at the view's
        // borders.
        float w = getWidth(), h = getHeight(), edge = Ui.dp(1.5f);
        // Tip at the top left, where the tap lands.
        arrow.reset();
        arrow.moveTo(edge, edge);
        arrow.lineTo(edge, h * 0.78f);
        arrow.lineTo(w * 0.36f, h * 0.62f);
        arrow.lineTo(w - edge, h * 0.62f);
        arrow.close();
        // Fill first, then stroke the same path, so the outline is drawn over the white.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(arrow, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(edge);
        paint.setColor(0xFF1D1D1F);
        canvas.drawPath(arrow, paint);
    }
}
