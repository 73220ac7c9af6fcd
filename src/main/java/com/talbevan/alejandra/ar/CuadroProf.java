package com.talbevan.alejandra.ar;

/**
 * Mapa de profundidad de un cuadro: milímetros, confianza, tamaño,
 * intrínsecos y matriz de cámara. Se reutiliza entre cuadros;
 * {@link #asegurar} sólo reasigna los buffers si quedan chicos.
 */
final class CuadroProf {
    short[] mm = new short[0];
    byte[] conf = new byte[0];
    int w, h;
    PlanoProfundidad.Intr k = new PlanoProfundidad.Intr(1, 1, 0, 0);
    final float[] cam = new float[16];
    /** true si el mapa es de profundidad cruda. */
    boolean raw;

    void asegurar(int w, int h) {
        int n = w * h;
        // Buffers only grow and keep their old data, so readers must use w*h, not the array
        // length.
        if (mm.length < n) mm = new short[n];
        if (conf.length < n) conf = new byte[n];
        this.w = w;
        this.h = h;
    }
}
