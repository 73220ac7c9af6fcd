package com.talbevan.alejandra.ar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Núcleo de dibujo 2D sobre planos: intersección de rayos con planos,
 *  proyección de muestras, suavizado, simplificación (RDP) y limpieza
 *  de trazos a rectas horizontales/verticales/diagonales. No toca
 *  Android. */
final class Dibujo {

    /** Tope de muestras por trazo. */
    static final int MAX_MUESTRAS = 400;
    /** Incidencia mínima (|cos|) entre rayo y normal del plano. */
    static final double COS_MIN = 0.12;
    /** Distancia máxima válida de un rayo, metros. */
    static final double DIST_MAX_M = 8.0;
    /** Desvío respecto de H/V a partir del cual un tramo es diagonal, grados. */
    static final double DIAGONAL_GRADOS = 25.0;
    static final double PLANO_TOLERANCIA_M = 0.15;
    /** Margen sobre el radio del plano detectado, metros. */
    static final double PLANO_MARGEN_M = 0.20;
    /** Radio por defecto si el plano detectado llega sin tamaño, metros. */
    static final double RADIO_PLANO_DEF_M = 3.0;
    /** Umbral de toque: debajo de esta distancia (px) y de esta
     *  duración (ms), el gesto es un toque, no una línea. */
    static final double TOQUE_PX = 10.0;
    static final double TOQUE_MS = 250.0;
    /** Umbrales del motor de trazo. */
    static final double TRAZO_MIN_M = 0.10;
    static final double MIN_PX = 6.0;
    /**
     * RDP tolerance applied by limpiar before anything else.
     */
    static final double LIMPIAR_EPS_M = 0.03;
    /**
     * Tramos shorter than this are ignored by limpiar.
     */
    static final double LIMPIAR_TRAMO_M = 0.12;
    /**
     * Minimum edge length sought by simplificar.
     */
    static final double TRAMO_MIN_M = 0.10;
    /**
     * Vertex cap for simplificar and for the result of limpiar.
     */
    static final int MAX_VERTICES = 60;
    /**
     * Starting RDP tolerance in simplificar.
     */
    static final double EPS_M = 0.015;
    /**
     * Smoothing window of construirTrazo: each interior point averages up to two neighbours per
     * side.
     */
    static final int VENTANA = 5;
    /** Tolerancia angular para adoptar el ángulo de sala, grados. */
    static final double SALA_GRADOS = 10.0;
    /** Épsilon inicial y tope de vértices del trazo crudo. */
    static final double CRUDO_EPS_M = 0.005;
    static final int CRUDO_MAX = 150;
    static final double UNE_M = 0.1;

    /** Fracción máxima de muestras omitidas para aceptar una proyección. */
    static final double OMITIR_MAX = 0.25;
    /** Tope del épsilon de RDP en {@link #simplificar}. */
    static final double EPS_MAX_M = 0.06;
    /** Paso con que sube el épsilon de RDP en {@link #simplificar}. */
    static final double EPS_PASO_M = 0.005;

    private Dibujo() {}

    // ──────────────── tipos de salida ────────────────

    /** Resultado de {@link #construirTrazo}. */
    static final class Trazo {
        boolean ok;
        String motivo;
        List<double[]> crudo;
        List<double[]> suave;
        List<double[]> simplificado;
        boolean[] simplificadoDiag;
        Limpio limpio;
        double longitudM;
    }

    // ──────────────── vectores ────────────────

    static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    static double[] mul(double[] v, double k) { return new double[]{v[0] * k, v[1] * k, v[2] * k}; }
    static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
    static double len(double[] v) { return Math.sqrt(dot(v, v)); }
    static double[] norm(double[] v) {
        double l = len(v);
        // Null for near-zero vectors; elegirPlano checks before using the result.
        return l > 1e-12 ? new double[]{v[0] / l, v[1] / l, v[2] / l} : null;
    }

    // ──────────────── rayo y plano ────────────────

