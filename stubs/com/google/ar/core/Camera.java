/*
 * Sustituto (stubs/) de com.google.ar.core.Camera de ARCore, con sus firmas: la cámara del frame
 * del sustituto (pose, vista, proyección de la pantalla e intrínsecos de la imagen).
 */
package com.google.ar.core;

public class Camera {
    private final Session sesion;
    private final Pose pose;
    private final TrackingState estado;
    /** Pose cámara→mundo, por columnas. */
    final float[] m = new float[16];

    Camera(Session sesion, Pose pose, boolean tracking) {
        this.sesion = sesion;
        this.pose = pose;
        estado = tracking ? TrackingState.TRACKING : TrackingState.PAUSED;
        pose.toMatrix(m, 0);
    }

    public TrackingState getTrackingState() {
        return estado;
    }

    public Pose getPose() {
        return pose;
    }

    public Pose getDisplayOrientedPose() {
        return pose;
    }

    /** Mundo→cámara: la inversa de la pose rígida. */
    public void getViewMatrix(float[] viewMatrix, int offset) {
        float[] v = new float[16];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) v[j * 4 + i] = m[i * 4 + j];
        for (int i = 0; i < 3; i++) v[12 + i] = -(v[i] * m[12] + v[4 + i] * m[13] + v[8 + i] * m[14]);
        v[15] = 1;
        System.arraycopy(v, 0, viewMatrix, offset, 16);
    }

    /** Proyección de la parte de la imagen que llena la vista (punto principal centrado). */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float[] vis = sesion.visible();
        float[] p = new float[16];
        p[0] = 2 * Session.FOCAL / vis[0];
        p[5] = 2 * Session.FOCAL / vis[1];
        p[10] = -(far + near) / (far - near);
        p[11] = -1;
        p[14] = -2 * far * near / (far - near);
        System.arraycopy(p, 0, dest, offset, 16);
    }

    public CameraIntrinsics getImageIntrinsics() {
        return new CameraIntrinsics(Session.FOCAL, Session.FOCAL, Session.IMG_W / 2f, Session.IMG_H / 2f,
                Session.IMG_W, Session.IMG_H);
    }
}
