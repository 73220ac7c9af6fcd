/*
 * Sustituto (stubs/), no es de ARCore: la android.media.Image de un solo plano con que el
 * sustituto entrega la profundidad (DEPTH16) y su confianza (Y8).
 */
package com.google.ar.core;

import android.media.Image;

import java.nio.ByteBuffer;

final class ImagenSala extends Image {
    private final int formato, w, h, bytesPixel;
    private final long tiempo;
    private final ByteBuffer datos;

    ImagenSala(int formato, int w, int h, int bytesPixel, long tiempo, ByteBuffer datos) {
        this.formato = formato;
        this.w = w;
        this.h = h;
        this.bytesPixel = bytesPixel;
        this.tiempo = tiempo;
        this.datos = datos.duplicate().order(datos.order());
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
        return new Image.Plane[]{new Image.Plane() {
            @Override public int getRowStride() { return w * bytesPixel; }
            @Override public int getPixelStride() { return bytesPixel; }
            @Override public ByteBuffer getBuffer() { return datos; }
        }};
    }
}
