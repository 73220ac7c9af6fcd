package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Modelo y edición de ramales: un ramal principal y ramales hijos que cuelgan
 * de un punto de su padre. El primer punto de un hijo es el MISMO objeto que
 * el punto padrePunto de su padre; enlazar() restaura esa compartición.
 *
 * Las matrices son float[16] en orden column-major, como en GL:
 * mat[0..3]=X, mat[4..7]=Y, mat[8..11]=Z, mat[12..15]=origen.
 */
final class Ramales {

    private Ramales() {}

    // --- tipos ------------------------------------------------------------

    /** Un punto del recorrido. */
    static final class Pt {
        double x;
        double y;
        double z;
        double ax;
        double ay;
        double az;

        double anchoM;
        double medioM;
        boolean bordePendiente;
        /** Tipo de punto: "hit" por defecto, "union" si se insertó sobre un tramo. */
        String m = "hit";
        /** Normal de la superficie del punto, o null. */
        double[] n;
        String origen;
        double distPlano;
        double planoD;
        boolean curva;
        Object ancla;
        Object auto;
        /** Diagonal marcada en el tramo que sale de este punto. */
        boolean diag;
        String sup;
        float[] q;

        Pt(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        double[] xyz() {
            return new double[]{x, y, z};
        }
    }

    /**
     * Un ramal: hijo de {@code padreRamal} en el punto {@code padrePunto}.
     * Sin padre es el ramal principal.
     */
    static final class Ramal {
        final String id;
        String padreRamal;
        int padrePunto = -1;
        /** Generación del historial: histTope solo devuelve registros con el mismo nAdd. */
        int nAdd;
        String pieza;
        String uid;
        final List<Pt> puntos = new ArrayList<>();
        final List<Object> complementos = new ArrayList<>();
        /** Obstáculos del ramal: puntos que se mueven con el bloque. */
        final List<Object> obstaculos = new ArrayList<>();
        final List<String> acciones = new ArrayList<>();
        /** Historial de ediciones, acotado a HIST_MAX. */
        final List<Rec> hist = new ArrayList<>();
        Object mat;

        Ramal(String id) {
            this.id = id;
        }

        boolean hijo() {
            return padreRamal != null;
        }
    }

    /** Un registro de historial. Para "move", {@code puntos} y {@code desde}
     *  van índice a índice. */
    static final class Rec {
        String op;
        double[][] desde;
        Pt p;
        List<Pt> puntos;
        int nAdd;
        /** Instante del registro (fusión de movimientos seguidos). */
        long t;
        /** Si está, el registro no se funde con el anterior. */
        boolean sinFusion;
        DelRec del;
        /** Ramales enteros borrados (deshacer la cascada). */
        List<Guardado> guardados;
        /** Acción extra a ejecutar al deshacer un movimiento. */
        Runnable deshacerExtra;
    }

    /** Contexto de un borrado de punto: para deshacerlo todo. */
    static final class DelRec {
        String ramal;
        int i;
        String hijos;
        Pt snap;
        /** {hijo, punto anterior} de los hijos reacoplados. */
        final List<Object[]> movidos = new ArrayList<>();
        /** Ramales enteros borrados al borrar el punto. */
        List<Guardado> borrados;
    }

    static final class Guardado {
        final Ramal rr;
        final int indice;

        Guardado(Ramal rr, int indice) {
            this.rr = rr;
            this.indice = indice;
        }
    }

    static final class Res {
        boolean ok;
        /** Motivo breve del fallo. */
        String motivo;
        Pt p;
        Ramal rr;
        /** Índice del punto insertado. */
        int i;
        int idx;
        /** Piezas de los ramales retirados (solo borrarRamal). */
        List<String> piezas = new ArrayList<>();
        /** Estado para historial (solo borrarRamal). */
        List<Guardado> guardados;
        /** Totales de la cascada (solo borrarRamal). */
        int nRamales;
        int nPuntos;

        static Res fallo(String motivo) {
            Res r = new Res();
            r.motivo = motivo;
            return r;
        }
    }

    static final class Union {
        String ramalPadre;
        int punto;
        String pieza;
        final List<String> hijos = new ArrayList<>();
    }

    /** Cámara del render: P proyección, M pose de la cámara, tamaño w×h. */
    static final class Vista {
        final float[] P;
        final float[] M;
        final double w;
        final double h;

        Vista(float[] P, float[] M, double w, double h) {
            this.P = P;
            this.M = M;
            this.w = w;
            this.h = h;
        }
    }

    /** tipo SEL_PUNTO → el punto {@code i}; SEL_TRAMO → el tramo de {@code i} a i+1. */
    static final class Sel {
        final int tipo;
        final int r;
        final int i;
        /** Solo en tramo: fracción a lo largo del tramo. */
        final double t3;

        Sel(int tipo, int r, int i, double t3) {
            this.tipo = tipo;
            this.r = r;
            this.i = i;
            this.t3 = t3;
        }

        boolean igual(Sel o) {
            // t3 is not compared, so two picks on the same tramo are equal wherever along it they
            // fall.
            return o != null && o.tipo == tipo && o.r == r && o.i == i;
        }
    }

    /** Resultado de borrarPunto. */
    static final class ResDel {
        boolean ok;
        String motivo;
        List<String> hijos = new ArrayList<>();
        boolean pregunta;
        DelRec rec;
    }

    /** Resultado de deshacerEdicion: qué cambió para que la vista lo repinte. */
    static final class Deshecho {
        boolean ok;
        String op;
        boolean ramales;
        List<Guardado> restaurados;
        Pt quitado;
        /** Los puntos tocados (mover). */
        List<Pt> puntos;

        /**
         * A single shared instance is returned for every no-op; callers must not change it.
         */
        static final Deshecho NO = new Deshecho();
    }

    // --- constantes del módulo -------------------------------------------

    static final double ARRASTRE_MIN_DP = 12.0;
    static final long COALESCE_MS = 1500;
    static final int HIST_MAX = 50;
    static final long LARGO_MS = 550;
    static final int MAX_CREACION = 24;
    static final double MAX_GESTO_M = 1.0;
    static final int MAX_PUNTOS = 200;
    static final int MAX_RAMALES = 24;
    static final int MODO_SOLO = 0;
    static final int MODO_TODO = 2;
    static final int MODO_VECINOS = 1;
    /** Plano cercano de la cámara. */
    static final double NEAR_M = 0.05;
    static final double PASO_M = 0.02;
    static final double PASO_PROF_M = 0.15;
    static final double PERP_GRADOS = 8;
    static final int SEL_PUNTO = 1;
    static final int SEL_TRAMO = 2;
    static final double TOQUE_DP = 24.0;
    static final long TOQUE_MS = 350;
    static final double UNION_PUNTO_M = 0.08;

    // --- construcción -----------------------------------------------------

