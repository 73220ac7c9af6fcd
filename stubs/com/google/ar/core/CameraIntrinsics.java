/* Sustituto (stubs/) de com.google.ar.core.CameraIntrinsics de ARCore: los intrínsecos de la imagen de cámara del sustituto. */
package com.google.ar.core;

public class CameraIntrinsics {
    private final float fx, fy, cx, cy;
    private final int w, h;

    CameraIntrinsics(float fx, float fy, float cx, float cy, int w, int h) {
        this.fx = fx;
        this.fy = fy;
        this.cx = cx;
        this.cy = cy;
        this.w = w;
        this.h = h;
    }

    public float[] getFocalLength() {
        return new float[]{fx, fy};
    }

    public float[] getPrincipalPoint() {
        return new float[]{cx, cy};
    }

    public int[] getImageDimensions() {
        return new int[]{w, h};
    }
}