    /** Intersección hacia adelante de un rayo con un plano (p0, n):
     *  {punto[3], distanciaMetros, incidenciaAbs}, o null si el plano queda
     *  atrás, más lejos que {@link #DIST_MAX_M} o el rayo casi paralelo
     *  (|cos| < {@link #COS_MIN}). */
    static double[] rayoPlano(double[] rayo, double[] p0, double[] n) {
        if (rayo == null) return null;
        double[] o = {rayo[0], rayo[1], rayo[2]};
        double[] dir = {rayo[3], rayo[4], rayo[5]};
        double cos = dot(n, dir);
        // This also keeps the division below away from zero. COS_MIN 0.12 rejects rays more than
        // about 83° from the normal.
        if (Math.abs(cos) < COS_MIN) return null;
        // dist is the parameter along dir; it is in metres, and comparable to DIST_MAX_M, only
        // when dir is unit length. n must be unit for cos to be the incidence cosine.
        double dist = dot(sub(p0, o), n) / cos;
        // The negated test also rejects NaN; a plane behind or at the origin gives no hit.
        if (!(dist > 0) || dist > DIST_MAX_M) return null;
        return new double[]{o[0] + dist * dir[0], o[1] + dist * dir[1],
                o[2] + dist * dir[2], dist, Math.abs(cos)};
    }

    /** Clase por inclinación de la normal: suelo, techo o pared. */
    static String claseNormal(double[] n) {
        if (n == null) return null;
        // Y is up: a normal whose y exceeds 0.7 (within about 46° of vertical) faces up and is
        // floor. The same 0.7 decides pared in ejesPlano.
        if (n[1] > 0.7) return "suelo";
        if (n[1] < -0.7) return "techo";
        return "pared";
    }

    /** El plano sobre el que se dibuja. */
    static final class Plano {
        double[] p0;
        double[] n;
        /** "plano" (detectado), "forzado" o "ultimo". */
        String tipo;
        /** La normal no es conocida y se estimó a partir del rayo. */
        boolean estimada;
        /** Clase geométrica (suelo/techo/pared). */
        String clase;
        /** Ejes 2D del plano (ver {@link #ejesPlano}). */
        double[] e1;
        double[] e2;
        /** Ángulo de sala que guía a {@link #limpiar}. */
        Double salaAng;
        /** El plano es una pared. */
        boolean pared;
    }

    /** Un plano detectado: posición, normal, radio y si está excluido. */
    static final class PlanoDet {
        final double[] pos;
        final double[] normal;
        final double radio;
        final boolean excluida;
        PlanoDet(double[] pos, double[] normal, double radio, boolean excluida) {
            this.pos = pos; this.normal = normal; this.radio = radio; this.excluida = excluida;
        }
    }

    /** Resuelve el plano bajo el rayo: primero el detectado más cercano;
     *  luego el plano forzado; luego el último plano (con la normal
     *  estimada si no la trae); si no, null. */
    static Plano elegirPlano(double[] rayo, java.util.List<PlanoDet> detectados,
            double[] forzado, double[] ultimo) {
        if (rayo == null) return null;
        double[] o = {rayo[0], rayo[1], rayo[2]};
        double[] dir = {rayo[3], rayo[4], rayo[5]};
        // 1) El detectado más cercano sobre el que cae el rayo.
        PlanoDet mejor = null;
        double menorDist = Double.MAX_VALUE;
        if (detectados != null) for (PlanoDet p : detectados) {
            if (p == null || p.excluida) continue;
            double[] n = norm(p.normal);
            if (n == null) continue;
            double[] hit = rayoPlano(rayo, p.pos, n);
            if (hit == null) continue;
            double radio = p.radio > 0 ? p.radio : RADIO_PLANO_DEF_M;
            double[] hp = {hit[0], hit[1], hit[2]};
            // The hit must fall within the plane's radius plus PLANO_MARGEN_M of pos; with no
            // radius that is 3.0 + 0.2 = 3.2 m.
            if (len(sub(hp, p.pos)) > radio + PLANO_MARGEN_M) continue;
            // The nearest plane along the ray wins; on equal distance the first one listed stays.
            if (mejor == null || hit[3] < menorDist) { mejor = p; menorDist = hit[3]; }
        }
        if (mejor != null) {
            return ficha("plano", mejor.pos, norm(mejor.normal), false, o);
        }
        // 2) El plano forzado.
        if (forzado != null && forzado.length >= 6) {
            double[] fp = Arrays.copyOf(forzado, 3);
            double[] fn = norm(new double[]{forzado[3], forzado[4], forzado[5]});
            if (fn != null && rayoPlano(rayo, fp, fn) != null)
                return ficha("forzado", fp, fn, false, o);
        }
        // 3) El último plano.
        if (ultimo != null && ultimo.length >= 3) {
            double[] lp = Arrays.copyOf(ultimo, 3);
            double[] ln = ultimo.length >= 6
                    ? norm(new double[]{ultimo[3], ultimo[4], ultimo[5]}) : null;
            if (ln != null && rayoPlano(rayo, lp, ln) != null)
                return ficha("ultimo", lp, ln, false, o);
            // A stored normal whose plane the ray misses yields null; only an absent normal falls
            // back to -dir, flagged estimada, without checking that the ray reaches that plane.
            if (ln == null) return ficha("ultimo", lp, mul(dir, -1), true, o);
        }
        return null;
    }