    /** Ramal nuevo con su identidad. Si nace colgado de un padre, guarda el
     *  enlace; los puntos los agrega el llamador. */
    static Ramal nuevo(String id, String ramalPadre, int puntoPadre) {
        Ramal r = new Ramal(id);
        r.padreRamal = ramalPadre;
        // padrePunto stays -1 for a principal branch, whatever puntoPadre is.
        r.padrePunto = ramalPadre == null ? -1 : puntoPadre;
        return r;
    }

    /** Copia de un punto (sin q ni ax/ay/az); la normal se copia aparte. */
    static Pt clonar(Pt v) {
        Pt r = new Pt(v.x, v.y, v.z);
        r.m = v.m;
        r.distPlano = v.distPlano;
        r.planoD = v.planoD;
        r.origen = v.origen;
        r.sup = v.sup;
        r.anchoM = v.anchoM;
        r.medioM = v.medioM;
        r.bordePendiente = v.bordePendiente;
        r.n = v.n == null ? null : v.n.clone();
        r.diag = v.diag;
        // auto is copied by reference. ancla and curva are not copied, so they keep their
        // defaults.
        r.auto = v.auto;
        return r;
    }

    // --- enlaces entre ramales -------------------------------------------

    /**
     * Restaura los enlaces ramal→padre por propagación: el primer punto de
     * cada ramal apunta al mismo objeto que el punto padre. Barre en vueltas
     * y se corta en cuanto ya nadie cambia.
     */
    static void enlazar(List<Ramal> ramales) {
        // One pass per branch plus one bounds the propagation. A grandchild hung at point 0 of its
        // parent can read a stale point if it is visited before its parent is re-linked; the next
        // pass corrects it. The cap also ends the loop if the links form a cycle.
        int maxVueltas = ramales.size() + 1;
        for (int iter = 0; iter < maxVueltas; iter++) {
            boolean cambio = false;
            for (Ramal r : ramales) {
                if (!r.hijo()) continue;
                Ramal padre = porId(ramales, r.padreRamal);
                if (padre == null) continue;
                if (r.padrePunto < 0 || r.padrePunto >= padre.puntos.size()) continue;
                Pt pp = padre.puntos.get(r.padrePunto);
                if (r.puntos.isEmpty()) {
                    r.puntos.add(pp);
                    cambio = true;
                } else if (r.puntos.get(0) != pp) {
                    r.puntos.set(0, pp);
                    cambio = true;
                }
            }
            if (!cambio) break;
        }
    }

    // --- búsqueda ---------------------------------------------------------

    static Ramal porId(List<Ramal> ramales, String id) {
        for (Ramal r : ramales) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }

    static int indiceDe(List<Ramal> ramales, String id) {
        for (int i = 0; i < ramales.size(); i++) {
            if (ramales.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /** Hijos directos de un ramal. */
    static List<Ramal> hijos(List<Ramal> ramales, String id) {
        List<Ramal> out = new ArrayList<>();
        for (Ramal r : ramales) {
            if (id.equals(r.padreRamal)) out.add(r);
        }
        return out;
    }

    /** Descendientes, sin límite de profundidad. */
    static List<Ramal> descendientes(List<Ramal> ramales, String id) {
        List<Ramal> out = new ArrayList<>();
        List<String> pend = new ArrayList<>();
        pend.add(id);
        while (!pend.isEmpty()) {
            String cur = pend.remove(pend.size() - 1);
            for (Ramal h : hijos(ramales, cur)) {
                out.add(h);
                pend.add(h.id);
            }
        }
        return out;
    }

    /** Próximo id libre con la forma r1, r2, … */
    static String idNuevo(List<Ramal> ramales) {
        int n = 0;
        for (Ramal r : ramales) {
            if (r.id.length() > 1 && r.id.charAt(0) == 'r') {
                try {
                    // Ids not of the form r plus a number are skipped.
                    n = Math.max(n, Integer.parseInt(r.id.substring(1)));
                } catch (NumberFormatException ignore) {
                    // id no numérico
                }
            }
        }
        String id = "r" + (n + 1);
        // Steps forward until the id is unused.
        while (porId(ramales, id) != null) {
            n++;
            id = "r" + (n + 1);
        }
        return id;
    }

    static String etiqueta(Ramal r) {
        // e.g. "r12" → "R12".
        return "R" + r.id.replaceFirst("^[rR]", "");
    }

    // --- cupo -------------------------------------------------------------

    static boolean puedeCrear(List<Ramal> ramales) {
        return ramales.size() < MAX_RAMALES;
    }

    static boolean puedeAnadirPunto(Ramal r) {
        return r.puntos.size() < MAX_PUNTOS;
    }

    // --- piezas -----------------------------------------------------------

    /** Piezas que admite el material de un ramal; la primera es la de por defecto. */
    static String[] piezasPosibles(String mat) {
        if ("tubo".equals(mat)) return new String[]{"caja"};
        if ("rejiband".equals(mat) || "escalera".equals(mat)
                || "chapa".equals(mat) || "tray".equals(mat)) {
            return new String[]{"corte", "te"};
        }
        if ("canal".equals(mat)) return new String[]{"te"};
        return new String[]{"corte"};
    }

    static String piezaPorDefecto(String mat) {
        return piezasPosibles(mat)[0];
    }

    static String piezaTexto(String pieza) {
        if ("caja".equals(pieza)) return "Caja de derivación";
        if ("corte".equals(pieza)) return "Corte y unión";
        if ("te".equals(pieza)) return "Pieza T";
        if ("cruz".equals(pieza)) return "Pieza en cruz";
        if ("salida".equals(pieza)) return "Salida al techo (sin cortar la bandeja)";
        if (pieza != null) return pieza;
        return "unión";
    }

    /**
     * Uniones entre ramales: los hijos agrupados por punto del padre, con la
     * pieza que los une.
     */
    static List<Union> uniones(List<Ramal> ramales) {
        List<Union> list = new ArrayList<>();
        for (Ramal h : ramales) {
            if (!h.hijo()) continue;
            Union m = null;
            for (Union c : list) {
                // Children of the same parent point share one Union. Its pieza comes from the
                // first child seen, or "corte" if that child has none.
                if (c.ramalPadre.equals(h.padreRamal) && c.punto == h.padrePunto) {
                    m = c;
                    break;
                }
            }
            if (m == null) {
                m = new Union();
                m.ramalPadre = h.padreRamal;
                m.punto = h.padrePunto;
                m.pieza = h.pieza != null ? h.pieza : "corte";
                list.add(m);
            }
            m.hijos.add(h.id);
        }
        // Una te con 2+ hijos ES una cruz.
        for (Union u : list) {
            if (u.hijos.size() >= 2 && "te".equals(u.pieza)) u.pieza = "cruz";
        }
        return list;
    }

    // --- vectores ---------------------------------------------------------

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double len(double[] v) {
        return Math.sqrt(dot(v, v));
    }

    static double[] norm(double[] v) {
        double l = len(v);
        // Below 1e-12 the vector is treated as zero and null is returned; callers check for it.
        return l > 1e-12 ? new double[]{v[0] / l, v[1] / l, v[2] / l} : null;
    }

    /** Redondea a 3 decimales. */
    static double r3(double v) {
        // Example: 1.23456 → 1.235.
        return Math.round(v * 1000) / 1000.0;
    }

    /** Dirección del ramal en el punto n, de su vecino anterior al siguiente
     *  (acotados a los extremos). null si hay menos de 2 puntos o degenera. */
    static double[] dirTramoEn(Ramal h, int n) {
        if (h.puntos.size() < 2) return null;
        // At an end only the one adjacent tramo is used; inside the branch, the direction spans
        // n-1 to n+1.
        Pt a = h.puntos.get(Math.max(0, n - 1));
        Pt b = h.puntos.get(Math.min(h.puntos.size() - 1, n + 1));
        return norm(sub(b.xyz(), a.xyz()));
    }

    /**
     * Ángulo de una unión en grados (2 decimales): 0° si el hijo sale
     * perpendicular al padre. NaN si no se puede calcular.
     */
    static double anguloUnion(List<Ramal> ramales, String ramId) {
        Ramal h = porId(ramales, ramId);
        if (h == null || !h.hijo() || h.puntos.size() < 2) return Double.NaN;
        Ramal pad = porId(ramales, h.padreRamal);
        if (pad == null || pad.puntos.size() < 2) return Double.NaN;
        double[] tP = dirTramoEn(pad, h.padrePunto);
        double[] tH = norm(sub(h.puntos.get(1).xyz(), h.puntos.get(0).xyz()));
        if (tP == null || tH == null) return Double.NaN;
        // asin of |cos| gives the deviation from perpendicular: dot 0 gives 0°, dot 0.5 gives 30°,
        // and parallel gives 90°. min(1) keeps rounding above 1 from producing NaN; abs makes the
        // direction of either branch irrelevant.
        double ang = Math.asin(Math.min(1, Math.abs(dot(tP, tH))));
        // Two decimals, e.g. 0.5236 rad → 30.0.
        return Math.round(ang * 180 / Math.PI * 100) / 100.0;
    }

    // --- perpendicular ----------------------------------------------------

    /**
     * Lleva {@code hasta} al plano perpendicular a {@code dir} que pasa por
     * {@code desde}; si se da {@code plano}, quita también la componente a lo
     * largo de esa normal. Devuelve una copia de {@code hasta} si degenera.
     */
    static double[] perpendicular(double[] desde, double[] dir, double[] hasta, double[] plano) {
        double[] d = norm(dir);
        if (d == null) return hasta.clone();
        double[] v = sub(hasta, desde);
        double k = dot(v, d);
        double[] perp = new double[]{v[0] - d[0] * k, v[1] - d[1] * k, v[2] - d[2] * k};
        double[] np = plano == null ? null : norm(plano);
        if (np != null) {
            double kp = dot(perp, np);
            perp = new double[]{perp[0] - np[0] * kp, perp[1] - np[1] * kp, perp[2] - np[2] * kp};
        }
        // When the remaining offset is practically zero, hasta is returned unchanged rather than
        // desde.
        if (len(perp) < 1e-6) return hasta.clone();
        return new double[]{desde[0] + perp[0], desde[1] + perp[1], desde[2] + perp[2]};
    }

    /** Corre en {@code delta} el padrePunto de los hijos de {@code ramId}
     *  colgados desde el punto n en adelante. */
    static void desplazarPadres(List<Ramal> ramales, String ramId, int n, int delta) {
        for (Ramal r : ramales) {
            if (ramId.equals(r.padreRamal) && r.padrePunto >= n) r.padrePunto += delta;
        }
    }

    // --- inserción --------------------------------------------------------

    /**
     * Inserta un punto en fracción {@code t} del tramo n→n+1 del ramal
     * {@code ramalIdx}. Hereda normal, orientación, diag y sup del punto n;
     * los hijos colgados después se corren.
     */
    static Res insertarPunto(List<Ramal> ramales, int ramalIdx, int n, double t) {
        Ramal r = ramalIdx >= 0 && ramalIdx < ramales.size() ? ramales.get(ramalIdx) : null;
        // There must be a point after n.
        if (r == null || n < 0 || n >= r.puntos.size() - 1) return Res.fallo("tramo");
        if (!puedeAnadirPunto(r)) return Res.fallo("tope_puntos");
        Pt a = r.puntos.get(n);
        Pt b = r.puntos.get(n + 1);
        // t outside [0,1] is clamped, so the new point always lies on the tramo.
        double f = Math.max(0, Math.min(1, t));
        Pt pt = new Pt(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, a.z + (b.z - a.z) * f);
        pt.n = a.n == null ? null : a.n.clone();
        pt.m = "union";
        pt.q = a.q != null ? a.q.clone() : null;
        pt.diag = a.diag;
        pt.sup = a.sup;
        r.puntos.add(n + 1, pt);
        // Children at n+1 and beyond move up by one; children at n keep their point. Example:
        // inserting at n=2 moves a child at 3 to 4.
        desplazarPadres(ramales, r.id, n + 1, 1);
        Res res = new Res();
        res.ok = true;
        res.i = n + 1;
        res.p = pt;
        return res;
    }

    // --- creación de ramales ---------------------------------------------

    /**
     * Crea un ramal hijo colgado del punto {@code pathIdx} del ramal
     * {@code ramalIdx}; su primer punto es el del padre. Los demás puntos los
     * arma el llamador.
     */
    static Res crearRamal(List<Ramal> ramales, int ramalIdx, int pathIdx, String mat) {
        if (ramalIdx < 0 || ramalIdx >= ramales.size()
                || pathIdx < 0 || pathIdx >= ramales.get(ramalIdx).puntos.size()) {
            return Res.fallo("punto");
        }
        Ramal padre = ramales.get(ramalIdx);
        if (!puedeCrear(ramales)) {
            return Res.fallo("tope_ramales");
        }
        Ramal r = nuevo(idNuevo(ramales), padre.id, pathIdx);
        // The first point is shared by reference, not copied, so moving it also moves the parent's
        // point.
        r.puntos.add(padre.puntos.get(pathIdx));
        // mat is a material type. null falls back to "rejiband", whose default piece is "corte".
        r.pieza = piezaPorDefecto(mat != null ? mat : "rejiband");
        // e.g. "u_r1_r3".
        r.uid = "u_" + padre.id + "_" + r.id;
        ramales.add(r);

        Res res = new Res();
        res.ok = true;
        res.idx = ramales.size() - 1;
        res.rr = r;
        return res;
    }

    // --- borrado de ramales ---------------------------------------------

    /** Borra un ramal hijo con todos sus descendientes. El principal no se borra. */
    static Res borrarRamal(List<Ramal> ramales, int ramalIdx) {
        if (ramalIdx < 0 || ramalIdx >= ramales.size() || !ramales.get(ramalIdx).hijo()) {
            return Res.fallo("principal");
        }
        Ramal r = ramales.get(ramalIdx);
        List<Ramal> quitar = new ArrayList<>();
        quitar.add(r);
        quitar.addAll(descendientes(ramales, r.id));
        Res res = new Res();
        res.ok = true;
        res.guardados = new ArrayList<>();
        for (Ramal q : quitar) {
            // Indices are taken before removeAll, so they are the original positions
            // restaurarRamal needs.
            res.guardados.add(new Guardado(q, ramales.indexOf(q)));
            // El primer punto de un hijo es del padre: no cuenta.
            res.nPuntos += Math.max(0, q.puntos.size() - (q.hijo() ? 1 : 0));
            if (q.pieza != null) res.piezas.add(q.pieza);
        }
        res.nRamales = quitar.size();
        ramales.removeAll(quitar);
        return res;
    }

    /**
     * Deshace un borrarPunto: reinserta el punto, reacopla los hijos movidos y
     * restaura los ramales borrados.
     */
    static void deshacerBorrarPunto(List<Ramal> ramales, DelRec d) {
        int ri = indiceDe(ramales, d.ramal);
        if (ri < 0) return;
        Ramal r = ramales.get(ri);
        // The shift runs before the point is reinserted and before the deleted branches come back.
        // Restored branches are not in the list yet, so their saved padrePunto is not shifted a
        // second time.
        desplazarPadres(ramales, r.id, d.i, 1);
        r.puntos.add(Math.min(d.i, r.puntos.size()), d.snap);
        for (Object[] m : d.movidos) {
            Ramal h = (Ramal) m[0];
            // Each moved child goes back to the reinserted point and gets its old shared first
            // point again.
            h.padrePunto = d.i;
            h.puntos.set(0, (Pt) m[1]);
        }
        if (d.borrados != null && !d.borrados.isEmpty()) {
            restaurarRamal(ramales, d.borrados);
        }
        enlazar(ramales);
    }


    /**
     * Reinserta los ramales guardados en sus índices, de menor a mayor, y
     * restaura los enlaces.
     */
    static void restaurarRamal(List<Ramal> ramales, List<Guardado> guardados) {
        List<Guardado> ord = new ArrayList<>(guardados);
        // Ascending order: each reinsert lands at its saved index because all lower ones are
        // already back. min keeps the index in range if the list has shrunk meanwhile.
        ord.sort((a, b) -> Integer.compare(a.indice, b.indice));
        for (Guardado g : ord) {
            ramales.add(Math.min(g.indice, ramales.size()), g.rr);
        }
        enlazar(ramales);
    }

    // --- selección hit-test ----------------------------------------------

    /** Punto del mundo al sistema de la cámara (z<0 = por delante). */
    static double[] aCamara(float[] view, double[] p) {
        // Multiplies by the transpose of the pose's rotation part, which equals its inverse only
        // when those columns are orthonormal.
        double dx = p[0] - view[12], dy = p[1] - view[13], dz = p[2] - view[14];
        return new double[]{
                view[0] * dx + view[1] * dy + view[2] * dz,
                view[4] * dx + view[5] * dy + view[6] * dz,
                view[8] * dx + view[9] * dy + view[10] * dz,
        };
    }

    /** Cámara → pantalla por la proyección. null si no queda más allá de minZ. */
    static double[] camaraAPantalla(float[] proj, double[] cs, double w, double h, double minZ) {
        double depth = -cs[2];
        // Written as a negation so that a NaN depth is also rejected.
        if (!(depth > minZ)) return null;
        // Screen y is flipped so that row 0 is at the top. As in GL (proj[11] = -1), the off-center
        // terms proj[8] and proj[9] are subtracted.
        return new double[]{
                (proj[0] * (cs[0] / depth) - proj[8] + 1) / 2 * w,
                (1 - (proj[5] * (cs[1] / depth) - proj[9])) / 2 * h,
                depth,
        };
    }

    /** Mundo → pantalla; null si queda detrás del plano cercano. */
    static double[] proyectar(Vista v, double[] pt) {
        return camaraAPantalla(v.P, aCamara(v.M, pt), v.w, v.h, NEAR_M);
    }

    /** {@code {d, t}}: distancia al segmento y t clamp [0,1] del punto más cercano. */
    static double[] distSeg2D(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double l2 = dx * dx + dy * dy;
        // A degenerate segment counts its start as the closest point.
        double t = l2 > 1e-9 ? ((px - ax) * dx + (py - ay) * dy) / l2 : 0;
        t = Math.max(0, Math.min(1, t));
        return new double[]{Math.hypot(px - (ax + dx * t), py - (ay + dy * t)), t};
    }

    /**
     * Proyecta un segmento del mundo a pantalla recortándolo contra el plano
     * cercano antes de la división de perspectiva. Devuelve
     * [ax,ay,aProf,bx,by,bProf,tA,tB] o null si queda entero detrás.
     */
    static double[] proyectarSegmento(Vista v, double[] a, double[] b) {
        double minZ = NEAR_M;
        double[] sa = aCamara(v.M, a);
        double[] sb = aCamara(v.M, b);
        // The camera looks down -Z, so a point counts as in front only beyond -NEAR_M.
        boolean ina = sa[2] < -minZ, inb = sb[2] < -minZ;
        if (!ina && !inb) return null;
        double ta = 0, tb = 1;
        // Clipping happens in camera space before the perspective divide. Dividing by a depth at
        // or behind the camera would flip or blow up the screen position. ta and tb record where
        // the kept piece starts and ends, as fractions of the original segment.
        if (!ina) {
            ta = (-minZ - sa[2]) / (sb[2] - sa[2]);
            sa = new double[]{sa[0] + (sb[0] - sa[0]) * ta, sa[1] + (sb[1] - sa[1]) * ta, -minZ};
        } else if (!inb) {
            tb = (-minZ - sa[2]) / (sb[2] - sa[2]);
            sb = new double[]{sa[0] + (sb[0] - sa[0]) * tb, sa[1] + (sb[1] - sa[1]) * tb, -minZ};
        }
        // minZ is 0 here because a clipped end sits exactly at depth NEAR_M and would fail the
        // strict test against NEAR_M.
        double[] pa = camaraAPantalla(v.P, sa, v.w, v.h, 0);
        double[] pb = camaraAPantalla(v.P, sb, v.w, v.h, 0);
        return pa == null || pb == null ? null
                : new double[]{pa[0], pa[1], pa[2], pb[0], pb[1], pb[2], ta, tb};
    }

    /**
     * Hit-test de un toque en píxeles de pantalla. El ramal {@code prefIdx} se
     * revisa primero y gana los empates.
     */
    static Sel seleccionar(List<Ramal> ramales, Vista v, double px, double py, int prefIdx, double radioPx) {
        int total = ramales.size();
        List<Integer> orden = new ArrayList<>();
        for (int i = 0; i < total; i++) orden.add(i);
        if (prefIdx >= 0 && prefIdx < total) {
            orden.remove(Integer.valueOf(prefIdx));
            orden.add(0, prefIdx);
        }

        // Los puntos tienen prioridad sobre los tramos; gana el más cercano en
        // pantalla. Un punto compartido se prueba una sola vez.
        Set<Pt> vistos = Collections.newSetFromMap(new IdentityHashMap<>());
        Sel mejor = null;
        double mejorD = 0;
        for (int ramalIdx : orden) {
            List<Pt> puntos = ramales.get(ramalIdx).puntos;
            for (int i = 0; i < puntos.size(); i++) {
                Pt punto = puntos.get(i);
                if (!vistos.add(punto)) continue;
                double[] s = proyectar(v, punto.xyz());
                if (s == null) continue;
                double d = Math.hypot(s[0] - px, s[1] - py);
                // A hit must be closer by more than 1e-9 to replace the current best, so on ties
                // the earlier, preferred branch keeps it.
                if (d <= radioPx && (mejor == null || d < mejorD - 1e-9)) {
                    mejor = new Sel(SEL_PUNTO, ramalIdx, i, 0);
                    mejorD = d;
                }
            }
        }
        // Any point within the radius beats every tramo.
        if (mejor != null) return mejor;

        mejorD = 0;
        Sel mejorSeg = null;
        for (int ramalIdx : orden) {
            List<Pt> puntos = ramales.get(ramalIdx).puntos;
            for (int i = 0; i < puntos.size() - 1; i++) {
                double[] a = puntos.get(i).xyz();
                double[] s = proyectarSegmento(v, a, puntos.get(i + 1).xyz());
                if (s == null) continue;
                double[] d2s = distSeg2D(px, py, s[0], s[1], s[3], s[4]);
                if (d2s[0] > radioPx || (mejorSeg != null && !(d2s[0] < mejorD - 1e-9))) continue;
                // Fracción de pantalla → fracción del tramo, corrigiendo la perspectiva.
                double z = s[2] * d2s[1] + s[5] * (1 - d2s[1]);
                // Perspective-correct interpolation. A screen fraction u maps to the world
                // fraction za*u/(za*u + zb*(1-u)), where za and zb are the depths at a and b.
                // Example: za=1, zb=3 and u=0.5 give 0.25, so the screen midpoint lies a quarter
                // of the way along in the world.
                double tz = s[2] * d2s[1] / (z != 0 ? z : 1);
                // The fraction is rescaled into [tA, tB], so the result is a fraction of the whole
                // unclipped tramo, not of the clipped piece.
                double tt = s[6] + (s[7] - s[6]) * (Double.isFinite(tz) ? tz : d2s[1]);
                mejorSeg = new Sel(SEL_TRAMO, ramalIdx, i, tt);
                mejorD = d2s[0];
            }
        }
        return mejorSeg;
    }

    /** ¿El toque cayó sobre {@code sel}? */
    static boolean sobreSeleccion(List<Ramal> ramales, Vista v, double px, double py, Sel sel, double radioPx) {
        if (sel == null || sel.r < 0 || sel.r >= ramales.size()) return false;
        Ramal ramal = ramales.get(sel.r);
        if (sel.tipo == SEL_PUNTO) {
            if (sel.i >= ramal.puntos.size()) return false;
            double[] s = proyectar(v, ramal.puntos.get(sel.i).xyz());
            return s != null && Math.hypot(s[0] - px, s[1] - py) <= radioPx;
        }
        if (sel.i + 1 >= ramal.puntos.size()) return false;
        double[] s = proyectarSegmento(v, ramal.puntos.get(sel.i).xyz(),
                ramal.puntos.get(sel.i + 1).xyz());
        return s != null && distSeg2D(px, py, s[0], s[1], s[3], s[4])[0] <= radioPx;
    }

    // --- unión sobre un tramo --------------------------------------------

    /**
     * Dónde cae una unión en fracción {@code t} del tramo n→n+1.
     *
     * @return [punto, n, fraccion] o null. punto = n o n+1 si la unión cae a
     *         menos de UNION_PUNTO_M de ese extremo, -1 si cae en medio.
     */
    static double[] puntoDeUnionEnTramo(Ramal h, int n, double t) {
        if (n < 0 || n + 1 >= h.puntos.size()) return null;
        Pt a = h.puntos.get(n);
        Pt b = h.puntos.get(n + 1);
        double lTramo = Math.sqrt(
                (b.x - a.x) * (b.x - a.x) +
                (b.y - a.y) * (b.y - a.y) +
                (b.z - a.z) * (b.z - a.z)
        );
        double tc = Math.max(0, Math.min(1, t));
        // The check near n runs first, so on a tramo shorter than 2×UNION_PUNTO_M (0.16 m) a tie
        // goes to n. Example on a 1 m tramo: t=0.05 is 0.05 m from n and snaps to n; t=0.5 gives
        // -1.
        if (tc * lTramo <= UNION_PUNTO_M) return new double[]{n, n, tc};
        if ((1 - tc) * lTramo <= UNION_PUNTO_M) return new double[]{n + 1, n, tc};
        return new double[]{-1, n, tc};
    }

    // --- edición de puntos -----------------------------------------------

    /**
     * Fracción [0..1] a lo largo del tramo n→n+1 del ramal h del punto más
     * cercano a {@code desde}.
     */
    static double proyectarEnTramo(Ramal h, int n, double[] desde) {
        Pt a = h.puntos.get(n), b = h.puntos.get(n + 1);
        double[] tramo = new double[]{b.x - a.x, b.y - a.y, b.z - a.z};
        double l2 = tramo[0] * tramo[0] + tramo[1] * tramo[1] + tramo[2] * tramo[2];
        // A zero-length tramo would divide by zero. With l2 set to 1 the numerator is 0, so the
        // result is 0.
        if (l2 == 0) l2 = 1;
        double t = ((desde[0] - a.x) * tramo[0] + (desde[1] - a.y) * tramo[1] + (desde[2] - a.z) * tramo[2]) / l2;
        return Math.max(0, Math.min(1, t));
    }

    /**
     * Puntos a mover para la selección; con {@code alcance} 1 se suman los
     * vecinos. El punto 0 de un hijo solo se mueve si es lo seleccionado.
     */
    static List<Pt> conjuntoMovido(List<Ramal> ramales, Sel sel, int alcance) {
        List<Pt> out = new ArrayList<>();
        if (sel == null || sel.r < 0 || sel.r >= ramales.size()) return out;
        Ramal r = ramales.get(sel.r);
        int[] base;
        if (sel.tipo == SEL_TRAMO) {
            base = new int[]{sel.i, sel.i + 1};
        } else {
            base = new int[]{sel.i};
        }
        // The TreeSet keeps indices sorted and unique. With alcance 1 (MODO_VECINOS), neighbours
        // are added and may overlap the base indices.
        Set<Integer> idx = new TreeSet<>();
        for (int i : base) idx.add(i);
        if (alcance == MODO_VECINOS) {
            for (int i : base) {
                if (i - 1 >= 0) idx.add(i - 1);
                if (i + 1 < r.puntos.size()) idx.add(i + 1);
            }
        }
        Set<Pt> vis = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i : idx) {
            if (i < 0 || i >= r.puntos.size()) continue;
            Pt punto = r.puntos.get(i);
            // A child's point 0 is its parent's point. It moves only when it is itself the
            // selected point, so dragging a child's first tramo does not drag the parent.
            if (r.hijo() && i == 0
                    && !(sel.tipo == SEL_PUNTO && sel.i == 0)) continue;
            if (!vis.add(punto)) continue;
            out.add(punto);
        }
        return out;
    }

    /**
     * Limita un vector a {@code maxM}. Devuelve {@code [x,y,z,recortado]}.
     */
    static double[] limitarDelta(double[] d, double maxM) {
        double l = len(d);
        if (l > maxM && l > 1e-12) {
            // Example: a length of 2 with maxM 1 halves every component and sets the flag to 1.
            return new double[]{d[0] * maxM / l, d[1] * maxM / l, d[2] * maxM / l, 1};
        }
        return new double[]{d[0], d[1], d[2], 0};
    }

    /** Copia las coordenadas actuales de los puntos. */
    static double[][] instantanea(List<Pt> puntos) {
        double[][] r = new double[puntos.size()][];
        for (int i = 0; i < puntos.size(); i++) {
            r[i] = puntos.get(i).xyz();
        }
        return r;
    }

    static void aplicarDelta(List<Pt> puntos, double[][] desdes, double[] delta) {
        for (int i = 0; i < puntos.size(); i++) {
            Pt p = puntos.get(i);
            // Positions are set from the snapshot plus the total delta, not accumulated. Repeated
            // calls during one drag with the running delta therefore land in the same place.
            // desdes is aligned index by index with puntos.
            p.x = desdes[i][0] + delta[0];
            p.y = desdes[i][1] + delta[1];
            p.z = desdes[i][2] + delta[2];
        }
    }

    /** Mueve en {@code delta} los puntos de la selección; devuelve el registro
     *  para el historial, o null si no hay nada que mover. */
    static Rec mover(List<Ramal> ramales, Sel sel, double[] delta, int alcance) {
        List<Pt> pts = conjuntoMovido(ramales, sel, alcance);
        if (pts.isEmpty()) return null;
        Rec rec = new Rec();
        rec.op = "move";
        rec.puntos = pts;
        // The snapshot is taken before the delta is applied, so rec.desde holds the positions
        // before this move.
        rec.desde = instantanea(pts);
        aplicarDelta(pts, rec.desde, delta);
        return rec;
    }

    /** Ramales del bloque: ese + todos sus descendientes, o todos si {@code todos}. */
    static List<Ramal> ramalesBloque(List<Ramal> ramales, int ramalIdx, boolean todos) {
        List<Ramal> bloque = new ArrayList<>();
        if (todos) {
            bloque.addAll(ramales);
        } else {
            if (ramalIdx < 0 || ramalIdx >= ramales.size()) return bloque;
            bloque.add(ramales.get(ramalIdx));
            // The list grows while it is scanned, giving a breadth-first walk; contains skips any
            // branch already added.
            for (int i = 0; i < bloque.size(); i++) {
                for (Ramal h : hijos(ramales, bloque.get(i).id)) {
                    if (!bloque.contains(h)) bloque.add(h);
                }
            }
        }
        return bloque;
    }

    /** Puntos del bloque: todos sus puntos y obstáculos, sin repetir; el punto
     *  0 de un hijo cuyo padre está en el bloque ya entra con el padre. */
    static List<Pt> conjuntoBloque(List<Ramal> ramales, int ramalIdx, boolean todos) {
        List<Ramal> bloque = ramalesBloque(ramales, ramalIdx, todos);
        Set<String> ids = new HashSet<>();
        for (Ramal r : bloque) ids.add(r.id);
        Set<Pt> vis = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Pt> out = new ArrayList<>();
        for (Ramal r : bloque) {
            for (int i = 0; i < r.puntos.size(); i++) {
                // Point 0 of a child whose parent is outside the block is left out, so moving a
                // subtree never drags the parent's point. When the parent is inside, the identity
                // set keeps the shared point from moving twice.
                if (i == 0 && r.hijo() && !ids.contains(r.padreRamal)) continue;
                Pt p = r.puntos.get(i);
                if (vis.add(p)) out.add(p);
            }
            // Los obstáculos se mueven con el bloque.
            for (Object o : r.obstaculos) {
                // Obstacles must be Pt; any other type throws ClassCastException here.
                Pt p = (Pt) o;
                if (vis.add(p)) out.add(p);
            }
        }
        return out;
    }

    /** Mueve en {@code delta} el bloque entero; devuelve el registro para el
     *  historial, o null si no hay nada que mover. */
    static Rec moverBloque(List<Ramal> ramales, int ramalIdx, boolean todos, double[] delta) {
        List<Pt> pts = conjuntoBloque(ramales, ramalIdx, todos);
        if (pts.isEmpty()) return null;
        Rec rec = new Rec();
        rec.op = "move";
        rec.puntos = pts;
        rec.desde = instantanea(pts);
        aplicarDelta(pts, rec.desde, delta);
        return rec;
    }

    // --- historial --------------------------------------------------------

    /**
     * Apila un registro en el historial. Un "move" sobre los mismos puntos a
     * menos de COALESCE_MS del anterior "move" se funde con él.
     */
    static Rec histPush(Ramal r, Rec rec, long now) {
        // The record is stamped with the branch's current nAdd; histTope ignores records from
        // another generation.
        rec.nAdd = r.nAdd;
        rec.t = now;
        Rec prev = r.hist.isEmpty() ? null : r.hist.get(r.hist.size() - 1);
        if ("move".equals(rec.op)
                && !rec.sinFusion && prev != null && "move".equals(prev.op)
                && prev.nAdd == rec.nAdd && rec.t - prev.t <= COALESCE_MS
                && prev.puntos.size() == rec.puntos.size()) {
            // Fusion requires the same point objects in the same order. The earlier record keeps
            // its desde, so one undo returns to where the first move started. Only its time is
            // refreshed, so the window keeps extending while moves keep arriving.
            boolean mismoRef = true;
            for (int k = 0; k < prev.puntos.size(); k++) {
                if (prev.puntos.get(k) != rec.puntos.get(k)) {
                    mismoRef = false;
                    break;
                }
            }
            if (mismoRef) {
                prev.t = rec.t;
                return prev;
            }
        }
        r.hist.add(rec);
        while (r.hist.size() > HIST_MAX) r.hist.remove(0);
        return rec;
    }

    /** Último registro del historial, si pertenece al nAdd actual. */
    static Rec histTope(Ramal r) {
        Rec last = r.hist.isEmpty() ? null : r.hist.get(r.hist.size() - 1);
        return last != null && last.nAdd == r.nAdd ? last : null;
    }

    /**
     * Borra el punto n del ramal {@code ramalIdx}. Si tiene hijos colgados,
     * {@code hijos} dice qué hacer con ellos: null pregunta, "borrar" los
     * borra y "mover" los cuelga del punto anterior.
     */
    static ResDel borrarPunto(List<Ramal> ramales, int ramalIdx, int n, String hijos) {
        ResDel del = new ResDel();
        if (ramalIdx < 0 || ramalIdx >= ramales.size()) {
            del.motivo = "punto";
            return del;
        }
        Ramal r = ramales.get(ramalIdx);
        if (n < 0 || n >= r.puntos.size()) {
            del.motivo = "punto";
            return del;
        }
        if (r.hijo() && n == 0) {
            del.motivo = "arranque";
            return del;
        }
        List<Ramal> colgados = new ArrayList<>();
        for (Ramal h : hijos(ramales, r.id)) {
            if (h.padrePunto == n) colgados.add(h);
        }
        if (!colgados.isEmpty() && hijos == null) {
            del.motivo = "hijos";
            del.pregunta = true;
            for (Ramal h : colgados) del.hijos.add(h.id);
            return del;
        }
        // "mover" needs at least one point left after the removal.
        if (!colgados.isEmpty() && "mover".equals(hijos) && r.puntos.size() < 2) {
            del.motivo = "sin_vecino";
            return del;
        }
        DelRec rec = new DelRec();
        rec.ramal = r.id;
        rec.i = n;
        rec.hijos = hijos;
        if (!colgados.isEmpty() && "borrar".equals(hijos)) {
            rec.borrados = new ArrayList<>();
            for (Ramal h : colgados) {
                // Indices are looked up one at a time because each borrarRamal shifts the list.
                int hi = ramales.indexOf(h);
                if (hi < 0) continue;
                Res res = borrarRamal(ramales, hi);
                if (res.ok) rec.borrados.addAll(res.guardados);
            }
        }
        if (!colgados.isEmpty() && "mover".equals(hijos)) {
            for (Ramal h : colgados) {
                // The point at n is stored as each child's old first point before it is removed,
                // so the undo can put it back.
                rec.movidos.add(new Object[]{h, r.puntos.get(n)});
            }
        }
        rec.snap = r.puntos.remove(n);
        // Children hung at n itself are not shifted here; with "mover" they are reassigned just
        // below.
        desplazarPadres(ramales, r.id, n + 1, -1);
        if (!colgados.isEmpty() && "mover".equals(hijos)) {
            // After the removal, n-1 is the previous point. When n is 0, the following point has
            // moved down to index 0.
            int nuevoPunto = n > 0 ? n - 1 : 0;
            for (Ramal h : colgados) {
                h.padrePunto = nuevoPunto;
                h.puntos.set(0, r.puntos.get(nuevoPunto));
            }
        }
        del.ok = true;
        del.rec = rec;
        return del;
    }

    /**
     * Invierte el sentido del ramal principal {@code ramalIdx}: reordena sus
     * puntos, recalcula el padrePunto de sus hijos y conserva las diagonales
     * en sus tramos.
     */
    static boolean invertir(List<Ramal> ramales, int ramalIdx) {
        if (ramalIdx < 0 || ramalIdx >= ramales.size()) return false;
        Ramal r = ramales.get(ramalIdx);
        int size = r.puntos.size();
        if (r.hijo() || size < 2) return false;
        for (Ramal h : hijos(ramales, r.id)) {
            // Index mirror for the reversal: with 5 points, a child at 1 moves to 3. Children keep
            // their shared first point object; only the index changes.
            h.padrePunto = size - 1 - h.padrePunto;
        }
        boolean[] diags = new boolean[size];
        for (int i = 0; i < size; i++) {
            diags[i] = r.puntos.get(i).diag;
        }
        Collections.reverse(r.puntos);
        for (int i = 0; i < size; i++) {
            r.puntos.get(i).diag = false;
        }
        for (int i = 0; i < size - 1; i++) {
            // diag on point i marks the tramo i→i+1. After the reversal that tramo runs from
            // size-2-i to size-1-i, so the flag moves to size-2-i. Example with 4 points: the flag
            // on point 0 ends on point 2. The last point has no outgoing tramo, so its flag is
            // dropped.
            r.puntos.get(size - 2 - i).diag = diags[i];
        }
        return true;
    }

    /** Deshace la última edición del ramal {@code ramalIdx}. */
    static Deshecho deshacerEdicion(List<Ramal> ramales, int ramalIdx) {
        if (ramalIdx < 0 || ramalIdx >= ramales.size()) return Deshecho.NO;
        Ramal r = ramales.get(ramalIdx);
        Rec rec = histTope(r);
        if (rec == null) return Deshecho.NO;
        // The record is popped before it is applied, even when "ins" then cannot find its point.
        r.hist.remove(r.hist.size() - 1);
        Deshecho d = new Deshecho();
        if ("move".equals(rec.op)) {
            for (int i = 0; i < rec.puntos.size(); i++) {
                Pt p = rec.puntos.get(i);
                p.x = rec.desde[i][0];
                p.y = rec.desde[i][1];
                p.z = rec.desde[i][2];
            }
            // deshacerExtra runs after the positions are restored.
            if (rec.deshacerExtra != null) rec.deshacerExtra.run();
            d.ok = true;
            d.op = "move";
            d.puntos = rec.puntos;
            return d;
        }
        if ("ins".equals(rec.op)) {
            int k = -1;
            for (int i = 0; i < r.puntos.size(); i++) {
                if (r.puntos.get(i) == rec.p) {
                    k = i;
                    break;
                }
            }
            if (k < 0) return Deshecho.NO;
            r.puntos.remove(k);
            // After removing index k, children hung past it move down by one.
            desplazarPadres(ramales, r.id, k + 1, -1);
            d.ok = true;
            d.op = "ins";
            d.quitado = rec.p;
            return d;
        }
        if ("del".equals(rec.op)) {
            deshacerBorrarPunto(ramales, rec.del);
            d.ok = true;
            d.op = "del";
            d.ramales = true;
            return d;
        }
        if ("invertir".equals(rec.op)) {
            // invertir is its own inverse, so applying it again undoes the record.
            invertir(ramales, ramalIdx);
            d.ok = true;
            d.op = "invertir";
            d.ramales = true;
            return d;
        }
        if ("ramalDel".equals(rec.op)) {
            restaurarRamal(ramales, rec.guardados);
            d.ok = true;
            d.op = "ramalDel";
            d.ramales = true;
            d.restaurados = rec.guardados;
            return d;
        }
        return Deshecho.NO;
    }

    /** Deshace la creación de un ramal hijo que aún no tiene tramo ni hijos. */
    static Res deshacerCreacion(List<Ramal> ramales, int ramalIdx) {
        if (ramalIdx >= 0 && ramalIdx < ramales.size()) {
            Ramal r = ramales.get(ramalIdx);
            // Only a child holding at most its shared point and having no children qualifies;
            // otherwise null is returned.
            if (r.hijo() && r.puntos.size() <= 1 && hijos(ramales, r.id).isEmpty()) {
                Res res = borrarRamal(ramales, ramalIdx);
                if (res.ok) return res;
            }
        }
        return null;
    }

    static double longitud(Ramal r) {
        double total = 0;
        // A child's first tramo starts at the shared parent point and is counted.
        for (int i = 1; i < r.puntos.size(); i++) {
            Pt a = r.puntos.get(i - 1);
            Pt b = r.puntos.get(i);
            total += Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)
                    + (b.z - a.z) * (b.z - a.z));
        }
        return total;
    }

