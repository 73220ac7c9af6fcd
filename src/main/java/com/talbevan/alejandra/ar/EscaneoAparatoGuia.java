package com.talbevan.alejandra.ar;

import java.util.Locale;

/**
 * Lógica geométrica, pura y sin dependencias de Android, de la guía del escaneo
 * 3D de aparatos: en qué direcciones hay que tomar fotos, cómo se numeran las
 * celdas, cuándo no disparar y en qué paso de la guía está el usuario.
 */
final class EscaneoAparatoGuia {

    private EscaneoAparatoGuia() {}

    /** Lados de cada franja de elevación, en grados desde el horizonte. */
    static final float[] ANILLOS_ELEV_GRADOS = {0f, 25f, 55f, 80f};
    /** Sectores azimutales por anillo. */
    static final int SECTORES = 12;
    /** Celdas cartografiables: todo salvo el tapón superior. */
    static final int CELDAS_TOTAL = (ANILLOS_ELEV_GRADOS.length - 1) * SECTORES;

    static final int FOTOS_MIN = 12;
    static final int FOTOS_SUFICIENTES = 24;
    /** Tope de fotos. */
    static final int FOTOS_MAX = 120;

    static final float COBERTURA_MIN = 0.70f;

    static final long INTERVALO_MIN_MS = 400L;
    static final float GIRO_MAX_GRADOS_S = 60f;
    static final float NITIDEZ_MIN = 40f;
    static final float DIST_MIN_M = 0.30f;
    static final float DIST_MAX_M = 2.0f;
    static final float ANGULO_MAX_GRADOS = 15f;

    static final int LADO_FOTO_PX = 1600;
    static final int CALIDAD_JPEG = 85;
    /** Luz mínima. */
    static final float LUZ_MIN = 0.10f;

    /** Celdas necesarias para dar la vuelta antes de ofrecer la fase de arriba. */
    static final int PASO2_MIN_CELDAS = 17;
    /** Sectores azimutales mínimos en el anillo de mirada desde arriba. */
    static final int PASO3_MIN_CELDAS = 6;

    static final int PASO_APUNTA = 1;
    static final int PASO_RODEA = 2;
    static final int PASO_ARRIBA = 3;
    static final int PASO_LISTO = 4;

    /**
     * Celda desde la que la cámara ve el punto apuntado (rayo punto → cámara), o -1
     * si cae fuera de la semiesfera.
     */
    static int celda(float[] camara, float[] punto) {
        double dx = camara[0] - punto[0];
        double dy = camara[1] - punto[1];
        double dz = camara[2] - punto[2];
        double horiz = Math.hypot(dx, dz);
        // Coincident camera and point give no direction, so there is no cell.
        if (Math.hypot(horiz, dy) < 1e-6) return -1;
        double elev = Math.toDegrees(Math.atan2(dy, horiz));
        // Only elevations in [0°, 80°) are mapped. At 80° or above, the ray is in the top cap,
        // which motivoSinCelda reports as too high.
        if (elev < ANILLOS_ELEV_GRADOS[0] || elev >= ANILLOS_ELEV_GRADOS[ANILLOS_ELEV_GRADOS.length - 1]) {
            return -1;
        }
        int anillo = 0;
        // The loop stops at ring length-2, so the ring is always 0..2. For example, elevation 30°
        // gives ring 1 (25 ≤ 30 < 55), and with sector 3 that is cell 15.
        while (anillo < ANILLOS_ELEV_GRADOS.length - 2 && elev >= ANILLOS_ELEV_GRADOS[anillo + 1]) {
            anillo++;
        }
        double azim = Math.toDegrees(Math.atan2(dz, dx));
        if (azim < 0) azim += 360;
        // Sectors are 30° wide, so azimuth 95° falls in sector 3. The min() catches an azimuth
        // that rounds to exactly 360 after adding 360 to a tiny negative value.
        int sector = Math.min(SECTORES - 1, (int) Math.floor(azim / (360.0 / SECTORES)));
        return anillo * SECTORES + sector;
    }