    private static Plano ficha(String tipo, double[] p0, double[] n, boolean estimada,
            double[] origen) {
        n = norm(n);
        // La normal apunta hacia el origen del rayo.
        if (dot(n, sub(origen, p0)) < 0) n = mul(n, -1);
        // e1, e2 and pared stay unset here; ejesPlano must run before aPlano or construirTrazo use
        // this plane.
        Plano pl = new Plano();
        pl.tipo = tipo; pl.p0 = p0; pl.n = n; pl.estimada = estimada;
        pl.clase = claseNormal(n);
        return pl;
    }

    /** Ejes 2D del plano. Paredes: e1 horizontal; suelo/techo: la
     *  dirección dada proyectada al plano. */
    static void ejesPlano(Plano pl, double[] forward) {
        double[] n = pl.n;
        pl.pared = Math.abs(n[1]) <= 0.7;
        double[] e1;
        if (pl.pared) {
            // For a wall |n[1]| ≤ 0.7, so up × n has length at least about 0.71 and e1 is
            // horizontal.
            e1 = norm(cross(new double[]{0, 1, 0}, n));
        } else {
            double[] c = forward != null ? forward : new double[]{1, 0, 0};
            // Removes the normal component of forward, leaving its direction within the plane.
            e1 = norm(sub(c, mul(n, dot(c, n))));
            // On floor or ceiling |n[2]| stays below about 0.72, so this fallback never has zero
            // length.
            if (e1 == null) e1 = norm(sub(new double[]{0, 0, 1},
                    mul(n, n[2]))); // dirección paralela a la normal
        }
        pl.e1 = e1;
        // n and e1 are unit and perpendicular, so e2 is unit and the axes are orthonormal; that is
        // what makes aMundo invert aPlano for points on the plane.
        pl.e2 = cross(n, e1);
    }

    /** Punto 3D → coordenadas del plano. */
    static double[] aPlano(double[] p, double[] p0, double[] e1, double[] e2) {
        double[] d = sub(p, p0);
        return new double[]{dot(d, e1), dot(d, e2)};
    }

    /** Inversa de {@link #aPlano}: coordenadas del plano → punto 3D. */
    static double[] aMundo(double[] uv, double[] p0, double[] e1, double[] e2) {
        return add(p0, add(mul(e1, uv[0]), mul(e2, uv[1])));
    }

    // ──────────────── muestras ────────────────

    /** Una muestra cruda: los datos del rayo (P, M) y su posición (u, v). */
    static final class Muestra {
        final double u, v;
        final float[] P, M;
        Muestra(double u, double v, float[] P, float[] M) { this.u = u; this.v = v; this.P = P; this.M = M; }
    }

    /** Resultado de {@link #proyectarMuestras}: las muestras caídas al
     *  plano y cuántas se omitieron. */
    static final class Proyeccion {
        boolean ok;
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        int omitidas;
        int total;
        double frac;
    }

    // ──────────────── limpiar ────────────────

    /** Corrección máxima admitida de un vértice limpio, metros. */
    static final double CORRECCION_MAX_M = 0.15;

    /** Resultado de {@link #limpiar}: el polígono limpio o el motivo de
     *  por qué no se pudo. */
    static final class Limpio {
        boolean ok;
        String motivo;
        /** Vértices limpios (vértice i → diag[i]). */
        List<double[]> pts;
        boolean[] diag;
        int diagonales;
        /** Rotación aplicada, radianes. */
        double theta;
        double correccionM;

        static Limpio no(String motivo) {
            Limpio l = new Limpio();
            l.motivo = motivo;
            return l;
        }
    }

    /** Un tramo del trazo rotado, clasificado H, V o D. */
    private static final class Seg {
        double[] s, e;
        double len;
        char cls;   // 'H','V','D'
    }

    private static double difAng90(double a, double b) {
        // Distance between two angles modulo 90°, always in [0, 45°]. Java's % keeps the sign of
        // the dividend, so a negative remainder is shifted up first. Example: a = -5°, b = 40°
        // gives -45°, then 45°, then 45°; a = 100°, b = 5° gives 5°.
        double d = (a - b) % (Math.PI / 2);
        if (d < 0) d += Math.PI / 2;
        return Math.min(d, Math.PI / 2 - d);
    }

