// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Da los bytes de una MPImage (RGBA o, en una máscara, floats).
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {}

    /** Vista de sólo lectura desde el principio; quien lee fija el orden de bytes. */
    public static ByteBuffer extract(MPImage imagen) { return imagen.datos().asReadOnlyBuffer(); }
}
