package com.talbevan.alejandra.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult;
import com.google.mediapipe.tasks.vision.interactivesegmenter.InteractiveSegmenter;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Separa una pieza de la imagen con {@code InteractiveSegmenter} en modo
 * clic sobre un píxel.
 *
 * <p>Todo corre en un único hilo ({@code escaneo-segmentador}): la carga del
 * modelo, cada segmentación y el cierre se ejecutan en orden.
 *
 * <p>El segmentador usa el delegado CPU.
 */
final class EscaneoSegmentador {

    /** Asset del modelo .tflite. */
    static final String MODELO = "escaneo/magic_touch.tflite";

    /** Recepción del resultado de una segmentación, desde el hilo. */
    interface Resultado {
        /** {@code mascara} null si el segmentador no pudo / no hay máscara. */
        void listo(float[] mascara, int ancho, int alto, long ms, String error);
    }

    /**
     * Preparing, segmenting and closing all run in order on this one thread, so a segmentation
     * queued right after preparar() only runs once loading has finished or failed.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "escaneo-segmentador"));

    private volatile InteractiveSegmenter seg;
    private volatile boolean preparado = false;
    private volatile boolean roto = false;
    private volatile String error = null;
    private volatile long msPreparar = -1;

    /** Carga diferida (fuera del hilo UI): asset + InteractiveSegmenter CPU. */
    void preparar(Context ctx) {
        // The queued task keeps the application context rather than the Context passed in.
        Context app = ctx.getApplicationContext();
        hilo.execute(() -> {
            long t0 = SystemClock.uptimeMillis();
            try {
                BaseOptions base = BaseOptions.builder()
                        .setModelAssetPath(MODELO)
                        .setDelegate(Delegate.CPU)
                        .build();
                seg = InteractiveSegmenter.createFromOptions(app,
                        InteractiveSegmenter.InteractiveSegmenterOptions.builder()
                                .setBaseOptions(base)
                                .setOutputConfidenceMasks(true)   // sólo máscaras de confianza, sin category mask
                                .setOutputCategoryMask(false)
                                .build());
                // Set only after seg is assigned, so a thread that sees preparado true also sees
                // the segmenter.
                preparado = true;
            } catch (Throwable t) {
                // preparado stays false here, so a failed load reads as not ready and not
                // available. Before loading ends, it reads as not ready but available.
                roto = true;
                error = String.valueOf(t);
            }
            msPreparar = SystemClock.uptimeMillis() - t0;
            ArLog.d("ESCANEO-APARATO segmentador " + (preparado ? "listo" : "NO disponible: " + error)
                    + " en " + msPreparar + " ms");
        });
    }

    boolean preparado() { return preparado; }

    /** Falso sólo si la carga del segmentador falló. */
    boolean disponible() { return !roto; }

    String error() { return error; }

    /**
     * Segmenta el punto (ancla (x,y) en píxeles del bitmap): de todas las
     * máscaras devueltas elige la de mayor confianza en ese punto.
     */
    void segmentar(Bitmap copiaVista, float x, float y, Resultado resultado) {
        hilo.execute(() -> {
            long t0 = SystemClock.uptimeMillis();
            // Read the volatile field once so the null check and the use below see the same
            // instance.
            InteractiveSegmenter s = seg;
            if (s == null) {
                resultado.listo(null, 0, 0, 0, error != null ? error : "segmentador no disponible");
                return;
            }
            try {
                MPImage image = new BitmapImageBuilder(copiaVista).build();
                // The region of interest takes normalized coordinates, so x=320 on a 640-wide
                // bitmap becomes 0.5.
                ImageSegmenterResult result = s.segment(image,
                        InteractiveSegmenter.RegionOfInterest.create(NormalizedKeypoint.create(
                                x / copiaVista.getWidth(), y / copiaVista.getHeight())));
                if (!result.confidenceMasks().isPresent() || result.confidenceMasks().get().isEmpty()) {
                    resultado.listo(null, 0, 0, 0, "sin mascara");
                    return;
                }
                float[] mejor = null;
                int mw = 0, mh = 0;
                // A starting value of -1 lets the first mask win unless its value at the point is
                // -1 or lower.
                float mejorConf = -1;
                for (MPImage m : result.confidenceMasks().get()) {
                    int ancho = m.getWidth(), alto = m.getHeight();
                    // The mask's raw bytes are read in native order as floats, one per mask pixel.
                    FloatBuffer buf = ByteBufferExtractor.extract(m)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    float[] mask = new float[ancho * alto];
                    buf.get(mask);
                    // La mejor máscara es la de mayor confianza en el punto
                    // pulsado, escalado a la resolución de la máscara.
                    int px = Math.min(ancho - 1, Math.max(0, Math.round(ancho * x / copiaVista.getWidth())));
                    // Scale the tap to the mask size. For x=512 on a 1024-wide bitmap with a
                    // 256-wide mask, px is 128. Clamping keeps x equal to the width in range (256
                    // becomes 255).
                    int py = Math.min(alto - 1, Math.max(0, Math.round(alto * y / copiaVista.getHeight())));
                    float conf = mask[py * ancho + px];
                    // Strictly greater, so on a tie the earlier mask is kept.
                    if (conf > mejorConf) { mejor = mask; mw = ancho; mh = alto; mejorConf = conf; }
                }
                // The callback runs on the segmenter thread, not on the UI thread.
                resultado.listo(mejor, mw, mh, SystemClock.uptimeMillis() - t0, null);
            } catch (Throwable t) {
                resultado.listo(null, 0, 0, SystemClock.uptimeMillis() - t0, String.valueOf(t));
            }
        });
    }

    /** Cierre ordenado: libera el modelo y su hilo. */
    void cerrar() {
        // Close is queued behind any pending segmentations, so none of them runs on a closed
        // model. After shutdown, later preparar() or segmentar() calls are rejected.
        hilo.execute(() -> {
            try {
                if (seg != null) seg.close();
            } catch (Throwable ignorado) {}
            seg = null;
        });
        hilo.shutdown();
    }
}