    /** Ángulo dominante módulo 90°, promedio circular de las direcciones
     *  de los tramos ponderado por su longitud. */
    static double anguloOptimo(List<double[]> poly) {
        double sx = 0, sy = 0;
        for (int i = 1; i < poly.size(); i++) {
            double dx = poly.get(i)[0] - poly.get(i - 1)[0];
            double dy = poly.get(i)[1] - poly.get(i - 1)[1];
            double l = Math.hypot(dx, dy);
            // Multiplying by four folds directions 90° apart onto one value, so H and V tramos
            // reinforce instead of cancelling; the mean is divided back by four. Example: tramos
            // at 10° and 100° both become 40° (400° wraps to 40°), giving 10°. The result lies in
            // (-45°, 45°].
            double a = 4.0 * Math.atan2(dy, dx);
            sx += l * Math.cos(a);
            sy += l * Math.sin(a);
        }
        return Math.atan2(sy, sx) / 4.0;
    }

    /** Recta por un punto y dirección unitaria. */
    private static final class Recta {
        double[] p, d;

        Recta(double[] p, double[] d) {
            this.p = p;
            this.d = d;
        }
    }

    /** Una corrida de tramos consecutivos de la misma clase, de {@code s}
     *  a {@code e}, con los índices de referencia refIni..refFin. */
    private static final class Grupo {
        char cls;
        List<Seg> segs = new ArrayList<>();
        double[] s, e;
        int refIni, refFin;
    }

    private static double[] interseca(Recta a, Recta b) {
        double den = a.d[0] * b.d[1] - a.d[1] * b.d[0];
        // den is the 2D cross product of the directions; for unit directions it is the sine of
        // their angle, so below 1e-6 they count as parallel.
        if (Math.abs(den) < 1e-6) return null;   // ~paralelas
        double t = ((b.p[0] - a.p[0]) * b.d[1] - (b.p[1] - a.p[1]) * b.d[0]) / den;
        return new double[]{a.p[0] + t * a.d[0], a.p[1] + t * a.d[1]};
    }

    private static double[] proyectaRecta(double[] x, Recta r) {
        // r.d must be unit for t to be the distance along the line.
        double t = (x[0] - r.p[0]) * r.d[0] + (x[1] - r.p[1]) * r.d[1];
        return new double[]{r.p[0] + t * r.d[0], r.p[1] + t * r.d[1]};
    }

