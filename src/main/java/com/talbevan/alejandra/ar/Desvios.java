package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;

/**
 * Desvíos de una polilínea alrededor de obstáculos.
 *
 * Cada tramo va recto a su destino; al encontrar obstáculos se insertan
 * puntos que los sortean:
 *   · esquivar — quiebre lateral, perpendicular al tramo.
 *   · debajo   — quiebre según la normal del suelo (o su alternativa).
 *   · sujetar  — no altera el camino.
 *
 * Un obstáculo con ancho declarado genera una figura de salto (rampa, meseta
 * y bajada); sin ancho, un quiebre puntual. Obstáculos cercanos se funden en
 * un solo desvío.
 */
final class Desvios {

    /**
     * Static helpers only; never instantiated.
     */
    private Desvios() {
    }

    /** Dos obstáculos a menos de esta distancia (m) se funden en un solo desvío. */
    static final double AGRUPAR_M = 0.9;

    /** Obstáculo sobre el tramo {@code seg}, a la fracción {@code t} del mismo. */
    static final class Obs {
        int seg;
        double t = 0.5;
        String accion = "debajo";   // esquivar | debajo | sujetar
        double dimension = 0.3;
        double ancho = 0;          // m (0 → obstáculo puntual)
        double holgura = -1;       // m a cada lado (-1 → holgura estándar)
        double rampaGrados = 0;    // pendiente declarada (0 → desconocida)

        Obs() {
        }

        Obs(int seg, double t, String accion, double dimension, double ancho) {
            this.seg = seg;
            this.t = t;
            this.accion = accion;
            this.dimension = dimension;
            this.ancho = ancho;
        }
    }

    /** Polilínea resultante, sus normales y el mapa índice de origen → índice en el resultado. */
    static final class Resultado {
        float[][] pts;
        float[][] nor;
        int[] mapa;
    }

    private static final class Grupo {
        boolean figura;   // obstáculo con ancho → figura de salto
        double ini;
        double fin;
        double dimension;
        double alto;   // solo figura: altura del desvío (m)
        double run;   // solo figura: profundidad longitudinal (m)
        String accion;
    }

    /**
     * Dimensiones del desvío para un obstáculo con ancho:
     * {altura, medio ancho + holgura, recorrido de la rampa}. El recorrido sale
     * de la pendiente declarada o, sin ella, del espacio libre del tramo, sin
     * bajar del que daría una pendiente de 60° (hasta 0,6 m).
     */
    static double[] figuraSalto(Obs o, double len) {
        // The height never drops below 0.05 m, and a zero or negative dimension falls back to 0.3
        // m.
        double dimen = Math.max(0.05, o.dimension > 0 ? o.dimension : 0.3);
        double holgura = o.holgura >= 0 ? o.holgura : 0.05;
        double ancho = o.ancho > 0 ? o.ancho : 0;
        // A t of exactly 0 is read as unset and becomes mid-segment (0.5).
        double fraccion = o.t != 0 ? o.t : 0.5;
        fraccion = Math.max(0, Math.min(1, fraccion));
        double pickup = fraccion * len;
        // Standoff is the free run from the nearer segment end to the obstacle edge, never below
        // 0.02 m. For example, len 2, t 0.5, ancho 0.4 and holgura 0.05 give 1 − 0.25 = 0.75.
        double standoff = Math.max(0.02, Math.min(pickup, len - pickup) - (ancho / 2 + holgura));

        double rampa = o.rampaGrados;  // 0 → sin declarar
        boolean rampaValida = rampa > 0 && rampa < 90;
        double run;
        if (rampaValida) {
            // A declared slope is not capped at 0.6 m. For example, 0.3 m at 45° gives a run of
            // 0.3.
            run = dimen / Math.tan(rampa * Math.PI / 180.0);
        } else {
            // Sin pendiente declarada: seguir el tramo cuanto quepa, con un
            // mínimo que asuma una pendiente de 60°.
            run = Math.min(0.6, standoff);
            // This is the 60° floor. With dimen 0.3 the floor is 0.3 / tan 60° ≈ 0.173, so a
            // standoff of 0.02 still yields 0.173, and a standoff of 0.75 yields 0.6.
            run = Math.max(run, Math.min(dimen / Math.tan(Math.PI / 3), 0.6));
        }
        return new double[]{dimen, ancho / 2 + holgura, run};
    }

