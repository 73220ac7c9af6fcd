/*
 * Sustituto (stubs/) de com.google.ar.core.Pose de ARCore, con sus firmas: una pose rígida
 * (traslación + cuaternión x, y, z, w) de un sistema local al mundo. Solo los miembros que usa
 * la app.
 */
package com.google.ar.core;

/** Pose rígida: traslación y rotación (cuaternión unitario x, y, z, w). */
public class Pose {
    private final float[] t, q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    /** Matriz 4×4 por columnas local→mundo. */
    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                t[0], t[1], t[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