    /** Elevación de la cámara vista desde el punto, en grados (NaN si ambos puntos coinciden). */
    static double elevacion(float[] camara, float[] punto) {
        double dx = camara[0] - punto[0];
        double dy = camara[1] - punto[1];
        double horiz = Math.hypot(dx, camara[2] - punto[2]);
        if (Math.hypot(horiz, dy) < 1e-6) return Double.NaN;
        return Math.toDegrees(Math.atan2(dy, horiz));
    }

    /** Motivo para el tip cuando {@link #celda} no encuentra celda. */
    static String motivoSinCelda(float[] camara, float[] punto) {
        double elev = elevacion(camara, punto);
        // A NaN elevation (coincident points) fails the comparison and falls into
        // "fuera_de_la_semiesfera".
        return elev >= ANILLOS_ELEV_GRADOS[ANILLOS_ELEV_GRADOS.length - 1]
                ? "demasiado_arriba" : "fuera_de_la_semiesfera";
    }

    /** Identificador estable de una celda (ej. «a2-s7»). */
    static String idCelda(int celda) {
        // Inverse of ring*SECTORES+sector: cell 15 gives "a1-s3".
        return String.format(Locale.US, "a%d-s%d", celda / SECTORES, celda % SECTORES);
    }

    /** Motivo técnico para no disparar, o null si se puede capturar. */
    static String motivoNoDisparar(boolean tracking, boolean celdaOcupada, float desviacionGrados,
            float distancia, long msDesdeUltima, float nitidez, float giroGradosS) {
        return motivoNoDisparar(tracking, celdaOcupada, desviacionGrados, distancia, msDesdeUltima, nitidez,
                giroGradosS, DIST_MIN_M, DIST_MAX_M);
    }

    static String motivoNoDisparar(boolean tracking, boolean celdaOcupada, float desviacionGrados,
            float distancia, long msDesdeUltima, float nitidez, float giroGradosS,
            float distMin, float distMax) {
        if (!tracking) return "tracking";
        if (celdaOcupada) return "celda_ocupada";
        // Las comparaciones negadas también rechazan valores NaN.
        if (!(desviacionGrados <= ANGULO_MAX_GRADOS)) return "objetivo_fuera_de_centro";
        if (!(distancia >= distMin)) return "muy_cerca";
        if (!(distancia <= distMax)) return "muy_lejos";
        // Checks run in order, and only the first failing reason is reported.
        if (msDesdeUltima < INTERVALO_MIN_MS) return "intervalo";
        if (!(giroGradosS <= GIRO_MAX_GRADOS_S)) return "giro_rapido";
        if (!(nitidez >= NITIDEZ_MIN)) return "borrosa";
        return null;
    }

    /** Fracción cartografiada, 0..1. */
    static float cobertura(int celdasVistas) {
        if (CELDAS_TOTAL <= 0) return 0f;
        return Math.min(1f, celdasVistas / (float) CELDAS_TOTAL);
    }

    /**
     * El sector libre más cercano a {@code desde}, probando a ambos lados de forma
     * circular (primero en sentido creciente), o -1 si no queda ninguno.
     */
    static int siguienteSectorVacio(int desde, boolean[] ocupado) {
        int n = ocupado.length;
        // Normalises a negative start: desde -1 with 12 sectors gives 11. An empty array makes n
        // zero, and the modulo throws ArithmeticException.
        int base = ((desde % n) + n) % n;
        // Going up to n/2 steps each way reaches every index. At d = 0 both probes test the base
        // itself.
        for (int d = 0; d <= n / 2; d++) {
            int derecha = (base + d) % n;
            if (!ocupado[derecha]) return derecha;
            int izquierda = (base - d) % n;
            if (izquierda < 0) izquierda += n;
            if (!ocupado[izquierda]) return izquierda;
        }
        return -1;
    }

    /** Se puede terminar con al menos FOTOS_MIN fotos y, además, cobertura mínima o fotos suficientes. */
    static boolean puedeTerminar(float cobertura, int fotos) {
        // With 20 photos and 0.75 coverage it can finish. With 11 photos it never can.
        return fotos >= FOTOS_MIN && (cobertura >= COBERTURA_MIN || fotos >= FOTOS_SUFICIENTES);
    }

