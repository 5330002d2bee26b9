/*
 * Renders text as a QR code bitmap with the ZXing writer. The encoder returns a module matrix
 * scaled to the requested size, which is copied pixel by pixel into an opaque ARGB bitmap.
 */
package com.ralvilia.projetor;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** Código QR do endereço do controle. */
final class Qr {
    private Qr() {
    }

    /** QR de text em preto sobre branco, sizePx × sizePx com margin módulos de borda; null se não couber. */
    static Bitmap bitmap(String text, int sizePx, int margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, margin);
        // UTF-8 lets accented text encode as written.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            // Width and height are read from the matrix rather than assumed to equal sizePx.
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
