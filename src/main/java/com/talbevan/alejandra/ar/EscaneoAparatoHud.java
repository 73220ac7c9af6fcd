package com.talbevan.alejandra.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

/**
 * Dibujo del HUD del escaneo de aparatos: pasos con nombre, instrucción, aviso de
 * error, retícula, flecha lateral y el contador de fotos con barra de progreso.
 */
final class EscaneoAparatoHud extends View {

    private static final int AZUL = 0xFF2563EB;
    private static final int VERDE = 0xFF16A34A;
    private static final int AMBAR = 0xEED97706;
    private static final int ROJO = 0xEEDC2626;
    private static final int GRIS = 0x99334155;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private static final String[] PASOS = {"Apunta", "Rodea", "Desde arriba"};
    static final int ERROR_NINGUNO = 0;
    /** Error grave: se pinta en rojo. */
    static final int ERROR_GRAVE = 2;
    /** Aviso: se pinta en ámbar. */
    static final int ERROR_AVISO = 1;

    private int paso = 1;
    private String instruccion = "";
    private String error = null;
    private int nivelError = ERROR_NINGUNO;
    private boolean reticula = true;
    /** Flecha lateral: -1 izquierda, +1 derecha, 0 ninguna. */
    private int flecha = 0;

    private int nFotos = 0;
    private int objetivoFotos = 24;
    private float progreso = 0f;
    private boolean contador = false;

    /** Fin del destello (uptimeMillis): hasta entonces se pinta un velo blanco. */
    private long destelloHasta = 0;

    /** Silueta de la malla y la matriz con la que se dibuja. */
    private Bitmap silueta;
    private final Matrix siluetaMatriz = new Matrix();
    /** Lazo de cobertura en coordenadas de vista: pares x,y de una polilínea abierta. Null = sin lazo. */
    private float[] lazo;

    /** Muestra el aviso «Preparando…» en el centro. */
    private boolean preparando = false;

    /** Hueco bajo el contador, en píxeles. */
    private int margenInferiorPx = 0;

