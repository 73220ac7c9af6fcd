/*
 * Builds a plane estimate from a millimetre depth map and merges it with a plane fitted to
 * point-cloud samples near the view ray. calcular drives the flow: it selects and fits cloud
 * points, back-projects a window of depth pixels into world metres with muestrear, and fits them
 * with ajustar. fusionar then picks or combines the two fits, and the chosen plane is intersected
 * with the ray. Entrada carries the inputs and fixed-size point buffers, and Salida collects fits,
 * counts, the hit and the elapsed time. A hit that comes from depth alone is dropped when it
 * disagrees with the median depth at the centre of the image.
 */
package com.talbevan.alejandra.ar;

import java.util.Arrays;

/**
 * Plano desde el mapa de profundidad (milímetros). Coordenadas EN METROS.
 * Usa intrínsecos ESCALADOS a la resolución de profundidad y se fusiona con
 * el plano de la nube de puntos.
 */
final class PlanoProfundidad {

    private PlanoProfundidad() {}

    /**
     * Intrínsecos ESCALADOS a la resolución de profundidad.
     */
    static final class Intr {
        final float fx, fy, cx, cy;
        Intr(float fx, float fy, float cx, float cy) { this.fx = fx; this.fy = fy; this.cx = cx; this.cy = cy; }

        /** Escala intrínsecos de (ivW,ivH) a (dw,dh). */
        static Intr escalar(float fx, float fy, float cx, float cy,
                            int ivW, int ivH, int dw, int dh) {
            // Math.max(1, …) avoids division by zero when a source size is 0. Example: ivW 1920
            // and dw 256 give sx ≈ 0.1333, so fx 1500 becomes 200.
            float sx = dw / (float) Math.max(1, ivW), sy = dh / (float) Math.max(1, ivH);
            return new Intr(fx * sx, fy * sy, cx * sx, cy * sy);
        }
    }

    /**
     * Distances are in metres: depth outside [0.25, 6] is ignored, and a depth fit must keep its
     * RMSE within 3 cm.
     */
    static final float MIN_M = 0.25f, MAX_M = 6f, MAX_RMSE_PROF_M = 0.03f;
    /**
     * CONF_MIN_PROF is compared against the confidence byte read unsigned, so its range is 0..255.
     */
    static final int   MIN_PUNTOS_PROF = 25, CONF_MIN_PROF = 128;

    // --- Entidades por llamada. ---

    static final class Entrada {
        boolean hayProf; short[] mm; int w, h; Intr k; byte[] conf;
        int nNube; long semilla;
        final float[] nube = new float[1800];
        final float[] sel = new float[1800];
        /**
         * prof holds up to 1300 points. calcular's window has a radius of at most 28 and a step of
         * 2, which gives at most 29×29 = 841 points, or 2523 floats.
         */
        final float[] prof = new float[3900];
        final float[] cam = new float[16];
        float[] ojo = new float[3], dir = new float[3], up = {0, 1, 0};
    }

    static final class Salida {
        Fusion fusion;
        PlanoFit.Ajuste nubeAj, profAj;
        float[] hit; int nSel, nProf; double ms;
    }

    static int muestrear(short[] depth, byte[] confidence, int ancho, int alto,
                         Intr intr, float[] cam, int cx0, int cy0, int radio, int paso,
                         int minConf, float[] out) {
        // The window is clamped to the image. The caller must size out for every sampled pixel,
        // because writes are not bounds-checked.
        int x0 = Math.max(0, cx0 - radio), x1 = Math.min(ancho - 1, cx0 + radio);
        int y0 = Math.max(0, cy0 - radio), y1 = Math.min(alto - 1, cy0 + radio);
        int n = 0;
        for (int v = y0; v <= y1; v += paso) for (int u = x0; u <= x1; u += paso) {
            int idx = v * ancho + u;
            // Masking with 0xFFFF reads the sample as unsigned, so depths above 32767 mm do not
            // turn negative. A value of 0 means there is no reading.
            int raw = depth[idx] & 0xFFFF;
            if (raw == 0) continue;
            float Z = raw / 1000f;
            if (Z < MIN_M || Z > MAX_M) continue;
            if (confidence != null && (confidence[idx] & 0xFF) < minConf) continue;
            // Pinhole back-projection. Y and Z are negated so that +Y is up and the camera looks
            // along −Z.
            float X = ((u - intr.cx) * Z) / intr.fx;
            float Y = (-(v - intr.cy) * Z) / intr.fy;
            float Zc = -Z;
            int o = n * 3;
            // cam is a column-major 4×4 camera-to-world matrix, with the translation in elements
            // 12–14.
            out[o]     = cam[0] * X + cam[4] * Y + cam[8] * Zc  + cam[12];
            out[o + 1] = cam[1] * X + cam[5] * Y + cam[9] * Zc  + cam[13];
            out[o + 2] = cam[2] * X + cam[6] * Y + cam[10] * Zc + cam[14];
            n++;
        }
        return n;
    }