    static double longitudTotal(List<Ramal> ramales) {
        double total = 0;
        for (Ramal r : ramales) {
            total += longitud(r);
        }
        return total;
    }

    /**
     * Ramales a guardar: descarta los hijos con menos de 2 puntos y sus
     * descendientes. null si quedan menos de 2 ramales.
     */
    static List<Ramal> paraGuardar(List<Ramal> ramales) {
        if (ramales.size() < 2) return null;
        // Un hijo con < 2 puntos no tiene tramo: fuera, con sus descendientes.
        Set<String> fuera = new HashSet<>();
        for (Ramal r : ramales) {
            // The descendants go out too, even those with 2 or more points.
            if (r.hijo() && r.puntos.size() < 2) {
                fuera.add(r.id);
                for (Ramal h : descendientes(ramales, r.id)) fuera.add(h.id);
            }
        }
        List<Ramal> out = new ArrayList<>();
        for (Ramal r : ramales) if (!fuera.contains(r.id)) out.add(r);
        // Also null when the input itself has fewer than 2 branches.
        if (out.size() < 2) return null;
        return out;
    }

    // --- geometría de mundo y rayos --------------------------------------

    /**
     * Punto más cercano a {@code p} sobre una polilínea del mundo.
     *
     * @return [segmentIdx, t, distM, qx, qy, qz] o null.
     */
    static double[] proyectarEnPolilinea(List<Pt> poly, double[] p) {
        double[] mejor = null;
        for (int i = 0; i + 1 < poly.size(); i++) {
            Pt a = poly.get(i), b = poly.get(i + 1);
            double[] ab = new double[]{b.x - a.x, b.y - a.y, b.z - a.z};
            double l2 = ab[0] * ab[0] + ab[1] * ab[1] + ab[2] * ab[2];
            // A degenerate segment counts its start as closest. On equal distances the earlier
            // segment is kept; fewer than 2 points gives null.
            double t = l2 < 1e-12 ? 0
                    : Math.max(0, Math.min(1, ((p[0] - a.x) * ab[0] + (p[1] - a.y) * ab[1] + (p[2] - a.z) * ab[2]) / l2));
            double qx = a.x + ab[0] * t, qy = a.y + ab[1] * t, qz = a.z + ab[2] * t;
            double d = Math.sqrt((p[0] - qx) * (p[0] - qx) + (p[1] - qy) * (p[1] - qy) + (p[2] - qz) * (p[2] - qz));
            if (mejor == null || d < mejor[2]) mejor = new double[]{i, t, d, qx, qy, qz};
        }
        return mejor;
    }

