// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. Opciones comunes de una tarea: el asset del modelo.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private final String modelo;

    private BaseOptions(String modelo) { this.modelo = modelo; }

    public static Builder builder() { return new Builder(); }

    public String modelAssetPath() { return modelo; }

    public static final class Builder {
        private String modelo;

        public Builder setModelAssetPath(String modelo) {
            this.modelo = modelo;
            return this;
        }

        /** El sustituto sólo tiene CPU. */
        public Builder setDelegate(Delegate delegado) { return this; }

        public BaseOptions build() { return new BaseOptions(modelo); }
    }
}
