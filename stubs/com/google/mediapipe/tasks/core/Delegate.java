// Sustituto (stubs/) de MediaPipe Tasks, que ningún registro sirve aquí: sólo lo que llama
// ar/EscaneoSegmentador. El sustituto corre siempre en CPU.
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU }
