/*
 * Sustituto (stubs/) del dispositivo ARCore: no es una clase de ARCore. Es la sala que "ve" la
 * cámara del sustituto y lo que la prueba o la orden de arranque mueven: la pose de la cámara,
 * el tracking, una caja (un aparato) de pie en el suelo y el desenfoque de la imagen. La sala es
 * una caja (suelo, techo y cuatro paredes) alrededor del origen; la cámara debe quedar dentro.
 * Metros, +Y arriba; la cámara mira hacia -Z. Cada superficie tiene un color liso.
 */
package com.google.ar.core;

/** La sala del sustituto de ARCore y su cámara, a las órdenes de la prueba. */
public final class Sala {

    /**
     * Superficies: 0 suelo, 1 techo, 2 pared -X, 3 pared +X, 4 pared -Z, 5 pared +Z; y las caras de
     * la caja: 6 -X, 7 +X, 8 arriba, 9 -Z, 10 +Z.
     */
    static final int SUELO = 0, TECHO = 1;
    /** Normal de cada superficie, hacia dentro de la sala (las de la caja, hacia fuera de ella). */
    static final float[][] NORMAL = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
            {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
    /** Color liso (RGB) de cada superficie en la imagen de cámara: suelo, techo, paredes y la caja. */
    static final int[] COLOR = {0xB4A88C, 0xF0F0EC, 0xDCD8D0, 0xDCD8D0, 0xC8C4BC, 0xC8C4BC,
            0x2F5A96, 0x2F5A96, 0x2F5A96, 0x2F5A96, 0x2F5A96};

    private static float suelo, techo, paredX, paredZ;
    private static float[] posicion, rotacion;
    private static boolean tracking;
    /** La caja de pie en el suelo: {x0, z0, x1, z1, alto}, o null. */
    private static float[] caja;
    private static int desenfoque;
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
        caja = null;
        desenfoque = 0;
    }

    /** Pone de pie en el suelo una caja (un aparato) de ancho (X) × fondo (Z) y alto, centrada en (x, z). */
    public static synchronized void caja(float x, float z, float ancho, float alto, float fondo) {
        caja = new float[]{x - ancho / 2, z - fondo / 2, x + ancho / 2, z + fondo / 2, alto};
    }

    /** Desenfoca la imagen de la cámara con este radio en px (0: nítida), como una cámara sin enfocar. */
    public static synchronized void desenfoque(int radioPx) {
        desenfoque = radioPx;
    }

    static synchronized int desenfoque() {
        return desenfoque;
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
        if (caja != null) {
            // Caja por franjas: el rayo entra por la cara de la franja que cruza la última.
            float[] o = {ox, oy, oz}, d = {dx, dy, dz};
            float[] lo = {caja[0], suelo, caja[1]}, hi = {caja[2], suelo + caja[4], caja[3]};
            float entra = 0, sale = Float.MAX_VALUE;
            int cara = -1;
            for (int k = 0; k < 3; k++) {
                if (d[k] == 0) {
                    if (o[k] < lo[k] || o[k] > hi[k]) return t;
                    continue;
                }
                float a = (lo[k] - o[k]) / d[k], b = (hi[k] - o[k]) / d[k];
                if (Math.min(a, b) > entra) { entra = Math.min(a, b); cara = k * 2 + (d[k] > 0 ? 0 : 1); }
                sale = Math.min(sale, Math.max(a, b));
            }
            // cara: 0 -X, 1 +X, 2 abajo, 3 arriba, 4 -Z, 5 +Z.
            if (cara >= 0 && cara != 2 && entra <= sale && entra < t) { t = entra; sup[0] = cara < 2 ? 6 + cara : 5 + cara; }
        }
        return t;
    }

    /** Pose del centro de una superficie de la sala, con su +Y en la normal. */
    static synchronized Pose centro(int s) {
        float[] n = NORMAL[s];
        float medio = (suelo + techo) / 2;
        float[] c = s == SUELO ? new float[]{0, suelo, 0} : s == TECHO ? new float[]{0, techo, 0}
                : s < 4 ? new float[]{s == 2 ? -paredX : paredX, medio, 0} : new float[]{0, medio, s == 4 ? -paredZ : paredZ};
        // Giro de +Y a la normal: eje Y × n (o X si son opuestos), ángulo acos(n.y).
        float ex = n[2], ez = -n[0], l = (float) Math.hypot(ex, ez);
        if (l < 1e-6f) { ex = 1; l = 1; }
        double a = Math.acos(n[1]) / 2;
        float sn = (float) Math.sin(a);
        return new Pose(c, new float[]{ex / l * sn, 0, ez / l * sn, (float) Math.cos(a)});
    }

    /** Medida de la superficie a lo largo del eje {@code eje} (0 X, 2 Z) de su pose central. */
    static synchronized float extension(int s, int eje) {
        float[] m = new float[16];
        centro(s).toMatrix(m, 0);
        float[] lado = {s == 2 || s == 3 ? 0 : 2 * paredX, s < 2 ? 0 : techo - suelo, s > 3 ? 0 : 2 * paredZ};
        return Math.abs(m[eje * 4]) * lado[0] + Math.abs(m[eje * 4 + 1]) * lado[1] + Math.abs(m[eje * 4 + 2]) * lado[2];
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
