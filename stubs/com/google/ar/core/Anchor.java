/*
 * Sustituto (stubs/) de com.google.ar.core.Anchor de ARCore: un ancla que la sesión del sustituto
 * crea en una pose del mundo. La sala no se deforma, así que el ancla no tiene nada que corregir.
 * Solo los miembros que usa la app.
 */
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private boolean suelta;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    /** Deja de seguir la pose (la app la sustituye por un ancla nueva). */
    public void detach() {
        suelta = true;
    }
}