    /** Limpia un trazo 2D: lo rota al ángulo dominante (0 en paredes, o
     *  {@code salaAng} si queda cerca), clasifica los tramos en H/V/D,
     *  agrupa corridas, ajusta una recta por corrida y toma como vértices
     *  las intersecciones de rectas vecinas. */
    static Limpio limpiar(List<double[]> polyIn, boolean pared, Double salaAng) {
        // limpiar simplifies its own input first; fewer than 2 points or under TRAZO_MIN_M gives
        // "corto".
        List<double[]> a = rdp(polyIn, LIMPIAR_EPS_M);
        if (a.size() < 2 || longitud(a) < TRAZO_MIN_M)
            return Limpio.no("corto");

        double theta = 0;
        // Walls keep theta 0 so H and V stay aligned with the horizontal e1. Otherwise the
        // dominant angle snaps to salaAng when within SALA_GRADOS modulo 90°.
        if (!pared) {
            theta = anguloOptimo(a);
            if (salaAng != null) {
                double dif = difAng90(theta, salaAng);
                if (dif < SALA_GRADOS * Math.PI / 180.0)
                    theta = salaAng;
            }
        }
        double cs = Math.cos(theta), sn = Math.sin(theta);
        List<double[]> rot = new ArrayList<>();   // rotado por -theta
        for (double[] p : a) rot.add(new double[]{p[0] * cs + p[1] * sn, -p[0] * sn + p[1] * cs});

        List<Seg> segs = new ArrayList<>();
        for (int i = 0; i + 1 < rot.size(); i++) {
            double dx = rot.get(i + 1)[0] - rot.get(i)[0];
            double dy = rot.get(i + 1)[1] - rot.get(i)[1];
            double adx = Math.abs(dx), ady = Math.abs(dy);
            // Deviation from the nearest axis, in [0, 45°]. Above DIAGONAL_GRADOS the tramo is D;
            // otherwise it is H when |dx| ≥ |dy|, so ties go to H.
            double desv = Math.atan2(Math.min(adx, ady), Math.max(adx, ady));
            Seg sg = new Seg();
            sg.s = rot.get(i);
            sg.e = rot.get(i + 1);
            sg.len = Math.hypot(dx, dy);
            sg.cls = desv > DIAGONAL_GRADOS * Math.PI / 180.0 ? 'D'
                    : (adx >= ady ? 'H' : 'V');
            segs.add(sg);
        }
        // Los tramos cortos (bajo LIMPIAR_TRAMO_M) se descartan.
        List<Seg> largos = new ArrayList<>();
        for (Seg sg : segs) if (sg.len >= LIMPIAR_TRAMO_M) largos.add(sg);
        if (largos.isEmpty()) return Limpio.no("sin tramos");

        // Referencias en el marco original: extremos del trazo y el codo
        // entre cada par de tramos largos consecutivos.
        List<double[]> refs = new ArrayList<>();
        refs.add(a.get(0));
        for (int i = 0; i + 1 < largos.size(); i++) {
            double[] c1 = largos.get(i).e, c2 = largos.get(i + 1).s;
            // Consecutive tramos of rot share the same array object, so identity means no short
            // tramo was dropped between them; otherwise the codo is the midpoint of the gap. It is
            // rotated back by +theta into the frame of a.
            double[] codo = (c1 == c2) ? c1
                    : new double[]{(c1[0] + c2[0]) / 2, (c1[1] + c2[1]) / 2};
            refs.add(new double[]{codo[0] * cs - codo[1] * sn, codo[0] * sn + codo[1] * cs});
        }
        refs.add(a.get(a.size() - 1));

        // Corridas de clase consecutiva (las diagonales no se agrupan).
        List<Grupo> grp = new ArrayList<>();
        for (int i = 0; i < largos.size(); i++) {
            Seg sg = largos.get(i);
            Grupo g = grp.isEmpty() ? null : grp.get(grp.size() - 1);
            if (g != null && sg.cls != 'D' && g.cls == sg.cls) {
                g.segs.add(sg);
                g.e = sg.e;
                // refs has largos.size()+1 entries and refs[i+1] is the codo after largos[i], so
                // refFin always names the reference that closes the run. In this branch i is
                // always above 0.
                if (i > 0) g.refFin = i + 1;
            } else {
                g = new Grupo();
                g.cls = sg.cls;
                g.segs.add(sg);
                g.s = sg.s;
                g.e = sg.e;
                g.refIni = i;
                g.refFin = i + 1;
                grp.add(g);
            }
        }

        // Una referencia por vértice: el inicio, el fin de cada corrida
        // salvo la última, y el final.
        List<double[]> refGrupo = new ArrayList<>();
        // refGrupo ends with grp.size()+1 entries, one per vertex in verts; the correction check
        // below pairs them by index.
        refGrupo.add(refs.get(0));
        for (int i = 0; i + 1 < grp.size(); i++) refGrupo.add(refs.get(grp.get(i).refFin));
        refGrupo.add(refs.get(refs.size() - 1));

        // Una recta por corrida: la diagonal une sus extremos; H/V es la
        // coordenada media ponderada por longitud.
        List<Recta> rectas = new ArrayList<>();
        for (Grupo g : grp) {
            if (g.cls == 'D') {
                double dx = g.e[0] - g.s[0], dy = g.e[1] - g.s[1];
                double d = Math.hypot(dx, dy);
                // A diagonal run always holds a single tramo of at least LIMPIAR_TRAMO_M, so d is
                // positive; the guard only avoids a division by zero.
                if (d == 0) d = 1;
                rectas.add(new Recta(g.s, new double[]{dx / d, dy / d}));
            } else {
                double num = 0, lt = 0;
                for (Seg sg : g.segs) {
                    double coord = g.cls == 'H' ? (sg.s[1] + sg.e[1]) / 2.0
                            : (sg.s[0] + sg.e[0]) / 2.0;
                    num += sg.len * coord;
                    lt += sg.len;
                }
                // lt is positive because every tramo in largos is at least LIMPIAR_TRAMO_M long.
                double c = num / lt;
                rectas.add(g.cls == 'H'
                        ? new Recta(new double[]{0, c}, new double[]{1, 0})
                        : new Recta(new double[]{c, 0}, new double[]{0, 1}));
            }
        }

        // Vértices: intersección de rectas vecinas; si son paralelas, la
        // referencia rotada.
        List<double[]> verts = new ArrayList<>();
        // The first and last vertices are the rotated endpoints projected onto the line of their
        // run.
        verts.add(proyectaRecta(rot.get(0), rectas.get(0)));
        for (int i = 0; i + 1 < grp.size(); i++) {
            double[] v = interseca(rectas.get(i), rectas.get(i + 1));
            // Only two nearly parallel diagonals reach here, since neighbouring H runs or V runs
            // are merged into one.
            if (v == null) {
                double[] ref = refGrupo.get(i + 1);
                // The reference is in the original frame, so it is rotated by -theta like rot.
                v = new double[]{ref[0] * cs + ref[1] * sn, -ref[0] * sn + ref[1] * cs};
            }
            verts.add(v);
        }
        verts.add(proyectaRecta(rot.get(rot.size() - 1), rectas.get(rectas.size() - 1)));

        // Ningún vértice puede alejarse de su referencia más de
        // CORRECCION_MAX_M.
        double mayor = 0;
        for (int i = 0; i < verts.size(); i++) {
            double[] v = verts.get(i);
            double[] ref = refGrupo.get(i);
            // The vertex is rotated back by +theta to compare it with its reference in the
            // original frame. The worst distance is reported in correccionM even on failure.
            double cx = v[0] * cs - v[1] * sn, cy = v[0] * sn + v[1] * cs;
            mayor = Math.max(mayor, Math.hypot(cx - ref[0], cy - ref[1]));
        }
        if (mayor > CORRECCION_MAX_M) {
            Limpio l = Limpio.no("correccion");
            l.correccionM = mayor;
            return l;
        }

        // Cada arista debe conservar el sentido de su corrida y no ser
        // casi nula.
        for (int i = 0; i < grp.size(); i++) {
            double dx = verts.get(i + 1)[0] - verts.get(i)[0];
            double dy = verts.get(i + 1)[1] - verts.get(i)[1];
            // Dot product of the run's own direction with the cleaned edge; zero or negative means
            // the edge runs backwards. Edges under 0.02 are rejected too.
            double proy = (grp.get(i).e[0] - grp.get(i).s[0]) * dx
                    + (grp.get(i).e[1] - grp.get(i).s[1]) * dy;
            if (proy <= 0 || Math.hypot(dx, dy) < 0.02)
                return Limpio.no("inversion");
        }
        if (verts.size() > MAX_VERTICES)
            return Limpio.no("vertices");

        Limpio r = new Limpio();
        r.ok = true;
        r.theta = theta;
        r.correccionM = mayor;
        r.pts = new ArrayList<>();
        for (double[] v : verts) r.pts.add(new double[]{v[0] * cs - v[1] * sn, v[0] * sn + v[1] * cs});
        // diag[i]: la arista que sale del vértice i es diagonal.
        r.diag = new boolean[verts.size()];
        // diag has one entry per vertex; the last is always false since no edge leaves it.
        for (int i = 0; i < verts.size(); i++) r.diag[i] = i < grp.size() && grp.get(i).cls == 'D';
        for (Grupo g : grp) if (g.cls == 'D') r.diagonales++;
        return r;
    }

