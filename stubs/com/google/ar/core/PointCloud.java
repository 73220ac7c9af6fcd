/*
 * Sustituto (stubs/) de com.google.ar.core.PointCloud de ARCore: los puntos característicos del
 * frame (x, y, z, confianza en el mundo) y sus ids.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PointCloud {
    private final FloatBuffer puntos;
    private final IntBuffer ids;

    PointCloud(float[] xyzc, int[] ids) {
        puntos = FloatBuffer.wrap(xyzc);
        this.ids = IntBuffer.wrap(ids);
    }

    public FloatBuffer getPoints() {
        return puntos;
    }

    public IntBuffer getIds() {
        return ids;
    }

    public void release() {
    }
}
