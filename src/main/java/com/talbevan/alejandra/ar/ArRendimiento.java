package com.talbevan.alejandra.ar;

import java.util.List;

/**
 * Helpers PUROS del presupuesto de render de la malla AR. Sin
 * android.*: todo por parámetro.
 */
final class ArRendimiento {

    private ArRendimiento() {}

    /**
     * 64-bit FNV prime. Each value is xored in and then multiplied, and overflow wraps silently.
     */
    private static final long FNV = 1099511628211L;

    /**
     * Firma de una ruta (FNV sobre x,y,z cuantizados a 2 mm, la normal
     * cuantizada y una marca de curva interior). Cambia si un punto se
     * mueve o cambia una normal.
     */
    static long firmaPuntos(List<Ramales.Pt> pts) {
        long h = 1469598103934665603L;
        for (int i = 0; i < pts.size(); i++) {
            Ramales.Pt p = pts.get(i);
            // With coordinates in metres, one step is 2 mm: x = 1.2345 gives round(617.25) = 617.
            h ^= Math.round(p.x * 500.0); h *= FNV;
            h ^= Math.round(p.y * 500.0); h *= FNV;
            h ^= Math.round(p.z * 500.0); h *= FNV;
            for (int k = 0; k < 3; k++) {
                // Normal components step by 0.02. For components in [-1, 1] the values stay within
                // ±50, so 99 marks a missing normal apart from any real one.
                h ^= p.n == null ? 99 : Math.round(p.n[k] * 50.0); h *= FNV;
            }
            // The curve flag counts only for interior points; the first and last points always mix
            // in 3.
            h ^= p.curva && i > 0 && i + 1 < pts.size() ? 7 : 3; h *= FNV;
        }
        return (h ^ pts.size()) * FNV;
    }

    /** Distancia mínima del ojo (m) para reconstruir la geometría. */
    static final float UMBRAL_OJO_M = 0.10f;

    /** ¿movió el ojo más que el umbral? Sin posición previa = sí. */
    static boolean ojoMovido(float[] eyeA, float[] eyeB, float movUmbral) {
        if (eyeA == null || eyeB == null) return true;
        float dx = eyeA[0] - eyeB[0], dy = eyeA[1] - eyeB[1], dz = eyeA[2] - eyeB[2];
        return dx * dx + dy * dy + dz * dz > movUmbral * movUmbral;
    }

    /** Piso del intervalo de geometría (ns). */
    static final long MIN_GEOM_NS = 66_000_000L;

    /** Tope del intervalo de geometría (ns). */
    static final long MAX_INTERVALO_NS = 120_000_000L;

    /** Intervalo mínimo de reconstrucción por LOD (ns). */
    static final long MIN_LOD_NS = 400_000_000L;

    /**
     * Intervalo de reconstrucción de la geometría: seis veces el pulso
     * medido, acotado a [MIN_GEOM_NS, MAX_INTERVALO_NS].
     */
    static long intervaloGeomNs(double pulsoMs) {
        // The cast saturates, so a huge pulse hits the cap, and NaN becomes 0 and hits the floor.
        // 16 ms gives 96 ms; 5 ms gives 30 ms, which is raised to 66 ms.
        return Math.max(MIN_GEOM_NS,
                Math.min(MAX_INTERVALO_NS, (long) (pulsoMs * 6.0 * 1e6)));
    }

    /**
     * Motivo para reconstruir un ramal en el frame actual:
     * "primera", "geometria", "lod" o "" = sostener la geometría actual.
     */
    static String motivo(boolean firmaCambio, boolean geomVivoFluido,
                         boolean lodActivo, long nowNs, long lastGeomNs,
                         double pulsoMs) {
        if (firmaCambio) return "primera";
        long dt = nowNs - lastGeomNs;
        if (geomVivoFluido && dt >= intervaloGeomNs(pulsoMs)) return "geometria";
        // Since intervaloGeomNs never exceeds 120 ms, this threshold is always MIN_LOD_NS.
        if (lodActivo && dt >= Math.max(MIN_LOD_NS, intervaloGeomNs(pulsoMs))) return "lod";
        return "";
    }

    /**
     * Firma de marcadores: claves, cuatro enteros de estado y los puntos
     * de cada ramal junto con su índice.
     */
    static long firmaMarcadores(long[] marcKey, int n, int modo,
                                int rev, int brRev, List<List<Object>> ramales) {
        long h = 1469598103934665603L;
        for (long k : marcKey) { h ^= k; h *= FNV; }
        h ^= n; h *= FNV;
        h ^= modo; h *= FNV;
        h ^= rev; h *= FNV;
        h ^= brRev; h *= FNV;
        for (int i = 0; i < ramales.size(); i++)
            for (Object o : ramales.get(i)) {
                // Every element must be a Ramales.Pt, or the cast throws.
                Ramales.Pt p = (Ramales.Pt) o;
                h ^= Math.round(p.x * 500.0); h *= FNV;
                h ^= Math.round(p.y * 500.0); h *= FNV;
                h ^= Math.round(p.z * 500.0); h *= FNV;
                // Mixing in the ramal index means moving a point to another ramal changes the
                // signature.
                h ^= i; h *= FNV;
            }
        return h;
    }
}
