// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Imagen de MediaPipe: un ByteBuffer con su ancho y alto.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public class MPImage {
    private final ByteBuffer datos;
    private final int ancho, alto;

    /** Del sustituto (en MediaPipe las imágenes salen de sus builders): RGBA o floats en orden nativo. */
    public MPImage(ByteBuffer datos, int ancho, int alto) {
        this.datos = datos;
        this.ancho = ancho;
        this.alto = alto;
    }

    public int getWidth() { return ancho; }

    public int getHeight() { return alto; }

    ByteBuffer datos() { return datos; }
}
