// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Sin modelo: comprueba que el asset del modelo existe y segmenta
// haciendo crecer una región desde el punto tocado por parecido de color con ese punto.
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import android.content.Context;

import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Optional;

public final class InteractiveSegmenter {
    /** Distancia RGB (euclídea, de 0 a 441) por debajo de la cual un píxel se parece al tocado. */
    static final float UMBRAL_COLOR = 60f;

    private final boolean mascarasConfianza;
    private volatile boolean cerrado;

    private InteractiveSegmenter(boolean mascarasConfianza) { this.mascarasConfianza = mascarasConfianza; }

    public static InteractiveSegmenter createFromOptions(Context ctx, InteractiveSegmenterOptions opciones) {
        String modelo = opciones.base.modelAssetPath();
        try {
            ctx.getAssets().open(modelo).close();
        } catch (IOException e) {
            throw new IllegalArgumentException("no se encuentra el modelo " + modelo, e);
        }
        return new InteractiveSegmenter(opciones.confianza);
    }

    /**
     * Una máscara float del tamaño de la imagen: la región 4-conexa alrededor del punto cuyos
     * píxeles distan menos de UMBRAL_COLOR del color tocado, con confianza 1 − d/(2·UMBRAL)
     * (más de 0,5); el resto, 0.
     */
    public ImageSegmenterResult segment(MPImage imagen, RegionOfInterest roi) {
        if (cerrado) throw new IllegalStateException("segmentador cerrado");
        if (!mascarasConfianza) return new ImageSegmenterResult(Optional.empty());
        int w = imagen.getWidth(), h = imagen.getHeight();
        ByteBuffer rgba = ByteBufferExtractor.extract(imagen);
        int sx = Math.min(w - 1, Math.max(0, (int) (roi.punto.x() * w)));
        int sy = Math.min(h - 1, Math.max(0, (int) (roi.punto.y() * h)));
        int semilla = sy * w + sx;
        int r = rgba.get(semilla * 4) & 0xFF, g = rgba.get(semilla * 4 + 1) & 0xFF, b = rgba.get(semilla * 4 + 2) & 0xFF;
        float[] conf = new float[w * h];
        int[] cola = new int[w * h];
        int ini = 0, fin = 0;
        conf[semilla] = 1f;
        cola[fin++] = semilla;
        while (ini < fin) {
            int i = cola[ini++], x = i % w, y = i / w;
            for (int k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int n = ny * w + nx;
                if (conf[n] > 0) continue;
                float d = (float) Math.sqrt(cuad((rgba.get(n * 4) & 0xFF) - r)
                        + cuad((rgba.get(n * 4 + 1) & 0xFF) - g) + cuad((rgba.get(n * 4 + 2) & 0xFF) - b));
                if (d >= UMBRAL_COLOR) continue;
                conf[n] = 1f - d / (2 * UMBRAL_COLOR);
                cola[fin++] = n;
            }
        }
        ByteBuffer mascara = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        mascara.asFloatBuffer().put(conf);
        return new ImageSegmenterResult(Optional.of(Collections.singletonList(new MPImage(mascara, w, h))));
    }

    private static int cuad(int v) { return v * v; }

    public void close() { cerrado = true; }

    /** La zona de interés: un punto tocado. */
    public static final class RegionOfInterest {
        private final NormalizedKeypoint punto;

        private RegionOfInterest(NormalizedKeypoint punto) { this.punto = punto; }

        public static RegionOfInterest create(NormalizedKeypoint punto) { return new RegionOfInterest(punto); }
    }

    public static final class InteractiveSegmenterOptions {
        private final BaseOptions base;
        private final boolean confianza;

        private InteractiveSegmenterOptions(BaseOptions base, boolean confianza) {
            this.base = base;
            this.confianza = confianza;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private BaseOptions base;
            private boolean confianza;

            public Builder setBaseOptions(BaseOptions base) {
                this.base = base;
                return this;
            }

            public Builder setOutputConfidenceMasks(boolean confianza) {
                this.confianza = confianza;
                return this;
            }

            /** El sustituto no da máscara de categorías. */
            public Builder setOutputCategoryMask(boolean categorias) { return this; }

            public InteractiveSegmenterOptions build() { return new InteractiveSegmenterOptions(base, confianza); }
        }
    }
}