    /** Tolerancia RANSAC del plano de profundidad (crece con la distancia). */
    static float tolerancia(float distMedia) {
        // The tolerance grows 5 mm per metre beyond 1 m and is clamped to [2, 4] cm. A mean of 3 m
        // gives 0.030, and 8 m gives 0.040.
        return Math.max(0.020f, Math.min(0.040f, 0.020f + 0.005f * (distMedia - 1f)));
    }

    /** Ajusta el plano de la muestra de profundidad. */
    static PlanoFit.Ajuste ajustar(float[] puntos, int n, float[] ojo, long semilla) {
        if (n < MIN_PUNTOS_PROF) return null;
        float suma = 0; int cuenta = 0;
        // Only about 16 points are used to estimate the mean distance. For example, n = 100 gives
        // paso 6 and 17 samples.
        int paso = Math.max(1, n / 16);
        for (int i = 0; i < n; i += paso) { suma += dist(puntos, i, ojo); cuenta++; }
        float distMedia = suma / Math.max(1, cuenta);
        PlanoFit.Ajuste raw = PlanoFit.ransac(puntos, n, tolerancia(distMedia),
                semilla, ojo, MIN_PUNTOS_PROF, MAX_RMSE_PROF_M);
        if (raw != null) { raw.fuente = "prof"; raw.origen = "profundidad"; }
        return raw;
    }