    static Resultado aplicar(float[][] p, float[][] nor, List<Obs> obsList) {
        Resultado r = new Resultado();
        r.mapa = new int[p.length];

        boolean haySeg = false;
        // Null entries and "sujetar" obstacles never change the path.
        if (obsList != null) for (Obs o : obsList) if (o != null && !"sujetar".equals(o.accion)) haySeg = true;
        if (p.length < 2 || !haySeg) {
            // In this case the input arrays are returned as they are, and mapa is the identity.
            r.pts = p;
            r.nor = nor;
            for (int i = 0; i < p.length; i++) r.mapa[i] = i;
            return r;
        }

        List<float[]> out = new ArrayList<>();
        List<float[]> outNor = new ArrayList<>();
        out.add(p[0].clone());
        // The first normal is nor[0], or null when there are no normals.
        outNor.add(nor != null && nor.length > 0 ? nor[0] : null);
        r.mapa[0] = 0;

        for (int j = 1; j < p.length; j++) {
            int seg = j - 1;
            double[] a = toD(p[seg]), b = toD(p[j]);
            // The segment takes its start normal, falls back to its end normal, and otherwise gets
            // null.
            float[] nrm = nor != null ? (seg < nor.length && nor[seg] != null ? nor[seg]
                    : (j < nor.length ? nor[j] : null)) : null;
            double[] nd = nrm != null ? toD(nrm) : null;

            double[] dir = sub(b, a);
            double len = norma(dir);
            // For a zero-length segment u is the zero vector, so every inserted point collapses
            // onto a.
            if (len == 0) len = 1;
            double[] u = new double[]{dir[0] / len, dir[1] / len, dir[2] / len};

            List<Obs> sobre = new ArrayList<>();
            for (Obs o : obsList) if (o != null && o.seg == seg) sobre.add(o);
            // Sorting by t lets grouping compare each obstacle only with the previous group.
            sobre.sort((x, y) -> Double.compare(x.t, y.t));

            // Lateral de esquiva, perpendicular al tramo
            double[] arriba = new double[]{0, 1, 0};
            // Near-vertical segments would give a near-zero cross product with +Y, so they use the
            // ground normal instead.
            boolean vertical = Math.abs(u[1]) > 0.9;
            double[] perp = vertical
                    ? (nd != null ? cruz(u, nd) : new double[]{1, 0, 0})
                    : cruz(u, arriba);
            if (dot(perp, perp) < 1e-8) perp = new double[]{1, 0, 0};
            perp = unit(perp);
            // The lateral is kept on the same side as the surface normal.
            if (nd != null && dot(perp, nd) < -1e-6) perp = mul(perp, -1);
            // Dirección de los desvíos "debajo"
            double[] dirDebajo;
            if (nd != null && nd[1] > 0.7) {
                // Superficie casi horizontal → +Y
                dirDebajo = arriba.clone();
            } else if (!vertical) {
                dirDebajo = mul(arriba, -1);   // hacia -Y
            } else if (nd != null) {
                dirDebajo = unit(nd);          // según la normal del suelo
            } else {
                dirDebajo = perp.clone();
            }

            // For example, len 0.5 gives 0.075, and any len of 1 m or more gives 0.15.
            double minGap = Math.min(0.15, len * 0.15);
            List<Grupo> grupos = new ArrayList<>();
            for (Obs o : sobre) {
                if ("sujetar".equals(o.accion)) continue;
                // Any action other than "esquivar", including null, is treated as "debajo".
                String accion = "esquivar".equals(o.accion) ? "esquivar" : "debajo";
                double cx = Math.max(0, Math.min(1, o.t)) * len;
                Grupo last = grupos.isEmpty() ? null : grupos.get(grupos.size() - 1);
                if (o.ancho > 0) {
                    // Obstáculo con ancho: figura de salto; se funde con la
                    // figura anterior si quedan cerca.
                    double[] fg = figuraSalto(o, len);
                    double alto = fg[0], half = fg[1], run = fg[2];
                    double s0 = cx - half, s1 = cx + half;
                    // Figures merge when the gap between the previous descent foot (fin + run) and
                    // this ramp foot (s0 − run) is under AGRUPAR_M.
                    boolean fundido = last != null && last.figura
                            && s0 - run - (last.fin + last.run) < AGRUPAR_M;
                    if (fundido) {
                        // With a different action, the obstacle is absorbed and dropped without
                        // widening the group.
                        if (last.accion.equals(accion)) {
                            last.fin = Math.max(last.fin, s1);
                            last.alto = Math.max(last.alto, alto);
                            last.run = Math.max(last.run, run);
                        }
                        continue;
                    }
                    // Demasiado cerca de un desvío puntual anterior (su pie de rampa a menos
                    // de AGRUPAR_M del último obstáculo puntual): se descarta.
                    if (last != null && !last.figura && s0 - run - last.fin < AGRUPAR_M) continue;
                    Grupo gb = new Grupo();
                    gb.figura = true;
                    gb.ini = s0;
                    gb.fin = s1;
                    gb.alto = alto;
                    gb.run = run;
                    gb.accion = accion;
                    grupos.add(gb);
                    continue;
                }
                double dimen = Math.max(0.1, o.dimension > 0 ? o.dimension : 0.3);
                // Dos obstáculos muy juntos se funden en uno solo; tras una figura cuenta
                // desde el pie de su bajada.
                if (last != null && cx - (last.figura ? last.fin + last.run : last.fin) < AGRUPAR_M) {
                    if (!last.figura && last.accion.equals(accion)) {
                        last.fin = Math.max(last.fin, cx);
                        last.dimension = Math.max(last.dimension, dimen);
                    }
                    continue;
                }
                Grupo g = new Grupo();
                g.ini = cx;
                g.fin = cx;
                g.dimension = dimen;
                g.accion = accion;
                grupos.add(g);
            }

            for (Grupo g : grupos) {
                if (g.figura) {
                    // Figura: pie de la rampa (a), subida hasta ini (b),
                    // meseta hasta fin (c) y pie de la bajada (d).
                    double alto = g.alto;
                    double run = g.run;
                    double[] hacia = "esquivar".equals(g.accion) ? perp : dirDebajo;
                    // The four points are clamped to the segment span [0, len].
                    double[] a4 = mas(a, u, Math.max(0, g.ini - run));
                    double[] b4 = suma(mas(a, u, Math.max(0, g.ini)), mul(hacia, alto));
                    double[] c4 = suma(mas(a, u, Math.min(len, g.fin)), mul(hacia, alto));
                    double[] d4 = mas(a, u, Math.min(len, g.fin + run));
                    // Every group adds exactly four points, in path order, before the segment's
                    // end point.
                    add(out, outNor, nrm, a4, b4, c4, d4);
                    continue;
                }
                double[] hacia = "esquivar".equals(g.accion) ? perp : dirDebajo;
                double[] v0 = mul(hacia, g.dimension);
                // For example, dimension 0.3 and len 2 give min(0.5, 0.18, 0.8) = 0.18, then
                // max(0.15, 0.18) = 0.18.
                double run = Math.min(0.5, Math.min(g.dimension * 0.6, 0.4 * len));
                run = Math.max(minGap, run);
                double ini = Math.max(0, g.ini - run);
                double fin = Math.min(len, g.fin + run);
                double[] a4 = mas(a, u, ini);
                // Point deflections rise straight up at the foot, so the path is a rectangle
                // rather than a slope.
                double[] b4 = suma(a4, v0);
                double[] c4 = suma(mas(a, u, fin), v0);
                double[] d4 = mas(a, u, fin);
                add(out, outNor, nrm, a4, b4, c4, d4);
            }

            out.add(p[j].clone());
            // The original point keeps its own normal, as when there are no obstacles.
            outNor.add(nor != null && j < nor.length ? nor[j] : null);
            // Records where original point j landed in the output.
            r.mapa[j] = out.size() - 1;
        }

        r.pts = out.toArray(new float[0][]);
        r.nor = outNor.toArray(new float[0][]);
        return r;
    }

    private static void add(List<float[]> out, List<float[]> outNor, float[] nrm, double[]... ps) {
        for (double[] q : ps) {
            out.add(new float[]{(float) q[0], (float) q[1], (float) q[2]});
            // All inserted points share the segment's normal array.
            outNor.add(nrm);
        }
    }

    // ── mini álgebra vectorial ──
    private static double[] toD(float[] v) {
        return new double[]{v[0], v[1], v[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] suma(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] mul(double[] a, double k) {
        return new double[]{a[0] * k, a[1] * k, a[2] * k};
    }

    private static double[] mas(double[] a, double[] d, double k) {
        return new double[]{a[0] + d[0] * k, a[1] + d[1] * k, a[2] + d[2] * k};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double norma(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] cruz(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] a) {
        double n = norma(a);
        // A near-zero vector maps to zero instead of dividing by ~0.
        return n < 1e-12 ? new double[]{0, 0, 0} : new double[]{a[0] / n, a[1] / n, a[2] / n};
    }
}
