/*
 * Sustituto (stubs/) de com.google.ar.core.Plane de ARCore: un plano que el sustituto detecta en
 * una superficie de la Sala cuando la cámara ve sus puntos: la superficie entera. Solo los miembros
 * que usa la app.
 */
package com.google.ar.core;

public class Plane implements Trackable {
    /** Índice de la superficie de la Sala. */
    final int superficie;
    volatile TrackingState estado = TrackingState.TRACKING;

    Plane(int superficie) {
        this.superficie = superficie;
    }

    /** Ancho de la superficie a lo largo del eje X de {@link #getCenterPose}. */
    public float getExtentX() {
        return Sala.extension(superficie, 0);
    }

    /** Ancho de la superficie a lo largo del eje Z de {@link #getCenterPose}. */
    public float getExtentZ() {
        return Sala.extension(superficie, 2);
    }

    /** Centro de la superficie; su +Y es la normal. */
    public Pose getCenterPose() {
        return Sala.centro(superficie);
    }

    @Override
    public TrackingState getTrackingState() {
        return estado;
    }
}
