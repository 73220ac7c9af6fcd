/*
 * Sustituto (stubs/), no es de ARCore: la android.media.Image con que el sustituto entrega la
 * profundidad (DEPTH16) y su confianza (Y8), de un plano, y la imagen de cámara (YUV_420_888, tres).
 */
package com.google.ar.core;

import android.media.Image;

import java.nio.ByteBuffer;

final class ImagenSala extends Image {
    private final int formato, w, h, bytesPixel;
    private final long tiempo;
    private final ByteBuffer[] datos;
    private final int[] filas;

    ImagenSala(int formato, int w, int h, int bytesPixel, long tiempo, ByteBuffer datos) {
        this(formato, w, h, bytesPixel, tiempo, new ByteBuffer[]{datos}, new int[]{w * bytesPixel});
    }

    /** Varios planos, cada uno con su ancho de fila en bytes. */
    ImagenSala(int formato, int w, int h, int bytesPixel, long tiempo, ByteBuffer[] datos, int[] filas) {
        this.formato = formato;
        this.w = w;
        this.h = h;
        this.bytesPixel = bytesPixel;
        this.tiempo = tiempo;
        this.datos = new ByteBuffer[datos.length];
        for (int i = 0; i < datos.length; i++) this.datos[i] = datos[i].duplicate().order(datos[i].order());
        this.filas = filas;
    }

    @Override public int getFormat() { return formato; }
    @Override public int getWidth() { return w; }
    @Override public int getHeight() { return h; }
    @Override public long getTimestamp() { return tiempo; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public void close() { }

    @Override
    public Image.Plane[] getPlanes() {
        Image.Plane[] planos = new Image.Plane[datos.length];
        for (int i = 0; i < planos.length; i++) {
            int k = i;
            planos[i] = new Image.Plane() {
                @Override public int getRowStride() { return filas[k]; }
                @Override public int getPixelStride() { return bytesPixel; }
                @Override public ByteBuffer getBuffer() { return datos[k]; }
            };
        }
        return planos;
    }
}
