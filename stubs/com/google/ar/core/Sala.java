/*
 * Sustituto (stubs/) del dispositivo ARCore: no es una clase de ARCore. Es la sala que "ve" la
 * cámara del sustituto y lo que la prueba o la orden de arranque mueven: la pose de la cámara y
 * el tracking. La sala es una caja (suelo, techo y cuatro paredes) alrededor del origen; la
 * cámara debe quedar dentro. Metros, +Y arriba; la cámara mira hacia -Z.
 */
package com.google.ar.core;

/** La sala del sustituto de ARCore y su cámara, a las órdenes de la prueba. */
public final class Sala {

    /** Superficies: 0 suelo, 1 techo, 2 pared -X, 3 pared +X, 4 pared -Z, 5 pared +Z. */
    static final int SUELO = 0, TECHO = 1;
    /** Normal de cada superficie, hacia dentro de la sala. */
    static final float[][] NORMAL = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    private static float suelo, techo, paredX, paredZ;
    private static float[] posicion, rotacion;
    private static boolean tracking;
    private static float[][] puntos;

    static {
        reiniciar();
    }

    private Sala() {
    }

    /** Sala de 5 × 4 m con techo a 2,7 m; la cámara en el origen, a 1,4 m del suelo, mirando a la pared -Z y 20° abajo. */
    public static synchronized void reiniciar() {
        medidas(-1.4f, 1.3f, 2.5f, 2.0f);
        camara(0, 0, 0, 0, -20);
        tracking = true;
    }

    /** Alturas del suelo y del techo, y las paredes en x = ±paredX, z = ±paredZ. */
    public static synchronized void medidas(float sueloY, float techoY, float paredX, float paredZ) {
        suelo = sueloY;
        techo = techoY;
        Sala.paredX = paredX;
        Sala.paredZ = paredZ;
        puntos = null;
    }

    /** Pone la cámara en (x, y, z): gira yaw grados sobre +Y (positivo a la izquierda) y luego pitch sobre su X (positivo arriba). */
    public static synchronized void camara(float x, float y, float z, float yawGrados, float pitchGrados) {
        double a = Math.toRadians(yawGrados) / 2, b = Math.toRadians(pitchGrados) / 2;
        float cy = (float) Math.cos(a), sy = (float) Math.sin(a), cp = (float) Math.cos(b), sp = (float) Math.sin(b);
        posicion = new float[]{x, y, z};
        rotacion = new float[]{cy * sp, sy * cp, -sy * sp, cy * cp};
    }

    /** Quita (false) o devuelve (true) el tracking del aparato. */
    public static synchronized void tracking(boolean ok) {
        tracking = ok;
    }

    static synchronized Pose pose() {
        return new Pose(posicion, rotacion);
    }

    static synchronized boolean hayTracking() {
        return tracking;
    }

    /**
     * Lanza el rayo o + t·d y devuelve t de la primera superficie que corta (dentro de la sala
     * siempre hay una); su índice queda en sup[0].
     */
    static synchronized float rayo(float ox, float oy, float oz, float dx, float dy, float dz, int[] sup) {
        float t = Float.MAX_VALUE;
        if (dy != 0) {
            float ty = ((dy > 0 ? techo : suelo) - oy) / dy;
            if (ty < t) { t = ty; sup[0] = dy > 0 ? TECHO : SUELO; }
        }
        if (dx != 0) {
            float tx = ((dx > 0 ? paredX : -paredX) - ox) / dx;
            if (tx < t) { t = tx; sup[0] = dx > 0 ? 3 : 2; }
        }
        if (dz != 0) {
            float tz = ((dz > 0 ? paredZ : -paredZ) - oz) / dz;
            if (tz < t) { t = tz; sup[0] = dz > 0 ? 5 : 4; }
        }
        return t;
    }

    /**
     * Los puntos de una rejilla de 0,5 m sobre cada superficie: {x, y, z, superficie, id} en el
     * orden de las superficies. Los ids son estables mientras no cambien las medidas.
     */
    static synchronized float[][] rejilla() {
        if (puntos != null) return puntos;
        java.util.List<float[]> out = new java.util.ArrayList<>();
        float paso = 0.5f;
        for (int s = 0; s < 6; s++) {
            // Los dos ejes que recorren la superficie y su coordenada fija.
            float[] ej1 = s < 2 ? new float[]{-paredX, paredX} : s < 4 ? new float[]{suelo, techo} : new float[]{-paredX, paredX};
            float[] ej2 = s < 4 ? new float[]{-paredZ, paredZ} : new float[]{suelo, techo};
            float fija = s == SUELO ? suelo : s == TECHO ? techo : s == 2 ? -paredX : s == 3 ? paredX : s == 4 ? -paredZ : paredZ;
            int n1 = (int) ((ej1[1] - ej1[0]) / paso), n2 = (int) ((ej2[1] - ej2[0]) / paso);
            for (int i = 0; i <= n1; i++) for (int j = 0; j <= n2; j++) {
                float a = ej1[0] + i * paso, b = ej2[0] + j * paso;
                float[] p = s < 2 ? new float[]{a, fija, b} : s < 4 ? new float[]{fija, a, b} : new float[]{a, b, fija};
                out.add(new float[]{p[0], p[1], p[2], s, s * 10000 + i * 100 + j});
            }
        }
        puntos = out.toArray(new float[0][]);
        return puntos;
    }
}
