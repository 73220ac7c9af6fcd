// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Punto en coordenadas normalizadas (0..1) de la imagen.
package com.google.mediapipe.tasks.components.containers;

public final class NormalizedKeypoint {
    private final float x, y;

    private NormalizedKeypoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static NormalizedKeypoint create(float x, float y) { return new NormalizedKeypoint(x, y); }

    public float x() { return x; }

    public float y() { return y; }
}