    EscaneoAparatoHud(Context context) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(4 * density, 0, density, 0xCC000000);
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
    }

    private float dp(float value) {
        return value * density;
    }

    void setPaso(int newPaso) {
        if (newPaso == paso) return;
        paso = newPaso;
        invalidate();
    }

    void setInstruccion(String text) {
        if (text == null || text.equals(instruccion)) return;
        instruccion = text;
        invalidate();
    }

    void setError(String text, int nivel) {
        // Redraws only if text or level changed. A null text always forces level NINGUNO.
        if ((text == null ? error == null : text.equals(error)) && nivel == nivelError) return;
        error = text;
        nivelError = text == null ? ERROR_NINGUNO : nivel;
        invalidate();
    }

    void setReticula(boolean on) {
        if (on == reticula) return;
        reticula = on;
        invalidate();
    }

    void setFlecha(int direccion) {
        if (direccion == flecha) return;
        flecha = direccion;
        invalidate();
    }

    void setContador(boolean visible, int n, int objetivo, float prog) {
        // Progress changes under half a percent do not redraw, because the label shows whole
        // percents.
        if (visible == contador && n == nFotos && objetivo == objetivoFotos
                && Math.abs(prog - progreso) < 0.005f) return;
        contador = visible;
        nFotos = n;
        objetivoFotos = objetivo;
        progreso = prog;
        invalidate();
    }

    /** Hueco reservado bajo el contador, en píxeles. */
    void setMargenInferior(int px) {
        if (px == margenInferiorPx) return;
        margenInferiorPx = px;
        invalidate();
    }

    /** Velo blanco de 140 ms que se apaga solo. */
    void destello() {
        destelloHasta = SystemClock.uptimeMillis() + 140;
        postInvalidateOnAnimation();
    }

    /** Silueta de la malla (null = sin silueta); la matriz, si la hay, se copia. */
    void setSilueta(Bitmap bitmap, Matrix proyeccion) {
        silueta = bitmap;
        // A null matrix keeps the previous one.
        if (proyeccion != null) siluetaMatriz.set(proyeccion);
        invalidate();
    }

    /** Lazo de cobertura: polilínea de puntos de pantalla, pares x,y. */
    void setLazo(float[] xy) {
        // The array is stored without copying.
        lazo = xy;
        invalidate();
    }

    /** Muestra u oculta el aviso «Preparando…». */
    void setPreparando(boolean on) {
        if (on == preparando) return;
        preparando = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        float y = dp(14);
        y = pasos(canvas, w, y);

        y += dp(10);
        // An empty instruction draws no box, but the 8 dp gap is still added.
        y = texto(canvas, instruccion, 21, true, 0xB3000000, w, y) + dp(8);
        if (error != null) {
            // Rojo para errores graves; ámbar para avisos.
            texto(canvas, error, 20, true, nivelError == ERROR_GRAVE ? ROJO : AMBAR, w, y);
        }

        if (silueta != null) {
            paint.setFilterBitmap(true);
            paint.setAlpha(255);   // la silueta lleva su propia transparencia
            canvas.drawBitmap(silueta, siluetaMatriz, paint);
        }
        // El lazo se pinta encima de la silueta.
        if (lazo != null && lazo.length >= 4) {
            Path path = new Path();
            path.moveTo(lazo[0], lazo[1]);
            for (int i = 2; i + 1 < lazo.length; i += 2) path.lineTo(lazo[i], lazo[i + 1]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(4));
            paint.setColor(0xFF22D3EE);
            canvas.drawPath(path, paint);
        }
        if (reticula) reticula(canvas, w / 2f, h / 2f);
        if (preparando) {
            float cw = dp(200), ch = dp(56);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xE60F172A);
            RectF r = new RectF(
                    w / 2f - cw / 2f, h / 2f - ch / 2f, w / 2f + cw / 2f, h / 2f + ch / 2f);
            canvas.drawRoundRect(r, dp(16), dp(16), paint);
            textPaint.setTextSize(dp(20));
            textPaint.setFakeBoldText(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Shows 0 to 3 dots, changing every 300 ms, in a 1.2 s cycle. The 100 ms redraw below
            // keeps it moving.
            long tick = (SystemClock.uptimeMillis() / 300) % 4;
            canvas.drawText("Preparando" + "...".substring(0, (int) Math.min(3, tick)), w / 2f, h / 2f + dp(7), textPaint);
            // Alignment is restored because the same TextPaint is reused by every drawing helper.
            textPaint.setTextAlign(Paint.Align.LEFT);
            postInvalidateDelayed(100);
        }
        if (flecha != 0) flecha(canvas, w, h, flecha);
        if (contador) contadorYProgreso(canvas, w, h - margenInferiorPx);

        // Velo blanco del destello, encima de todo.
        long velo = destelloHasta - SystemClock.uptimeMillis();
        if (velo > 0) {
            paint.setStyle(Paint.Style.FILL);
            // The remaining time maps to alpha 0..200: 70 ms left gives alpha 100 over white.
            paint.setColor(((int) (velo * 200 / 140f)) << 24 | 0xFFFFFF);
            canvas.drawRect(0, 0, w, h, paint);
            postInvalidateOnAnimation(); // sigue animando mientras dure el destello
        }
    }

    /** Pasos 1-2-3 en cápsulas; el paso actual se colorea, los pasados se marcan con un check. Devuelve la y donde acaba. */
    private float pasos(Canvas canvas, int w, float y) {
        float margen = dp(10);
        float sep = dp(6);
        float cap = (w - margen * 2 - sep * 2) / 3f;
        float capH = dp(34);
        textPaint.setTextSize(dp(14));
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 3; i++) {
            int n = i + 1;
            // With step 4, all three capsules show as done.
            boolean hecho = paso > n;
            boolean actual = paso == n;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(actual ? AZUL : hecho ? VERDE : GRIS);
            float cx = margen + i * (cap + sep);
            RectF r = new RectF(cx, y, cx + cap, y + capH);
            canvas.drawRoundRect(r, capH / 2f, capH / 2f, paint);
            String tag = (hecho ? "✓ " : n + " ") + PASOS[i];
            // Centres the text vertically by shifting the baseline half of ascent plus descent.
            canvas.drawText(tag, cx + cap / 2f, y + capH / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        return y + capH;
    }

    /** Caja de color con el texto partido. Devuelve la y donde acaba la caja. */
    private float texto(Canvas canvas, String text, int sp, boolean negrita, int color, int w, float y) {
        if (text == null || text.isEmpty()) return y;
        float margen = dp(12);
        float pad = dp(10);
        textPaint.setTextSize(dp(sp));
        textPaint.setFakeBoldText(negrita);
        // Width is kept at least 1 so a very narrow view still builds a layout.
        int ancho = Math.max(1, (int) (w - margen * 2 - pad * 2));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, ancho)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        float caja = layout.getHeight() + pad * 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        RectF r = new RectF(margen, y, w - margen, y + caja);
        canvas.drawRoundRect(r, dp(14), dp(14), paint);
        canvas.save();
        canvas.translate(margen + pad, y + pad);
        layout.draw(canvas);
        canvas.restore();
        return y + caja;
    }

    /** Cruz de puntería discreta en el centro de pantalla. */
    private void reticula(Canvas canvas, float cx, float cy) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setColor(0xEEFFFFFF);
        float r = dp(26);
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawLine(cx - r - dp(12), cy, cx - r + dp(8), cy, paint);
        canvas.drawLine(cx + r - dp(8), cy, cx + r + dp(12), cy, paint);
        canvas.drawLine(cx, cy - r - dp(12), cx, cy - r + dp(8), paint);
        canvas.drawLine(cx, cy + r - dp(8), cx, cy + r + dp(12), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, dp(3), paint);
    }

    /** Flecha lateral que oscila para indicar hacia dónde seguir. */
    private void flecha(Canvas canvas, int w, int h, int direccion) {
        long t = SystemClock.uptimeMillis();
        float vibra = (float) Math.sin(t / 180.0) * dp(6);
        // The offset is mirrored on the right side so both arrows sway the same way relative to
        // their edge.
        float cx = direccion < 0 ? dp(40) + vibra : w - dp(40) - vibra;
        float cy = h / 2f;
        float lado = dp(26);
        Path p = new Path();
        // The tip points toward direccion, and the base sits 0.6 of a side behind it.
        p.moveTo(cx + direccion * lado, cy);
        p.lineTo(cx - direccion * lado * 0.6f, cy - lado);
        p.lineTo(cx - direccion * lado * 0.6f, cy + lado);
        p.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xEEFACC15);
        canvas.drawPath(p, paint);
        textPaint.setTextSize(dp(13));
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("sigue por aquí", direccion < 0 ? dp(56) : w - dp(56), cy + lado + dp(20), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Redraws every 40 ms while the arrow is shown to keep it oscillating.
        postInvalidateDelayed(40);
    }

    /** Contador grande + barra de progreso, sobre {@code yBase}. */
    private void contadorYProgreso(Canvas canvas, int w, float yBase) {
        float margen = dp(16);
        float barraH = dp(10);
        // The bar sits 12 dp above yBase, which already excludes the bottom margin.
        float barraY = yBase - dp(12) - barraH;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawRoundRect(new RectF(margen, barraY, w - margen, barraY + barraH), barraH / 2, barraH / 2, paint);
        // Turns green only at full progress.
        paint.setColor(progreso >= 1f ? VERDE : AZUL);
        // Width is at least 2 % so an empty bar is still visible.
        float ancho = (w - margen * 2) * Math.max(0.02f, progreso);
        canvas.drawRoundRect(new RectF(margen, barraY, margen + ancho, barraY + barraH), barraH / 2, barraH / 2, paint);

        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(44));
        canvas.drawText(nFotos + " / " + objetivoFotos, w / 2f, barraY - dp(12), textPaint);
        textPaint.setTextSize(dp(15));
        canvas.drawText(Math.round(progreso * 100) + " %", w - margen - dp(22), barraY - dp(12) - dp(4), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