    // ──────────────── proyección de muestras ────────────────

    /** Proyecta las muestras a un plano. Omite las que no intersecan; si
     *  la fracción omitida supera {@link #OMITIR_MAX}, ok=false. */
    static Proyeccion proyectarMuestras(List<Muestra> muestras, Plano plano) {
        Proyeccion pr = new Proyeccion();
        for (Muestra m : muestras) {
            double[] hit = rayoPlano(rayo(m.P, m.M, m.u, m.v), plano.p0, plano.n);
            if (hit != null) pr.pts.add(new double[]{hit[0], hit[1], hit[2]});
            else pr.omitidas++;
        }
        pr.total = muestras.size();
        // No samples gives fraction 0 and ok=true. Example: 100 samples with 25 omitted pass; with
        // 26 they fail.
        pr.frac = muestras.isEmpty() ? 0 : pr.omitidas / (double) muestras.size();
        pr.ok = pr.frac <= OMITIR_MAX;
        return pr;
    }

    // ──────────────── curva ────────────────

    /** Longitud del trazo en las unidades que traiga. */
    static double longitud(List<double[]> pts) {
        double l = 0;
        for (int i = 1; i < pts.size(); i++)
            l += Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
        return l;
    }

    static List<double[]> copia(List<double[]> pts) {
        List<double[]> r = new ArrayList<>();
        for (double[] p : pts) r.add(p.clone());
        return r;
    }

