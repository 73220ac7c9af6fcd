/* Sustituto (stubs/) de la interfaz com.google.ar.core.Trackable de ARCore: solo su estado. */
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
