/*
 * Sustituto (stubs/) de com.google.ar.core.Plane de ARCore: un plano que el sustituto detecta en
 * una superficie de la Sala cuando la cámara ve sus puntos. Solo los miembros que usa la app.
 */
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    /** Índice de la superficie de la Sala. */
    final int superficie;
    volatile TrackingState estado = TrackingState.TRACKING;

    Plane(int superficie) {
        this.superficie = superficie;
    }

    public Type getType() {
        return superficie == Sala.SUELO ? Type.HORIZONTAL_UPWARD_FACING
                : superficie == Sala.TECHO ? Type.HORIZONTAL_DOWNWARD_FACING : Type.VERTICAL;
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