    /** Promedio móvil de ventana {@code v}, acortada cerca de los bordes.
     *  Extremos intactos. */
    static List<double[]> suavizar(List<double[]> pts, int v) {
        int n = pts.size();
        // Half-width of the window: VENTANA 5 gives 2, and an even v rounds down, so 4 acts like
        // 3. k shrinks near the ends to keep the window centred; at i=1 only 3 points are
        // averaged.
        int mitad = (v - 1) / 2;
        if (n < 3 || mitad < 1) return copia(pts);
        List<double[]> r = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (i == 0 || i == n - 1) {
                r.add(pts.get(i).clone());
                continue;
            }
            int k = Math.min(mitad, Math.min(i, n - 1 - i));
            double sx = 0, sy = 0;
            for (int j = i - k; j <= i + k; j++) {
                sx += pts.get(j)[0];
                sy += pts.get(j)[1];
            }
            int c = 2 * k + 1;
            // Interior points keep only two coordinates, whatever the input carries.
            r.add(new double[]{sx / c, sy / c});
        }
        return r;
    }

    // ──────────────── simplificación ────────────────

    /** Distancia punto -> segmento en las unidades del trazo. */
    static double distSeg(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double l2 = dx * dx + dy * dy;
        if (l2 < 1e-18) return Math.hypot(p[0] - a[0], p[1] - a[1]);
        double t = Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / l2));
        return Math.hypot(p[0] - (a[0] + t * dx), p[1] - (a[1] + t * dy));
    }

    /** Ramer-Douglas-Peucker iterativo con tolerancia {@code eps};
     *  extremos intactos. */
    static List<double[]> rdp(List<double[]> pts, double eps) {
        int n = pts.size();
        if (n < 3) return copia(pts);
        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        // An explicit stack instead of recursion, so long trazos cannot overflow the call stack. A
        // point is kept only when strictly farther than eps.
        ArrayDeque<int[]> pila = new ArrayDeque<>();
        pila.push(new int[]{0, n - 1});
        while (!pila.isEmpty()) {
            int[] r = pila.pop();
            double dmax = -1;
            int idx = -1;
            for (int i = r[0] + 1; i < r[1]; i++) {
                double d = distSeg(pts.get(i), pts.get(r[0]), pts.get(r[1]));
                if (d > dmax) {
                    dmax = d;
                    idx = i;
                }
            }
            if (idx >= 0 && dmax > eps) {
                keep[idx] = true;
                pila.push(new int[]{r[0], idx});
                pila.push(new int[]{idx, r[1]});
            }
        }
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) if (keep[i]) out.add(pts.get(i).clone());
        return out;
    }

    private static double minTramo(List<double[]> pts) {
        double m = Double.POSITIVE_INFINITY;
        for (int i = 1; i < pts.size(); i++)
            m = Math.min(m, Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]));
        return m;
    }

    /** Quita, entre los candidatos interiores, el vértice más cercano al
     *  segmento de sus vecinos. Los extremos se respetan. */
    private static boolean quitarMenosImportante(List<double[]> c, int[] cand) {
        int mejor = -1;
        double menor = Double.POSITIVE_INFINITY;
        for (int i : cand) {
            // List ends are never candidates, so the first and last vertices survive every
            // removal.
            if (i <= 0 || i >= c.size() - 1) continue;
            double d = distSeg(c.get(i), c.get(i - 1), c.get(i + 1));
            if (d < menor) {
                menor = d;
                mejor = i;
            }
        }
        if (mejor < 0) return false;
        c.remove(mejor);
        return true;
    }

    /** Simplifica el trazo: RDP a {@link #EPS_M}, subiendo el épsilon
     *  hasta que la arista mínima alcance {@link #TRAMO_MIN_M} y quepan
     *  {@link #MAX_VERTICES} vértices; luego colapsa aristas cortas y
     *  recorta hasta el tope de vértices. */
    static List<double[]> simplificar(List<double[]> pts) {
        if (pts.size() < 3) return copia(pts);
        List<double[]> min = rdp(pts, EPS_M);
        // eps climbs from 0.015 in steps of 0.005 to at most 0.06, nine steps; the 1e-9 absorbs
        // rounding in the repeated sums. Each pass restarts from the original pts.
        for (double eps = EPS_M; (minTramo(min) < TRAMO_MIN_M || min.size() > MAX_VERTICES)
                && eps + 1e-9 < EPS_MAX_M; ) {
            eps += EPS_PASO_M;
            min = rdp(pts, eps);
        }
        // Colapso de aristas cortas: quita un vértice interior de la
        // arista más corta mientras quede bajo TRAMO_MIN_M.
        while (min.size() > 2) {
            int k = -1;
            double corto = Double.POSITIVE_INFINITY;
            for (int i = 1; i < min.size(); i++) {
                double l = Math.hypot(min.get(i)[0] - min.get(i - 1)[0],
                        min.get(i)[1] - min.get(i - 1)[1]);
                if (l < corto) {
                    corto = l;
                    k = i;
                }
            }
            // The candidates are both ends of the shortest edge; with more than two vertices at
            // least one is interior, so the loop ends once the shortest edge reaches TRAMO_MIN_M.
            if (corto >= TRAMO_MIN_M || !quitarMenosImportante(min, new int[]{k - 1, k}))
                break;
        }
        // Tope de vértices.
        while (min.size() > MAX_VERTICES) {
            int[] todos = new int[min.size()];
            for (int i = 0; i < todos.length; i++) todos[i] = i;
            if (!quitarMenosImportante(min, todos)) break;
        }
        return min;
    }

    // ──────────────── trazo ────────────────

    /** Lleva los puntos 3D al plano (sin duplicados), y calcula el trazo
     *  suave, simplificado, limpio y crudo. */
    static Trazo construirTrazo(List<double[]> pts, Plano plano) {
        Trazo t = new Trazo();
        List<double[]> uv = new ArrayList<>();
        for (double[] p : pts) {
            double[] q = aPlano(p, plano.p0, plano.e1, plano.e2);
            double[] prev = uv.isEmpty() ? null : uv.get(uv.size() - 1);
            // Points within 0.1 mm of the previous kept one are dropped; the negated test also
            // drops NaN distances.
            if (prev != null && !(Math.hypot(q[0] - prev[0], q[1] - prev[1]) > 0.0001)) continue;
            uv.add(q);
        }
        // Fewer than two distinct points or less than TRAZO_MIN_M of length returns ok=false with
        // motivo "corto" and the other fields null.
        if (uv.size() < 2 || longitud(uv) < TRAZO_MIN_M) {
            t.motivo = "corto";
            return t;
        }
        t.suave = suavizar(uv, VENTANA);
        t.simplificado = simplificar(t.suave);
        t.simplificadoDiag = new boolean[t.simplificado.size()];
        // Every edge of simplificado is flagged diagonal; the last entry stays false as no edge leaves it.
        for (int i = 0; i < t.simplificadoDiag.length - 1; i++) t.simplificadoDiag[i] = true;
        // limpiar works from the smoothed trazo, not from simplificado.
        t.limpio = limpiar(t.suave, plano.pared, plano.salaAng);
        // Trazo crudo: RDP con épsilon creciente hasta CRUDO_MAX vértices.
        double eps = CRUDO_EPS_M;
        t.crudo = rdp(uv, eps);
        // eps grows by 1.5 from 0.005; after nine steps it is about 0.192, still under 0.2, so a
        // tenth gives about 0.288, the largest value used. crudo can still exceed CRUDO_MAX then.
        while (t.crudo.size() > CRUDO_MAX && eps < 0.2) {
            eps *= 1.5;
            t.crudo = rdp(uv, eps);
        }
        t.longitudM = longitud(t.suave);
        t.ok = true;
        return t;
    }

    /** ¿El gesto es un toque y no una línea? */
    static boolean esToque(double px, double ms) {
        // Both limits are strict: exactly 10 px or 250 ms counts as a line.
        return px < TOQUE_PX && ms < TOQUE_MS;
    }

    /** Rayo de una muestra, calculado por {@link Ramales#rayo}. */
    static double[] rayo(float[] proj, float[] view, double nx, double ny) {
        return Ramales.rayo(proj, view, nx, ny);
    }

    /** Resultado de {@link #unir}. */
    static final class Union {
        List<double[]> vertices;
        boolean fusion;
        boolean vacio;
        double distanciaM = -1.0; // -1 si no se midió distancia
    }

    /** Une un trazo nuevo con el final del anterior: si empieza a menos
     *  de {@link #TRAZO_MIN_M} de ese final, se fusiona y su primer
     *  vértice se descarta. */
    static Union unir(List<double[]> nuevo, double[] finAnterior) {
        Union u = new Union();
        if (nuevo.isEmpty()) {
            u.vertices = new ArrayList<>();
            u.vacio = true;
            return u;
        }
        if (finAnterior == null) {
            u.vertices = new ArrayList<>(nuevo);
            return u;
        }
        // sub and len read three components, so both points need at least three entries. A start
        // exactly TRAZO_MIN_M away still counts as joined.
        double d = len(sub(nuevo.get(0), finAnterior));
        u.distanciaM = d;
        if (d <= TRAZO_MIN_M) {
            u.fusion = true;
            // Dropping the first vertex avoids repeating the previous end; a one-vertex trazo
            // leaves nothing and sets vacio.
            u.vertices = new ArrayList<>(nuevo.subList(1, nuevo.size()));
            u.vacio = u.vertices.isEmpty();
        } else {
            u.vertices = new ArrayList<>(nuevo);
        }
        return u;
    }
}