    /**
     * Rayo desde la cámara por un punto de pantalla normalizado (0..1, fila 0
     * arriba): [ox,oy,oz,dx,dy,dz]. El origen es la posición de la cámara,
     * columna 3 de {@code view}.
     */
    static double[] rayo(float[] proj, float[] view, double nx, double ny) {
        // This inverts camaraAPantalla at depth 1. The view-space direction is (vx, vy, -1),
        // rotated into the world by the X, Y and Z columns of view.
        double vx = (2 * nx - 1 + proj[8]) / proj[0];
        double vy = (1 - 2 * ny + proj[9]) / proj[5];
        double[] d = norm(new double[]{
                view[0] * vx + view[4] * vy - view[8],
                view[1] * vx + view[5] * vy - view[9],
                view[2] * vx + view[6] * vy - view[10],
        });
        if (d == null) return null;
        return new double[]{view[12], view[13], view[14], d[0], d[1], d[2]};
    }

    /**
     * Intersección del rayo con el plano que pasa por {@code controlP0} con
     * normal {@code normPlano}. null si el rayo es casi paralelo o el corte
     * no cae entre 0 y 12 m por delante.
     */
    static double[] rayoPlano(double[] rr, double[] controlP0, double[] normPlano) {
        if (rr == null) return null;
        double[] d = new double[]{rr[3], rr[4], rr[5]};
        double denom = dot(normPlano, d);
        // The direction is unit length, so when normPlano is unit too, denom is the cosine with
        // the plane normal. Below 0.08 the intersection would run far off.
        if (Math.abs(denom) < 0.08) return null;
        double t = dot(new double[]{controlP0[0] - rr[0], controlP0[1] - rr[1], controlP0[2] - rr[2]}, normPlano) / denom;
        // t is the distance in metres along the unit direction; the negated test also rejects NaN.
        if (!(t > 0) || t > 12) return null;
        return new double[]{rr[0] + d[0] * t, rr[1] + d[1] * t, rr[2] + d[2] * t};
    }

