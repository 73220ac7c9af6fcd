package com.talbevan.alejandra.ar;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Matemáticas de mundo para la medición AR: ajuste RANSAC de un plano a los
 * puntos cercanos al rayo de la cámara, snap de su normal a la gravedad,
 * intersección rayo↔plano y utilidades vectoriales. Libre de Android. */
final class PlanoFit {
    private PlanoFit() {}

    /** Resultado de un ajuste RANSAC de plano a la nube. */
    static final class Ajuste {
        float[] n;            // normal unitaria, orientada hacia la cámara si se conoce su posición
        float[] c;            // centroide de los inliers (un punto del plano)
        int inliers, total;
        float rmse;           // raíz del error cuadrático medio de los inliers, m
        boolean ok;
        /** "nube": normal ajustada a los puntos; "gravedad": normal llevada a
         * la gravedad por snapGravedad. */
        String origen = "nube";
        /** Fuente de los puntos ajustados: "nube" (puntos), "prof"
         * (profundidad) o "nube+prof" (puntos y profundidad). */
        String fuente = "nube";
        /** Ángulo de corrección aplicado al snap a gravedad, en grados; 0 si no
         * se aplicó. */
        float snapGrados;
        /** Normal del ajuste ANTES del snap a gravedad. */
        float[] nAntes;
        /** Distancia en línea recta del centroide del plano a la cámara, m;
         * 0 si no se conoce la posición de la cámara. */
        float distCamara;
    }

    /** Distancia mínima y máxima del plano a la cámara para aceptar el ajuste. */
    static final float MIN_DIST_M = 0.25f, MAX_DIST_M = 6.0f;

    /** Nube mínima para ajustar un plano con sentido. */
    static final int MIN_PUNTOS = 25;
    /** Tolerancia de inlier ±2,5 cm y piso de inliers en fracción del total
     * de la nube. */
    static final float TOL_INLIER_M = 0.025f, MIN_RATIO_INLIERS = 0.5f;
    /** Error RMS máximo por defecto para aceptar el ajuste. */
    static final float MAX_RMSE_M = 0.02f;

