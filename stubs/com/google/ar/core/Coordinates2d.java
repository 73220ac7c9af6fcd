/* Sustituto (stubs/) del enum com.google.ar.core.Coordinates2d de ARCore (los sistemas 2D de Frame.transformCoordinates2d). */
package com.google.ar.core;

public enum Coordinates2d {
    TEXTURE_TEXELS, TEXTURE_NORMALIZED, IMAGE_PIXELS, IMAGE_NORMALIZED,
    OPENGL_NORMALIZED_DEVICE_COORDINATES, VIEW, VIEW_NORMALIZED
}