    /**
     * Plano del arrastre: centro de la selección y la media de sus normales.
     * Sin normales cae al plano de mirada ({@code -rdet}); null si tampoco hay.
     * Devuelve [cx,cy,cz,nx,ny,nz,conNormal].
     */
    static double[] planoArrastre(List<Ramal> ramales, Sel sel, double[] rdet) {
        if (sel == null || sel.r < 0 || sel.r >= ramales.size()) return null;
        Ramal r = ramales.get(sel.r);
        int[] base;
        if (sel.tipo == SEL_TRAMO) {
            base = new int[]{sel.i, sel.i + 1};
        } else {
            base = new int[]{sel.i};
        }
        List<Pt> sp = new ArrayList<>();
        for (int i : base) if (i >= 0 && i < r.puntos.size()) sp.add(r.puntos.get(i));
        if (sp.isEmpty()) return null;
        double[] c = new double[3];
        for (Pt q : sp) {
            // Centroid: a single point gives the point itself, a tramo gives its midpoint.
            c[0] += q.x / sp.size();
            c[1] += q.y / sp.size();
            c[2] += q.z / sp.size();
        }
        double[] an = new double[3];
        boolean hay = false;
        for (Pt q : sp) {
            if (q.n != null) {
                an[0] += q.n[0];
                an[1] += q.n[1];
                an[2] += q.n[2];
                hay = true;
            }
        }
        // Opposite normals can cancel out; norm then returns null and the view plane is used
        // instead.
        double[] n = hay ? norm(an) : null;
        if (n == null && rdet != null) n = norm(new double[]{-rdet[0], -rdet[1], -rdet[2]});
        return n == null ? null : new double[]{c[0], c[1], c[2], n[0], n[1], n[2], hay ? 1 : 0};
    }

}