    /** Progreso 0..1 del procedimiento, mezcla fotos, cobertura y mínimo. */
    static float progreso(float cobertura, int fotos) {
        if (puedeTerminar(cobertura, fotos)) return 1f;
        float fraccionFotos = fotos / (float) FOTOS_SUFICIENTES;
        float scob = cobertura / COBERTURA_MIN;
        float pp = Math.max(fraccionFotos, scob);
        // Below FOTOS_MIN, progress is capped by photos alone: 6 photos at 0.70 coverage show 0.5,
        // not 1.
        if (fotos < FOTOS_MIN) pp = Math.min(pp, fotos / (float) FOTOS_MIN);
        // The cap at 0.99 keeps 1 reserved for puedeTerminar.
        return Math.min(0.99f, Math.max(0f, pp));
    }

    /** Yaw (giro sobre la vertical) del eje +X de una orientación, en radianes. */
    static double yawDeEjeX(float[] v) {
        return Math.atan2(-v[2], v[0]);
    }
    /** Línea de resumen y consejo del panel «listo». */
    static String[] resumenListo(int fotos, int sitios, int celdasTotal, String etiquetaTrozos, long segundos, boolean suelo) {
        String linea = fotos + " fotos · " + sitios + " de " + celdasTotal + " " + etiquetaTrozos
                + " · " + (segundos / 60) + ":" + String.format(Locale.US, "%02d", segundos % 60);
        String consejo = suelo ? ""
                : (sitios * 3 < celdasTotal
                ? "Muchas fotos desde pocos sitios: rodea el aparato (y míralo desde arriba) para que el modelo salga completo."
                : "Ya se puede reconstruir. Si das más vueltas (y desde arriba), el modelo saldrá mejor.");
        return new String[]{linea, consejo};
    }

    /** Varianza del Laplaciano sobre 4 vecinos; más alto = más nítido. */
    static double nitidez(byte[] y, int w, int h) {
        // The border pixels are skipped, so at least 3×3 is needed. y is read as w*h unsigned luma
        // bytes, row by row.
        if (w < 3 || h < 3) return 0;
        double suma = 0, suma2 = 0;
        long n = 0;
        for (int py = 1; py < h - 1; py++) {
            for (int px = 1; px < w - 1; px++) {
                int i = py * w + px;
                double lap = 4.0 * (y[i] & 0xFF) - (y[i - 1] & 0xFF) - (y[i + 1] & 0xFF)
                        - (y[i - w] & 0xFF) - (y[i + w] & 0xFF);
                suma += lap;
                suma2 += lap * lap;
                n++;
            }
        }
        double media = suma / n;
        // Variance as mean of squares minus square of mean.
        return suma2 / n - media * media;
    }

    /** Escala que cabe el lado mayor en {@link #LADO_FOTO_PX}; nunca agranda. */
    static float escalaFoto(int w, int h) {
        // A 4000×3000 photo gives 0.4 (1600 px on the long side).
        return Math.min(1f, LADO_FOTO_PX / (float) Math.max(w, h));
    }

    /** Ángulo en grados entre el sentido al que apunta la cámara y el objetivo. */
    static double anguloAlObjetivo(float[] desde, float[] sentidoUnitario, float[] objetivo) {
        double dx = objetivo[0] - desde[0];
        double dy = objetivo[1] - desde[1];
        double dz = objetivo[2] - desde[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident points count as the worst possible deviation, so the shot is rejected as off
        // centre.
        if (d < 1e-6) return 180.0;
        double c = (dx * sentidoUnitario[0] + dy * sentidoUnitario[1] + dz * sentidoUnitario[2]) / d;
        // Rounding can push the cosine slightly outside [-1, 1], where acos returns NaN. The clamp
        // prevents that.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, c))));
    }

    /** Paso guiado según el tracking y las celdas vistas. */
    static int paso(boolean tracking, int celdasVistas, int celdasArriba) {
        if (!tracking) return PASO_APUNTA;
        if (celdasVistas < PASO2_MIN_CELDAS) return PASO_RODEA;
        if (celdasArriba < PASO3_MIN_CELDAS) return PASO_ARRIBA;
        return PASO_LISTO;
    }
}
