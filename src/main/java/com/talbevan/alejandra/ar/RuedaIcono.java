/*
 * Draws a small line icon into any bounds by mapping a 24-by-24 design space onto them, so
 * coordinates and stroke width grow with the bounds. draw first checks whether simbolo is a short
 * code that starts with a digit, Ø or M, and if so writes it as text. Otherwise it picks a
 * pictogram from substrings of id, falling back to a default figure. The single Paint carries the
 * color, alpha and color filter set through the Drawable methods.
 */
package com.talbevan.alejandra.ar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Icono lineal, 24×24, de un solo grosor. */
final class RuedaIcono extends Drawable {
    private final String id;
    private final String simbolo;
    /**
     * Shared by every shape; the text branch switches it to FILL only while the text is drawn.
     */
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

    RuedaIcono(String id, String simbolo, int color) {
        this.id = id;
        this.simbolo = simbolo;
        pincel.setColor(color);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(1.7f);
        pincel.setStrokeCap(Paint.Cap.ROUND);
        pincel.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Coordinates come as x,y pairs. The first pair starts the path and each later pair adds a
     * segment, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void linea(Canvas c, float... pt) {
        Path p = new Path();
        p.moveTo(pt[0], pt[1]);
        for (int i = 2; i < pt.length; i += 2) p.lineTo(pt[i], pt[i + 1]);
        c.drawPath(p, pincel);
    }

    @Override
    public void draw(Canvas c) {
        // Restoring to this count at the end undoes the translate and scale, so later drawing on
        // the same canvas is unaffected.
        int g = c.save();
        c.translate(getBounds().left, getBounds().top);
        c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // One leading digit, Ø or M followed by up to seven more allowed characters, so symbols of
        // one to eight characters such as "M8" are drawn as text.
        if (simbolo.matches("[0-9\u00d8M][0-9A-Za-z\u00d8.,\u00d7 /-]{0,7}")) {
            pincel.setStyle(Paint.Style.FILL);
            pincel.setTextAlign(Paint.Align.CENTER);
            // Up to four characters use size 11 in design units and longer ones use size 8. The
            // point (12,16) is the horizontal centre and the baseline.
            pincel.setTextSize(simbolo.length() <= 4 ? 11f : 8f);
            c.drawText(simbolo, 12f, 16f, pincel);
            // Needed because the same Paint strokes the shapes on the next draw call.
            pincel.setStyle(Paint.Style.STROKE);
        } else if (id.contains("salir")) {
            linea(c, 10, 3, 4, 3, 4, 21, 10, 21);
            linea(c, 10, 12, 22, 12, 18, 8);
            linea(c, 22, 12, 18, 16);
        } else if (id.contains("borrar")) {
            linea(c, 5, 6, 19, 6);
            linea(c, 9, 6, 9, 3, 15, 3, 15, 6);
            linea(c, 7, 6, 8, 21, 16, 21, 17, 6);
            linea(c, 10, 10, 10, 17);
            linea(c, 14, 10, 14, 17);
        } else if (id.contains("foto")) {
            linea(c, 3, 7, 7, 7, 9, 4, 15, 4, 17, 7, 21, 7, 21, 20, 3, 20, 3, 7);
            c.drawCircle(12, 13, 4, pincel);
        } else if (id.contains("sonido")) {
            linea(c, 3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15, 3, 9);
            c.drawArc(12, 6, 21, 18, -70, 140, false, pincel);
        } else if (id.contains("vibracion") || id.contains("movil")) {
            c.drawRoundRect(7, 3, 17, 21, 2, 2, pincel);
            linea(c, 10, 18, 14, 18);
            linea(c, 3, 8, 2, 12, 3, 16);
            linea(c, 21, 8, 22, 12, 21, 16);
        } else if (id.contains("ayuda") || id.contains("detalles")) {
            c.drawCircle(12, 12, 9, pincel);
            linea(c, 12, 11, 12, 17);
            c.drawPoint(12, 7, pincel);
        } else if (id.contains("luminarias")) {
            c.drawRoundRect(3, 7, 21, 17, 3, 3, pincel);
            linea(c, 6, 10, 18, 10);
            linea(c, 6, 14, 18, 14);
        } else if (id.contains("elementos") || id.contains("complemento")) {
            c.drawRoundRect(4, 4, 20, 20, 3, 3, pincel);
            linea(c, 9, 8, 9, 12);
            linea(c, 15, 8, 15, 12);
            c.drawArc(8, 10, 16, 18, 0, 180, false, pincel);
        } else if (id.contains("altura") || id.contains("montaje") || id.contains("techo") || id.contains("varilla")) {
            linea(c, 3, 4, 21, 4);
            linea(c, 7, 4, 7, 16, 17, 16, 17, 4);
            linea(c, 4, 20, 20, 20);
        } else if (id.startsWith("colocar")) {
            c.drawCircle(12, 12, 8, pincel);
            linea(c, 12, 2, 12, 7);
            linea(c, 12, 17, 12, 22);
            linea(c, 2, 12, 7, 12);
            linea(c, 17, 12, 22, 12);
        } else if (id.startsWith("editar")) {
            linea(c, 4, 17, 16, 5, 20, 9, 8, 21, 3, 22, 4, 17);
            linea(c, 13, 8, 17, 12);
        } else if (id.startsWith("material")) {
            linea(c, 3, 7, 12, 3, 21, 7, 12, 11, 3, 7);
            linea(c, 3, 12, 12, 16, 21, 12);
            linea(c, 3, 17, 12, 21, 21, 17);
        } else if (id.startsWith("obstaculos")) {
            linea(c, 3, 8, 3, 3, 8, 3);
            linea(c, 16, 3, 21, 3, 21, 8);
            linea(c, 21, 16, 21, 21, 16, 21);
            linea(c, 8, 21, 3, 21, 3, 16);
            c.drawRect(8, 8, 16, 16, pincel);
        } else if (id.startsWith("ramales")) {
            c.drawCircle(6, 4, 2, pincel);
            c.drawCircle(18, 4, 2, pincel);
            c.drawCircle(6, 20, 2, pincel);
            linea(c, 6, 6, 6, 18);
            linea(c, 18, 6, 18, 9, 6, 15);
        } else if (id.equals("mas")) {
            c.drawCircle(5, 12, 1, pincel);
            c.drawCircle(12, 12, 1, pincel);
            c.drawCircle(19, 12, 1, pincel);
        } else {
            c.drawCircle(12, 12, 8, pincel);
            c.drawCircle(12, 12, 3, pincel);
            linea(c, 12, 1, 12, 4);
            linea(c, 12, 20, 12, 23);
            linea(c, 1, 12, 4, 12);
            linea(c, 20, 12, 23, 12);
        }
        c.restoreToCount(g);
    }

    @Override
    public void setAlpha(int a) {
        pincel.setAlpha(a);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        pincel.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
