/* Sustituto (stubs/) del enum com.google.ar.core.TrackingState de ARCore. */
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