    private static float dist(float[] pts, int i, float[] ojo) {
        float dx = pts[i * 3] - ojo[0], dy = pts[i * 3 + 1] - ojo[1], dz = pts[i * 3 + 2] - ojo[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static final class Fusion {
        PlanoFit.Ajuste ajuste; String motivo = ""; float anguloGrados, distM; boolean discrepa;
    }

    /** Fusiona nube y profundidad; si concuerdan re-ajusta sobre el conjunto. */
    static Fusion fusionar(PlanoFit.Ajuste nubeAj, float[] selBuf, int nSel,
                           PlanoFit.Ajuste profAj, float[] profBuf, int nProf,
                           float[] ojo, float[] up, long semilla) {
        Fusion r = new Fusion();
        boolean hayNubeAj = nubeAj != null && nubeAj.ok;
        boolean hayProfAj = profAj != null && profAj.ok;
        if (hayNubeAj && hayProfAj) {
            // Normals can point opposite ways for the same plane, so the angle is folded into [0,
            // 90]: 170° becomes 10°.
            float ang = PlanoFit.grados(nubeAj.n, profAj.n);
            if (ang > 90f) ang = 180f - ang;
            // This is the offset of the depth centroid from the cloud plane, measured along the
            // cloud normal.
            float distPlanos = Math.abs(PlanoFit.dot(PlanoFit.norm(nubeAj.n),
                    PlanoFit.sub(profAj.c, nubeAj.c)));
            r.anguloGrados = ang; r.distM = distPlanos;
            // The fits agree within 8° and 4 cm. selBuf must hold nSel points and profBuf nProf
            // points, because both are copied whole.
            if (ang <= 8f && distPlanos <= 0.040f) {
                int nC = nSel + nProf;
                float[] comb = new float[nC * 3];
                System.arraycopy(selBuf, 0, comb, 0, nSel * 3);
                System.arraycopy(profBuf, 0, comb, nSel * 3, nProf * 3);
                PlanoFit.Ajuste con = PlanoFit.ransac(comb, nC, PlanoFit.TOL_INLIER_M, semilla, ojo,
                        PlanoFit.MIN_PUNTOS, PlanoFit.MAX_RMSE_M);
                // If the combined fit fails, control falls through to the cloud fit with discrepa
                // still false, so motivo is just "nube".
                if (con != null && con.ok) {
                    con.fuente = "nube+prof"; con.origen = "nube";
                    r.ajuste = con;
                    r.motivo = "nube+prof " + con.inliers + "/" + con.total;
                    snap(r, up); return r;
                }
            } else {
                r.discrepa = true;
            }
            nubeAj.fuente = "nube";
            r.ajuste = nubeAj;
            r.motivo = r.discrepa ? "nube (prof discrepa)" : "nube";
            snap(r, up); return r;
        }
        // With only one usable fit, that fit is returned. The depth fit keeps its "prof" source,
        // which later triggers the central-depth check.
        if (hayNubeAj) { nubeAj.fuente = "nube"; r.ajuste = nubeAj; r.motivo = "nube"; snap(r, up); return r; }
        if (hayProfAj) { r.ajuste = profAj; r.motivo = "prof sola " + profAj.inliers + "/" + profAj.total; snap(r, up); return r; }
        // When neither fit is ok, whichever is non-null is returned without gravity snapping.
        r.ajuste = nubeAj != null ? nubeAj : profAj;
        r.motivo = "sin ajuste"; return r;
    }

    private static void snap(Fusion r, float[] up) {
        // Gravity snapping is applied only to a usable fit, with a 12° limit passed to
        // snapGravedad.
        if (up != null && r.ajuste != null && r.ajuste.ok) PlanoFit.snapGravedad(r.ajuste, up, 12f);
    }

    // --- Orquestación del procesado por muestra. ---

    /** Toda la cadena nube + profundidad + fusión + rayo para una muestra. */
    static Salida calcular(Entrada e) {
        long t0 = System.nanoTime();
        Salida s = new Salida();
        if (e.nNube >= PlanoFit.MIN_PUNTOS) {
            s.nSel = PlanoFit.cercaDelRayoEn(e.nube, e.nNube, e.ojo, e.dir,
                    MIN_M, MAX_M, 0.35f, e.sel);
            s.nubeAj = PlanoFit.ransac(e.sel, s.nSel, PlanoFit.TOL_INLIER_M, e.semilla, e.ojo);
        }
        if (e.hayProf && e.mm != null && e.k != null) {
            // The radius is a quarter of the smaller depth side, clamped to [6, 28]. A 256×192 map
            // gives 48, clamped to 28; a 40×30 map gives 7.
            int rad = Math.max(6, Math.min(28, Math.min(e.w, e.h) / 4));
            s.nProf = muestrear(e.mm, e.conf, e.w, e.h, e.k, e.cam,
                    Math.round(e.k.cx), Math.round(e.k.cy), rad, 2, CONF_MIN_PROF, e.prof);
            s.profAj = ajustar(e.prof, s.nProf, e.ojo, e.semilla);
        }
        s.fusion = fusionar(s.nubeAj, e.sel, s.nSel, s.profAj, e.prof, s.nProf,
                e.ojo, e.up, e.semilla);
        PlanoFit.Ajuste a = s.fusion.ajuste;
        if (a != null && a.ok) {
            float[] h = PlanoFit.cortaRayo(e.ojo, e.dir, a.n, a.c);
            // A hit farther than 1.2 m from the fitted centre is discarded.
            s.hit = (h != null && PlanoFit.len(PlanoFit.sub(h, a.c)) <= 1.2f) ? h : null;

            // Prueba de realidad: con solo la profundidad, si la distancia al
            // golpe difiere por > max(12 cm, 10%) del retorno mediano central,
            // se suprime la medida.
            if ("prof".equals(a.fuente) && s.hit != null && e.hayProf
                    && e.mm != null && e.k != null) {
                float dCentral = medianaCentro(e.mm, e.w, e.h,
                        Math.round(e.k.cx), Math.round(e.k.cy));
                float dHit = PlanoFit.len(PlanoFit.sub(s.hit, e.ojo));
                // A dCentral of 0 means there are no central readings, so the check is skipped.
                // Example: dCentral 2 m gives a limit of max(0.12, 0.20) = 0.20, so a hit at 2.3 m
                // is suppressed.
                if (dCentral > 0f && Math.abs(dHit - dCentral)
                        > Math.max(0.12f, 0.10f * dCentral)) {
                    a.ok = false;            // diagnóstico, no medida
                    s.hit = null;
                    s.fusion.motivo += " (incoherente con la profundidad central)";
                }
            }
        }
        // The time covers the whole chain, including fusion and the ray test.
        s.ms = (System.nanoTime() - t0) / 1_000_000.0;
        return s;
    }

    /** Mediana de la profundidad (m) en una ventana 3×3 del centro. */
    static float medianaCentro(short[] mm, int w, int h, int cx, int cy) {
        // Windows at the image border hold fewer than 9 cells, and zero depths are skipped.
        float[] v = new float[9]; int n = 0;
        for (int j = Math.max(0, cy - 1); j <= Math.min(h - 1, cy + 1); j++) {
            for (int i = Math.max(0, cx - 1); i <= Math.min(w - 1, cx + 1); i++) {
                int raw = mm[j * w + i] & 0xFFFF;
                if (raw > 0) v[n++] = raw / 1000f;
            }
        }
        if (n == 0) return 0f;
        Arrays.sort(v, 0, n);
        // For an even n this takes the upper middle value: with n = 4 it returns v[2].
        return v[n / 2];
    }
}