    static float dot(float[] a, float[] b) { return a[0]*b[0] + a[1]*b[1] + a[2]*b[2]; }
    static float[] cross(float[] a, float[] b) {
        return new float[]{a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0]};
    }
    static float len(float[] v) { return (float) Math.sqrt(dot(v, v)); }
    static float[] norm(float[] v) {
        float l = len(v);
        // A zero-length vector yields (0,1,0) instead of NaN components.
        if (l < 1e-9f) return new float[]{0, 1, 0};
        return new float[]{v[0]/l, v[1]/l, v[2]/l};
    }
    static float[] sub(float[] a, float[] b) { return new float[]{a[0]-b[0], a[1]-b[1], a[2]-b[2]}; }
    /** Ángulo en grados entre dos vectores (sin orientación). */
    static float grados(float[] a, float[] b) {
        // Clamping keeps acos away from NaN when rounding pushes the dot product slightly past ±1.
        float c = Math.max(-1f, Math.min(1f, dot(norm(a), norm(b))));
        return (float) Math.toDegrees(Math.acos(c));
    }

    /** Puntos XYZ cercanos al rayo de la cámara: a lo largo del rayo entre tMin
     * y tMax, y a ≤ radio (+5 % de la distancia t) del eje. Devuelve sus
     * posiciones XYZ. */
    static float[] cercaDelRayo(float[] xyzs, int n, float[] camPos, float[] rayo,
                                float tMin, float tMax, float radio) {
        float[] out = new float[n * 3];
        // out is sized for the case where every point passes, then trimmed to m points.
        return Arrays.copyOf(out, cercaDelRayoEn(xyzs, n, camPos, rayo, tMin, tMax, radio, out) * 3);
    }
    /** Variante sin asignación: escribe los puntos XYZ en `out` y devuelve
     * cuántos copió. */
    static int cercaDelRayoEn(float[] xyzs, int n, float[] camPos, float[] rayo,
                              float tMin, float tMax, float radio, float[] out) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            float rx = xyzs[i*3] - camPos[0], ry = xyzs[i*3+1] - camPos[1], rz = xyzs[i*3+2] - camPos[2];
            float t = rx * rayo[0] + ry * rayo[1] + rz * rayo[2];
            if (t < tMin || t > tMax) continue;
            float px = rx - t * rayo[0], py = ry - t * rayo[1], pz = rz - t * rayo[2];
            // The accepted radius widens with depth. With radio = 0.03 and t = 2, points up to
            // 0.13 m off the axis pass. t is a distance only if rayo is unit length.
            if (Math.sqrt(px * px + py * py + pz * pz) > radio + 0.05f * t) continue;
            out[m * 3] = xyzs[i*3]; out[m * 3 + 1] = xyzs[i*3+1]; out[m * 3 + 2] = xyzs[i*3+2];
            m++;
        }
        return m;
    }

    /** RANSAC + refit con los umbrales por defecto. */
    static Ajuste ransac(float[] xyz, int n, float tolM, long seed, float[] camPos) {
        return ransac(xyz, n, tolM, seed, camPos, MIN_PUNTOS, MAX_RMSE_M);
    }

    /** RANSAC: 80 hipótesis de 3 puntos y al final refit de la normal por el
     * autovector del eigenvalor mínimo de la covarianza de los inliers. Con
     * camPos, la normal se orienta hacia la cámara y la distancia del plano a
     * la cámara entra en el criterio de aceptación. */
    static Ajuste ransac(float[] xyz, int n, float tolM, long seed, float[] camPos, int minPuntos, float maxRmseM) {
        if (n < minPuntos) return null;
        Random rnd = new Random(seed);
        float bn0 = 0, bn1 = 0, bn2 = 0, bc0 = 0, bc1 = 0, bc2 = 0; int best = -1; boolean found = false;
        for (int it = 0; it < 80; it++) {
            int i = rnd.nextInt(n), j = rnd.nextInt(n), k = rnd.nextInt(n);
            // Triples with a repeated index are skipped, so fewer than 80 hypotheses may actually
            // be scored.
            if (i == j || j == k || i == k) continue;
            float ax = xyz[i*3], ay = xyz[i*3+1], az = xyz[i*3+2];
            float ux = xyz[j*3] - ax, uy = xyz[j*3+1] - ay, uz = xyz[j*3+2] - az;
            float vx = xyz[k*3] - ax, vy = xyz[k*3+1] - ay, vz = xyz[k*3+2] - az;
            float nx = uy*vz - uz*vy, ny = uz*vx - ux*vz, nz = ux*vy - uy*vx;
            float l = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
            // Near-collinear triples give a near-zero cross product and no usable plane, so they
            // are skipped.
            if (l < 1e-5f) continue;
            nx /= l; ny /= l; nz /= l;
            int count = 0;
            for (int p = 0; p < n; p++) {
                float dist = (xyz[p*3] - ax) * nx + (xyz[p*3+1] - ay) * ny + (xyz[p*3+2] - az) * nz;
                if (dist <= tolM && dist >= -tolM) count++;
            }
            // The comparison is strict, so on a tie the earliest hypothesis wins. Because best
            // starts at -1, the first scored hypothesis is always kept.
            if (count > best) {
                best = count; found = true; bc0 = ax; bc1 = ay; bc2 = az; bn0 = nx; bn1 = ny; bn2 = nz;
            }
        }
        // Null only when every iteration was skipped for repeated indices or collinearity.
        if (!found) return null;
        // Refit por momentos de los inliers (normal óptima por mínimos
        // cuadrados): matriz de covarianza 3×3, autovector del eigenvalor mínimo.
        double sx = 0, sy = 0, sz = 0; int inl = 0;
        for (int p = 0; p < n; p++) {
            float px = xyz[p*3], py = xyz[p*3+1], pz = xyz[p*3+2];
            float dist = (px - bc0) * bn0 + (py - bc1) * bn1 + (pz - bc2) * bn2;
            // The refit keeps the inliers of the best hypothesis, with the ±tolM band inclusive at
            // both ends.
            if (!(dist > tolM) && !(dist < -tolM)) { sx += px; sy += py; sz += pz; inl++; }
        }
        // A covariance plane needs at least 3 inlier points.
        if (inl < 3) return null;
        double mx = sx / inl, my = sy / inl, mz = sz / inl;
        double[][] cov = new double[3][3];
        for (int p = 0; p < n; p++) {
            float px = xyz[p*3], py = xyz[p*3+1], pz = xyz[p*3+2];
            float dist = (px - bc0) * bn0 + (py - bc1) * bn1 + (pz - bc2) * bn2;
            if (!(dist > tolM) && !(dist < -tolM)) {
                double ux = px - mx, uy = py - my, uz = pz - mz;
                cov[0][0] += ux*ux; cov[0][1] += ux*uy; cov[0][2] += ux*uz;
                cov[1][1] += uy*uy; cov[1][2] += uy*uz;
                cov[2][2] += uz*uz;
            }
        }
        // Only the upper triangle was summed, so it is mirrored to keep the matrix symmetric for
        // Jacobi.
        cov[1][0] = cov[0][1]; cov[2][0] = cov[0][2]; cov[2][1] = cov[1][2];
        float[] normal = menorAutovector(cov);
        float[] centroide = new float[]{(float) mx, (float) my, (float) mz};
        // Inliers are recounted against the refit plane, so a.inliers can differ from the RANSAC
        // count.
        int inRe = 0; double sumSq = 0;
        for (int p = 0; p < n; p++) {
            double dist = normal[0] * (xyz[p*3] - centroide[0]) + normal[1] * (xyz[p*3+1] - centroide[1]) + normal[2] * (xyz[p*3+2] - centroide[2]);
            if (dist <= tolM && dist >= -tolM) { inRe++; sumSq += dist * dist; }
        }
        Ajuste a = new Ajuste();
        a.total = n; a.inliers = inRe;
        // With no inliers the rmse is 1 m, which fails the default 0.02 m limit.
        a.rmse = inRe == 0 ? 1f : (float) Math.sqrt(sumSq / inRe);
        // The normal is flipped to face the camera before nAntes is copied, so nAntes also faces
        // the camera.
        if (camPos != null && dot(normal, sub(camPos, centroide)) < 0) normal = new float[]{-normal[0], -normal[1], -normal[2]};
        a.n = normal; a.c = centroide;
        a.nAntes = normal.clone();
        a.distCamara = camPos == null ? 0 : len(sub(centroide, camPos));
        // Both floors must hold. For n = 100 and minPuntos = 25, at least 50 refit inliers are
        // needed.
        a.ok = inRe >= minPuntos && inRe >= n * MIN_RATIO_INLIERS && a.rmse <= maxRmseM
                && (camPos == null || (a.distCamara >= MIN_DIST_M && a.distCamara <= MAX_DIST_M));
        return a;
    }

    /** Autovector del eigenvalor MÍNIMO de una matriz simétrica 3×3 (la normal
     * del plano), por rotaciones de Jacobi: hasta 30 barridos o hasta que los
     * elementos fuera de la diagonal sean despreciables. */
    static float[] menorAutovector(double[][] a) {
        double[][] m = new double[3][3];
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        // Rows are copied so the caller's matrix is left unchanged.
        for (int i = 0; i < 3; i++) m[i] = a[i].clone();
        for (int barrido = 0; barrido < 30; barrido++) {
            if (Math.abs(m[0][1]) + Math.abs(m[0][2]) + Math.abs(m[1][2]) < 1e-14) break;
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    // A tiny off-diagonal element is skipped to avoid dividing by nearly zero in
                    // theta.
                    if (Math.abs(m[p][q]) < 1e-18) continue;
                    double theta = (m[q][q] - m[p][p]) / (m[p][q] * 2.0);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    // signum(0) would give t = 0 (no rotation). Equal diagonals need a 45°
                    // rotation, which is t = 1.
                    if (theta == 0) t = 1.0;
                    double c = 1.0 / Math.sqrt(t * t + 1.0), s = t * c;
                    // rotación de las columnas p y q
                    for (int k = 0; k < 3; k++) {
                        double mkp = m[k][p], mkq = m[k][q];
                        m[k][p] = c * mkp - s * mkq;
                        m[k][q] = mkp * s + mkq * c;
                    }
                    // rotación de las filas p y q
                    for (int k = 0; k < 3; k++) {
                        double mpk = m[p][k], mqk = m[q][k];
                        m[p][k] = c * mpk - s * mqk;
                        m[q][k] = mpk * s + mqk * c;
                    }
                    // acumula la rotación en los autovectores
                    for (int k = 0; k < 3; k++) {
                        double vkp = v[k][p], vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = vkp * s + vkq * c;
                    }
                }
            }
        }
        int minIdx = 0;
        // After convergence the diagonal holds the eigenvalues, and the matching column of v is
        // the eigenvector.
        for (int i = 1; i < 3; i++) if (m[i][i] < m[minIdx][minIdx]) minIdx = i;
        return norm(new float[]{(float) v[0][minIdx], (float) v[1][minIdx], (float) v[2][minIdx]});
    }

    /** Snapea la normal del plano ajustado a la gravedad. Si la normal queda a
     * ≤ maxGrados de la horizontal, se le quita la componente a lo largo de
     * `up` (superficie vertical). Si queda a ≤ maxGrados de `up`, se toma ±up
     * conservando el sentido. Guarda el ángulo corregido en snapGrados; la
     * normal original queda en nAntes. */
    static void snapGravedad(Ajuste a, float[] up, float maxGrados) {
        a.nAntes = a.n.clone();
        a.snapGrados = 0f;
        float d = dot(a.n, up);
        // d is the cosine to up, so asin(|d|) is the normal's angle above the horizontal. For
        // example, d = 0.1 gives about 5.7°. up must be unit length.
        float angDev = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, Math.abs(d)))));
        if (angDev <= maxGrados) {
            float[] s = new float[]{a.n[0] - d * up[0], a.n[1] - d * up[1], a.n[2] - d * up[2]};
            // If n lies almost along up, nothing remains after removing the up component, and no
            // snap is applied.
            if (len(s) > 1e-6f) { a.n = norm(s); a.snapGrados = angDev; a.origen = "gravedad"; }
        } else {
            // 90 − angDev is the angle between n and ±up. For example, angDev = 85 gives 5°.
            float invertido = 90f - angDev;
            if (invertido <= maxGrados) {
                // la normal es casi paralela a la gravedad: se toma ±up con su polaridad
                a.n = d >= 0 ? up.clone() : new float[]{-up[0], -up[1], -up[2]};
                a.snapGrados = invertido; a.origen = "gravedad";
            }
        }
    }

    /** Intersección del rayo p + t·d con el plano de normal n por q0; null si
     * rayo ∥ plano o el corte está atrás. */
    static float[] cortaRayo(float[] p, float[] d, float[] n, float[] q0) {
        float dn = dot(n, d);
        // Rays within about 0.006° of the plane are treated as parallel.
        if (Math.abs(dn) < 1e-4f) return null;
        float t = dot(n, sub(q0, p)) / dn;
        // Cuts at or behind p are rejected.
        if (t <= 0) return null;
        return new float[]{p[0] + t * d[0], p[1] + t * d[1], p[2] + t * d[2]};
    }

    /** Cuaternión [x,y,z,w] que lleva la vertical v=(0,1,0) a la normal
     * unitaria u: (v × u, 1+⟨v,u⟩) normalizado. */
    static float[] quatYaNormal(float[] n) {
        float[] v = {0, 1, 0}, u = norm(n);
        float d = dot(v, u);
        // Here v×u is zero, so the formula degenerates. (1,0,0,0) is a 180° turn about x, which
        // maps (0,1,0) to (0,-1,0).
        if (d < -0.9999f) return new float[]{1, 0, 0, 0}; // anti-paralelo: gira 180° sobre el eje x
        // Example: u = (1,0,0) gives c = (0,0,-1) and w = 1, which normalizes to
        // (0,0,-0.707,0.707). That is −90° about z, taking y to x.
        float[] c = cross(v, u); float w = d + 1f;        // axis v×u, unnormalized
        float l = (float) Math.sqrt(c[0]*c[0] + c[1]*c[1] + c[2]*c[2] + w*w);
        return new float[]{c[0]/l, c[1]/l, c[2]/l, w/l};
    }

    /** ¿El plano ya ajustado sirve para `dir` y `prev`? La normal debe ser
     * paralela a `dir` (≤ maxAngGrados, sin importar el sentido) y el centroide
     * debe quedar a ≤ maxPerpM de `prev` a lo largo de `dir`. */
    static boolean compatible(Ajuste a, float[] dir, float[] prev, float maxAngGrados, float maxPerpM) {
        float g = grados(a.n, dir);
        // Folding past 90° makes opposite normals count as parallel.
        float paralelo = g > 90f ? 180f - g : g; // distancia de PARALELISMO (sin signo)
        if (paralelo > maxAngGrados) return false;
        // dir is normalized here, so the result is a true distance in metres along dir.
        return Math.abs(dot(norm(dir), sub(a.c, prev))) <= maxPerpM;
    }

    /** Etiqueta del estado de la superficie: confirmada por ARCore, estimada
     * por el ajuste o sin superficie. */
    static String estado(boolean arcore, Ajuste a) {
        if (arcore) return "superficie confirmada (ARCore)";
        if (a != null && a.ok) {
            // Any unrecognized fuente is reported as "puntos".
            String f = "prof".equals(a.fuente) ? "profundidad"
                    : "nube+prof".equals(a.fuente) ? "puntos y profundidad" : "puntos";
            return String.format(Locale.US,
                "superficie estimada por %s (%d pts, error %.1f cm)", f, a.inliers, a.rmse * 100f);
        }
        return "sin superficie: profundidad aproximada";
    }

    /** ¿El plano mide al menos 30 cm por lado y 0,5 m² de área? */
    static boolean planoGrande(float w, float h) {
        // A 0.6 × 0.8 m plane (0.48 m²) fails. A side of 0.30 m needs the other side to be at
        // least about 1.67 m.
        return w >= 0.30f && h >= 0.30f && (w * h) >= 0.50f;
    }
}
