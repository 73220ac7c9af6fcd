// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Copia los píxeles del Bitmap en una MPImage RGBA (4 bytes por píxel).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }

    public MPImage build() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        for (int c : px) rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        rgba.rewind();
        return new MPImage(rgba, w, h);
    }
}
