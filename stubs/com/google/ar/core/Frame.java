/*
 * Sustituto (stubs/) de com.google.ar.core.Frame de ARCore, con sus firmas: un frame de la Sala.
 * La profundidad cruda sale de lanzar un rayo por píxel contra la sala (DEPTH16 en mm, a lo largo
 * del eje de la cámara) con su confianza, que baja con la distancia y con el ángulo rasante; los
 * puntos característicos son los de la rejilla de la sala que caen en la imagen; la imagen de
 * cámara, un rayo por píxel que toma el color liso de lo que toca (sala o caja).
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Frame {
    /** Alcance de la profundidad y de los puntos (m). */
    static final float MIN_M = 0.25f, MAX_M = 8f;

    private final Session sesion;
    private final long tiempo;
    private final boolean tracking, geometriaCambiada;
    private final Camera camara;
    /** Puntos vistos por superficie. */
    final int[] vistos = new int[6];
    private final float[] nube;
    private final int[] ids;
    private ByteBuffer mm, confianza;
    private ByteBuffer[] yuv;

    Frame(Session sesion, long tiempo, Pose pose, boolean tracking, boolean geometriaCambiada) {
        this.sesion = sesion;
        this.tiempo = tiempo;
        this.tracking = tracking;
        this.geometriaCambiada = geometriaCambiada;
        camara = new Camera(sesion, pose, tracking);
        float[][] rejilla = tracking ? Sala.rejilla() : new float[0][];
        float[] v = new float[16];
        camara.getViewMatrix(v, 0);
        float[] xyzc = new float[rejilla.length * 4];
        int[] id = new int[rejilla.length];
        int n = 0;
        float cx = Session.IMG_W / 2f, cy = Session.IMG_H / 2f;
        for (float[] p : rejilla) {
            float xc = v[0] * p[0] + v[4] * p[1] + v[8] * p[2] + v[12];
            float yc = v[1] * p[0] + v[5] * p[1] + v[9] * p[2] + v[13];
            float z = -(v[2] * p[0] + v[6] * p[1] + v[10] * p[2] + v[14]);
            if (z < MIN_M || z > MAX_M) continue;
            float u = cx + Session.FOCAL * xc / z, w = cy - Session.FOCAL * yc / z;
            if (u < 0 || u >= Session.IMG_W || w < 0 || w >= Session.IMG_H) continue;
            int s = (int) p[3];
            float d = (float) Math.sqrt(xc * xc + yc * yc + z * z);
            float[] nr = Sala.NORMAL[s];
            float cos = Math.abs(nr[0] * (p[0] - camara.m[12]) + nr[1] * (p[1] - camara.m[13]) + nr[2] * (p[2] - camara.m[14])) / d;
            System.arraycopy(new float[]{p[0], p[1], p[2], confianza(cos, z)}, 0, xyzc, n * 4, 4);
            id[n++] = (int) p[4];
            vistos[s]++;
        }
        nube = Arrays.copyOf(xyzc, n * 4);
        ids = Arrays.copyOf(id, n);
    }

    /** Confianza 0..1: de frente y cerca, alta. */
    private static float confianza(float cos, float z) {
        return cos * Math.max(0, 1 - z / MAX_M);
    }

    public Camera getCamera() {
        return camara;
    }

    public long getTimestamp() {
        return tiempo;
    }

    public boolean hasDisplayGeometryChanged() {
        return geometriaCambiada;
    }

    /**
     * Solo de coordenadas de dispositivo OpenGL (-1..1) a textura o imagen de CPU normalizadas (0..1,
     * fila 0 arriba). Aquí la textura es la misma imagen de cámara (mismo tamaño y campo, el sensor
     * alineado con la pantalla): las dos salen del recorte centrado de la imagen que llena la vista.
     */
    public void transformCoordinates2d(Coordinates2d inputCoordinates, float[] inputVertices2d,
                                       Coordinates2d outputCoordinates, float[] outputVertices2d) {
        if (inputCoordinates != Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES
                || outputCoordinates != Coordinates2d.TEXTURE_NORMALIZED && outputCoordinates != Coordinates2d.IMAGE_NORMALIZED)
            throw new UnsupportedOperationException("el sustituto solo convierte de NDC a TEXTURE_NORMALIZED o IMAGE_NORMALIZED");
        float[] vis = sesion.visible();
        for (int i = 0; i + 1 < inputVertices2d.length; i += 2) {
            outputVertices2d[i] = 0.5f + inputVertices2d[i] * vis[0] / (2f * Session.IMG_W);
            outputVertices2d[i + 1] = 0.5f - inputVertices2d[i + 1] * vis[1] / (2f * Session.IMG_H);
        }
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud(nube, ids);
    }

    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException {
        profundidad();
        return new ImagenSala(ImageFormat.DEPTH16, Session.PROF_W, Session.PROF_H, 2, tiempo, mm);
    }

    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException {
        profundidad();
        return new ImagenSala(ImageFormat.Y8, Session.PROF_W, Session.PROF_H, 1, tiempo, confianza);
    }

    /** La imagen de cámara: la sala y la caja en sus colores lisos, en YUV_420_888 (Y, U, V; croma a la mitad). */
    public Image acquireCameraImage() throws NotYetAvailableException {
        imagen();
        return new ImagenSala(ImageFormat.YUV_420_888, Session.IMG_W, Session.IMG_H, 1, tiempo, yuv,
                new int[]{Session.IMG_W, Session.IMG_W / 2, Session.IMG_W / 2});
    }

    /** Un rayo por píxel de la imagen; con desenfoque, una media por caja de ese radio (en horizontal y en vertical). */
    private synchronized void imagen() {
        if (yuv != null) return;
        int w = Session.IMG_W, h = Session.IMG_H;
        float cx = w / 2f, cy = h / 2f;
        float[] m = camara.m;
        float[][] rgb = new float[3][w * h];
        int[] sup = new int[1];
        for (int v = 0; v < h; v++) for (int u = 0; u < w; u++) {
            float x = (u + 0.5f - cx) / Session.FOCAL, y = -(v + 0.5f - cy) / Session.FOCAL;
            Sala.rayo(m[12], m[13], m[14], m[0] * x + m[4] * y - m[8], m[1] * x + m[5] * y - m[9],
                    m[2] * x + m[6] * y - m[10], sup);
            int c = Sala.COLOR[sup[0]];
            for (int k = 0; k < 3; k++) rgb[k][v * w + u] = c >> (16 - 8 * k) & 0xFF;
        }
        int r = Sala.desenfoque();
        for (int k = 0; r > 0 && k < 3; k++) {
            rgb[k] = media(rgb[k], w, h, r, 1, w);
            rgb[k] = media(rgb[k], h, w, r, w, 1);
        }
        yuv = new ByteBuffer[]{ByteBuffer.allocateDirect(w * h), ByteBuffer.allocateDirect(w * h / 4),
                ByteBuffer.allocateDirect(w * h / 4)};
        for (int i = 0; i < w * h; i++)
            yuv[0].put((byte) Math.round(0.299f * rgb[0][i] + 0.587f * rgb[1][i] + 0.114f * rgb[2][i]));
        for (int v = 0; v < h; v += 2) for (int u = 0; u < w; u += 2) {
            float[] c = new float[3];
            for (int k = 0; k < 3; k++) c[k] = (rgb[k][v * w + u] + rgb[k][v * w + u + 1] + rgb[k][(v + 1) * w + u]
                    + rgb[k][(v + 1) * w + u + 1]) / 4;
            yuv[1].put((byte) Math.round(128 - 0.169f * c[0] - 0.331f * c[1] + 0.5f * c[2]));
            yuv[2].put((byte) Math.round(128 + 0.5f * c[0] - 0.419f * c[1] - 0.081f * c[2]));
        }
        for (ByteBuffer b : yuv) b.rewind();
    }

    /** Media móvil de radio r a lo largo de n líneas de largo l (paso p entre píxeles, q entre líneas). */
    private static float[] media(float[] a, int l, int n, int r, int p, int q) {
        float[] o = new float[a.length];
        for (int j = 0; j < n; j++) for (int i = 0; i < l; i++) {
            float s = 0;
            for (int d = -r; d <= r; d++) s += a[j * q + Math.min(l - 1, Math.max(0, i + d)) * p];
            o[j * q + i * p] = s / (2 * r + 1);
        }
        return o;
    }

    /** Un rayo por píxel del mapa de profundidad (intrínsecos escalados a su tamaño). */
    private synchronized void profundidad() throws NotYetAvailableException {
        if (sesion.config.depthMode == Config.DepthMode.DISABLED)
            throw new IllegalStateException("profundidad desactivada en la Config");
        if (!tracking) throw new NotYetAvailableException("sin tracking no hay profundidad");
        if (mm != null) return;
        int w = Session.PROF_W, h = Session.PROF_H;
        float f = Session.FOCAL * w / Session.IMG_W, cx = w / 2f, cy = h / 2f;
        float[] m = camara.m;
        mm = ByteBuffer.allocateDirect(w * h * 2).order(ByteOrder.nativeOrder());
        confianza = ByteBuffer.allocateDirect(w * h);
        int[] sup = new int[1];
        for (int v = 0; v < h; v++) for (int u = 0; u < w; u++) {
            // Rayo de la cámara con z = -1: el t del corte es la profundidad Z.
            float x = (u - cx) / f, y = -(v - cy) / f;
            float dx = m[0] * x + m[4] * y - m[8], dy = m[1] * x + m[5] * y - m[9], dz = m[2] * x + m[6] * y - m[10];
            float z = Sala.rayo(m[12], m[13], m[14], dx, dy, dz, sup);
            float[] nr = Sala.NORMAL[sup[0]];
            float cos = Math.abs(nr[0] * dx + nr[1] * dy + nr[2] * dz) / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            mm.putShort((short) Math.min(65535, Math.round(z * 1000)));
            confianza.put((byte) Math.round(255 * confianza(cos, Math.min(z, MAX_M))));
        }
        mm.rewind();
        confianza.rewind();
    }
}
