// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Resultado de una segmentación: las máscaras de confianza, si se pidieron.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;

import java.util.List;
import java.util.Optional;

public final class ImageSegmenterResult {
    private final Optional<List<MPImage>> mascaras;

    public ImageSegmenterResult(Optional<List<MPImage>> mascaras) { this.mascaras = mascaras; }

    public Optional<List<MPImage>> confidenceMasks() { return mascaras; }
}
