package com.talbevan.alejandra.ar;

/**
 * Detector local de obstáculos sobre los tramos del plano guía, a partir de la
 * profundidad de la propia sesión AR:
 *
 *   1. Filtro barato por frame: se omite si la cámara se movió menos de 10 cm
 *      y giró menos de 8° (salvo que se fuerce); máx. 4 tramos por frame, los
 *      más cercanos a la cámara.
 *   2. Para cada tramo se fija una REJILLA sobre su superficie (celdas de 5
 *      cm), conservada entre frames mientras el tramo no cambie. El suelo es
 *      el PLANO LOCAL ajustado por mínimos cuadrados h = p0 + pu·u + pv·v
 *      (tres pasadas con tolerancia 8, 3 y 2 cm); solo se usa si los inliers
 *      son ≥35 % y sus coeficientes quedan acotados. Cada celda guarda sus
 *      últimas 5 alturas sobre ese plano; es "alta" si supera el umbral
 *      adaptativo y `activa` con ≥3 lecturas altas y ≥3 observaciones.
 *   3. Componentes 8-conexas de ≥3 celdas activas → candidatos, con extensión
 *      por ejes principales y clase por tamaño, proporción y orientación.
 *   4. Pistas entre frames (emparejamiento por cercanía); visibles tras 5
 *      observaciones desde 3 posiciones distintas (≥10 cm entre sí).
 */
final class ObstaculosDetector {

    /**
     * altas has exactly K slots and wr stores the slot in a byte.
     */
    static final int    K = 5;                 // muestras por celda (mediana fija)
    static final float  CELDA = 0.05f;        // m — rejilla de análisis
    static final float  Z_MIN = 0.25f, Z_MAX = 6.0f;
    static final float  PENDIENTE_UMBRAL = 0.02f; // m de altura por m de distancia
    static final float  UMBRAL_MIN_M = 0.03f;
    static final float  MARGEN_U = 0.10f, MARGEN_V = 0.30f; // m más allá de los extremos / bajo el plano
    static final int    MARGEN_CELDAS = 2;     // celdas de margen antes del inicio del tramo
    static final int    OBS_VISIBLE = 5;
    static final int    POSES_VISIBLE = 3;
    static final float  MIN_SEP_POSE_M = 0.10f;
    static final float  MIN_PARALAJE_GRADOS = 8.0f;
    static final float  LINEAL_ASPECTO = 3.0f;
    static final float  LINEAL_CORTO_MAX = 0.15f;
    static final float  LADO_BLOQUE_MAX = 0.40f;
    static final float  LARGO_MIN = 0.10f;    // m — largo mínimo de un candidato
    static final int    MAX_TRAMOS_ANALIZADOS = 4;
    static final int    MAX_CELDAS = 12000;   // tope de celdas por rejilla
    static final int    MAX_REJILLAS = 12;
    static final int    MAX_CANDIDATOS = 8;
    static final int    CONF_MIN = 128;
    static final String CLASE_BLOQUE = "bloque";
    static final String CLASE_GRANDE = "grande";
    static final String CLASE_TRANSVERSAL = "lineal_transversal";
    static final String CLASE_PARALELO = "lineal_paralelo";
    static final String CLASE_IGNORABLE = "ignorable";

    /** Candidato exportado a la UI. c = centro del obstáculo; ex/ey = ejes
     *  (largo/ancho); ez = normal del tramo; semi =
     *  [medioLargo, medioAncho, altoMedio]. */
    static final class Cand {
        int id, poses, obs;
        String tramoId = "";
        float[] c = new float[3], ex = new float[3], ey = new float[3], ez = new float[3];
        float[] semi = new float[3];
        String clase = CLASE_BLOQUE;
        float saliente; // m sobre el plano local
        float confianza;
        boolean visible;
        float distCam;
        // progreso a lo largo del tramo soporte (t ∈ [0,1]) y desviación
        // lateral respecto de su eje (dRecorrido, m)
        float t, dRecorrido;
        // true = el eje largo forma ≥45° con el tramo (atravesado); false = a
        // lo largo del tramo
        boolean cruza;
        /** "¿Obstáculo? 50×30 cm, sale 6 cm" */
        String etiqueta() {
            // semi holds half sizes, so ×200 gives full centimetres: 0.25 gives 50 cm.
            return String.format(java.util.Locale.US, "¿Obstáculo? %d×%d cm, sale %d cm",
                    Math.round(semi[0] * 200f), Math.round(semi[1] * 200f),
                    Math.round(saliente * 100f));
        }
    }

    /** Pedido de análisis para UN frame (arrays poseídos por quien lo arma). */
    static final class Entrada {
        int w, h;
        float fx, fy, cx, cy;
        final float[] cam = new float[16]; // cámara→mundo
        /**
         * Row-major w·h depth in unsigned millimetres; conf uses the same indexing.
         */
        short[] mm;
        byte[] conf;                       // nullable
        Tramo[] tramos = new Tramo[0];
        /**
         * Only the first nTramos entries of tramos are read.
         */
        int nTramos;
        long tNs;
        boolean forzar;
        float umbralBase = UMBRAL_MIN_M;
        float sepMaterial = 0.02f;     // saliente mínimo para no ser "ignorable"
    }

    /** Tramo soporte. */
    static final class Tramo {
        String id = ""; // id estable del tramo: la rejilla por tramo se
                        // conserva entre frames mientras el id y la geometría
                        // del tramo no cambien
        final float[] a = new float[3], b = new float[3], n = new float[3];
        float semiAncho = 0.40f;
        boolean valido;
    }

    static final class Resultado {
        final java.util.List<Cand> cands;
        final float cobertura;       // fracción de celdas vistas ≥3 veces; -1 sin tramos
        final int analisis, omitidos;
        final double ms;
        final boolean raw;           // true = hubo mapa de confianza
        final long version;          // consecutivo de análisis publicados
        final int celdasAnalizadas;  // celdas de las rejillas analizadas en esta pasada
        Resultado(java.util.List<Cand> c, float co, int an, int om, double m, boolean r, long v, int ce) {
            // Read-only view of the caller's list; analizar keeps no other reference to it.
            cands = java.util.Collections.unmodifiableList(c);
            cobertura = co; analisis = an; omitidos = om; ms = m; raw = r;
            version = v; celdasAnalizadas = ce;
        }

        /** Candidatos visibles que no son ignorables. */
        int visibles() {
            int n = 0;
            for (Cand c : cands) {
                if (c.visible && !CLASE_IGNORABLE.equals(c.clase)) n++;
            }
            return n;
        }
    }

    // ─── Estado persistente ─────────────────────────────────────────────────
    private final java.util.Map<String, Rejilla> rejillas = new java.util.HashMap<>(); // clave = id de tramo
    private final java.util.List<Pista> pistas = new java.util.ArrayList<>();
    private final java.util.List<float[]> confirmados = new java.util.ArrayList<>(); // {cx,cy,cz,radio,id}
    private final java.util.List<float[]> descartados = new java.util.ArrayList<>();
    // Órdenes del usuario desde otros hilos → se drenan al inicio de cada
    // analizar(), en el hilo del análisis.
    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> ordenes =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    private int siguienteId = 1;
    private int analisis = 0, omitidos = 0;
    private boolean hayUltima = false;
    private final float[] ultimaPos = new float[3], ultimaFwd = new float[3];

    // ─── Scratch reutilizado entre análisis ─────────────────────────────────
    private float[] wx = new float[0], wy = new float[0], wz = new float[0], wzc = new float[0];
    private float[] cu = new float[0], cv = new float[0], ch = new float[0], cz = new float[0];

    private long version = 0; // consecutivo de análisis publicados
    /**
     * Volatile so the UI thread sees each newly published Resultado.
     */
    private volatile Resultado ultimo; // publicado para la UI
    double msMax = 0, msSuma = 0; int msN = 0;

    Resultado ultimo() { return ultimo; }
    int analisis() { return analisis; }
    int omitidos() { return omitidos; }
    double msMedio() { return msN == 0 ? 0 : msSuma / msN; }
    double msMaximo() { return msMax; }

    // ─── órdenes desde la UI (encolan; se aplican en el siguiente analizar) ─
    void confirmar(final int id) {
        ordenes.add(() -> mover(id, confirmados));
    }
    void liberar(final int id) {
        ordenes.add(() -> {
            for (java.util.Iterator<float[]> it = confirmados.iterator(); it.hasNext();) {
                // The id is stored as a float; it is exact below 2^24.
                if ((int) it.next()[4] == id) it.remove();
            }
        });
    }
    void descartar(final int id) {
        ordenes.add(() -> mover(id, descartados));
    }
    void reiniciar() {
        ordenes.add(() -> {
            rejillas.clear(); pistas.clear();
            // Confirmed and dismissed positions survive a reset.
            hayUltima = false; ultimo = null;
        });
    }

    private void mover(int id, java.util.List<float[]> a) {
        for (java.util.Iterator<Pista> it = pistas.iterator(); it.hasNext();) {
            Pista p = it.next();
            if (p.id != id) continue;
            // Stored as {centre, radius ≥ 20 cm, id}; the track is removed.
            a.add(new float[]{ p.c[0], p.c[1], p.c[2], Math.max(0.20f, p.semi[0]), id });
            it.remove();
        }
    }

    private void drenar() {
        Runnable r;
        while ((r = ordenes.poll()) != null) r.run();
    }

    /** Umbral adaptativo: el mayor entre la base y el 2 % de la distancia. */
    static float umbral(float base, float dist) {
        // At 2 m the 2 % term gives 4 cm, over a 3 cm base; at 1 m the base wins.
        return Math.max(base, dist * PENDIENTE_UMBRAL);
    }

    private static float dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static float norm(float[] a) { return (float) Math.sqrt(dot(a, a)); }
    private static void unit(float[] a) {
        float n = norm(a);
        if (n > 1e-9f) { a[0] /= n; a[1] /= n; a[2] /= n; }
    }
    private static float[] cross(float[] a, float[] b) {
        return new float[]{ a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private boolean mismaGeometria(Rejilla r, Tramo t) {
        for (int i = 0; i < 3; i++) {
            // Each endpoint coordinate may move up to 3 cm before the grid is rebuilt.
            if (Math.abs(r.a0[i] - t.a[i]) > 0.03f || Math.abs(r.b0[i] - t.b[i]) > 0.03f) return false;
        }
        // cos 3° ≈ 0.9986.
        float d = dot(r.n0, t.n) / Math.max(1e-6f, norm(r.n0) * norm(t.n));
        return d > 0.9986f; // < 3° de cambio de plano
    }

    /** Rejilla del tramo; {@code null} si la normal no es válida, el tramo es
     *  muy corto o excede {@link #MAX_CELDAS}. La conserva entre frames. */
    private Rejilla rejillaDe(Tramo t, float[] cam, long tNs) {
        Rejilla r = rejillas.get(t.id);
        // Reuse refreshes uso, which drives eviction.
        if (r != null && mismaGeometria(r, t)) { r.uso = tNs; return r; }
        float[] v = new float[]{ t.b[0] - t.a[0], t.b[1] - t.a[1], t.b[2] - t.a[2] };
        float[] n = new float[]{ t.n[0], t.n[1], t.n[2] };
        if (norm(n) < 0.5f) return null;     // normal inválida
        unit(n);
        // Removes the normal component so u lies in the tramo's plane; L is the projected length.
        float s = dot(v, n); // el eje del tramo se proyecta sobre su plano
        float[] u = new float[]{ v[0] - n[0] * s, v[1] - n[1] * s, v[2] - n[2] * s };
        float L = norm(u);
        if (L < 0.15f) return null;
        unit(u);
        // n is flipped so heights on the camera side are positive. The orientation is fixed when
        // the grid is built and kept while it is reused.
        if (dot(new float[]{ cam[0] - t.a[0], cam[1] - t.a[1], cam[2] - t.a[2] }, n) < 0f) {
            n[0] = -n[0]; n[1] = -n[1]; n[2] = -n[2]; // el frente mira a la cámara
        }
        float[] w = cross(n, u); unit(w);
        r = new Rejilla();
        r.id = t.id;
        System.arraycopy(t.a, 0, r.A, 0, 3); System.arraycopy(u, 0, r.u, 0, 3);
        System.arraycopy(w, 0, r.v, 0, 3); System.arraycopy(n, 0, r.n, 0, 3);
        System.arraycopy(t.a, 0, r.a0, 0, 3); System.arraycopy(t.b, 0, r.b0, 0, 3);
        System.arraycopy(t.n, 0, r.n0, 0, 3);
        r.L = L;
        // The half width is clamped to at least 15 cm.
        r.hw = Math.max(0.15f, t.semiAncho);
        // Margins at both ends. L = 1.0 m gives 24 columns; hw = 0.40 gives 16 rows.
        r.nu = (int) Math.ceil((MARGEN_U * 2 + L) / CELDA);
        r.nv = Math.max(2, (int) Math.ceil((2 * r.hw) / CELDA));
        r.nc = r.nu * r.nv;
        // A tramo needing more than MAX_CELDAS cells gets no grid and is not analysed.
        if (r.nc > MAX_CELDAS) return null;  // nunca expandir
        r.hs = new float[r.nc * K]; r.fl = new byte[r.nc * K];
        r.cntObs = new byte[r.nc]; r.wr = new byte[r.nc]; r.nFlag = new byte[r.nc];
        r.medH = new float[r.nc]; r.activa = new boolean[r.nc];
        r.sumH = new float[r.nc]; r.sumZ = new float[r.nc];
        r.cntPx = new short[r.nc]; r.tocadas = new int[r.nc];
        r.nucleoTotal = Math.max(1, (int) Math.floor(L / CELDA)) * r.nv;
        r.uso = tNs;
        rejillas.put(t.id, r);
        // Least recently used eviction, excluding the grid just added, so the map returns to 12.
        if (rejillas.size() > MAX_REJILLAS) { // límite de memoria: fuera la de uso más antiguo
            Rejilla vieja = null; long peor = Long.MAX_VALUE; String claveVieja = null;
            for (java.util.Map.Entry<String, Rejilla> e : rejillas.entrySet()) {
                if (e.getValue() != r && e.getValue().uso < peor) { peor = e.getValue().uso; vieja = e.getValue(); claveVieja = e.getKey(); }
            }
            if (vieja != null) rejillas.remove(claveVieja);
        }
        return r;
    }

    private void asegurarScratch(int max) {
        // Scratch only grows; w·h bounds the number of points.
        if (wx.length >= max) return;
        wx = new float[max]; wy = new float[max]; wz = new float[max]; wzc = new float[max];
        cu = new float[max]; cv = new float[max]; ch = new float[max]; cz = new float[max];
    }

    /** Análisis completo de un frame; {@code null} si se omitió. */
    Resultado analizar(Entrada e) {
        final long ini = System.nanoTime();
        // Orders are drained before the skip test, so they apply even on skipped frames. A reset
        // clears hayUltima and forces this frame's analysis.
        drenar();
        // ── 1. Filtro barato: ¿hay algo nuevo que mirar? ────────────────────
        final float[] p = new float[]{ e.cam[12], e.cam[13], e.cam[14] };
        // Forward is the negated third column, because the camera looks down its own -Z.
        final float[] fwd = new float[]{ -e.cam[8], -e.cam[9], -e.cam[10] }; // frente -Z
        if (hayUltima && !e.forzar) {
            float dx = p[0] - ultimaPos[0], dy = p[1] - ultimaPos[1], dz = p[2] - ultimaPos[2];
            float cosA = dot(fwd, ultimaFwd)
                    / Math.max(1e-6f, norm(fwd) * norm(ultimaFwd));
            double dAng = Math.toDegrees(Math.acos(
                    Math.max(-1f, Math.min(1f, cosA))));
            // Skip only when both movement and rotation are small. ultimaPos is not updated on a
            // skip, so slow drift adds up until it passes 10 cm or 8°.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) < MIN_SEP_POSE_M
                    && dAng < MIN_PARALAJE_GRADOS) {
                omitidos++;
                return null; // se conserva la última publicación
            }
        }
        System.arraycopy(p, 0, ultimaPos, 0, 3);
        System.arraycopy(fwd, 0, ultimaFwd, 0, 3);
        hayUltima = true; analisis++;
        sepMat = e.sepMaterial;

        final int w = e.w, h = e.h;
        // ── 2. Píxeles de profundidad → puntos en mundo ─────────────────────
        asegurarScratch(w * h);
        final boolean conConfianza = e.conf != null;
        int n = 0;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int idx = py * w + px;
                // The & 0xFFFF reads the short as unsigned millimetres (0..65535); 0 means no
                // depth.
                int mm = e.mm[idx] & 0xFFFF;
                if (mm == 0) continue;
                float z = mm * 0.001f;
                if (z < Z_MIN || z > Z_MAX) continue;
                if (conConfianza && ((e.conf[idx] & 0xFF) < CONF_MIN)) continue;
                // Pinhole back-projection into a camera frame looking down -Z with +Y up, so image
                // rows grow opposite to yc. For example px = cx + fx at 2 m gives xc = 2.
                float xc = (px - e.cx) * z / e.fx, yc = -(py - e.cy) * z / e.fy, zc = -z;
                // cam is column-major with the translation in 12..14, so column k is
                // cam[4k..4k+2].
                wx[n] = e.cam[0] * xc + e.cam[4] * yc + e.cam[8] * zc + e.cam[12];
                wy[n] = e.cam[1] * xc + e.cam[5] * yc + e.cam[9] * zc + e.cam[13];
                wz[n] = e.cam[2] * xc + e.cam[6] * yc + e.cam[10] * zc + e.cam[14];
                wzc[n] = z;
                n++;
            }
        }
        // tramos ordenados por distancia a la cámara: los más cercanos primero
        final int nT = e.nTramos;
        final Integer[] orden = new Integer[nT];
        final float[] dTramo = new float[nT];
        for (int i = 0; i < nT; i++) {
            orden[i] = i;
            dTramo[i] = distPuntoSegmento(p, e.tramos[i].a, e.tramos[i].b);
        }
        java.util.Arrays.sort(orden, new java.util.Comparator<Integer>() {
            @Override public int compare(Integer A, Integer B) {
                return Float.compare(dTramo[A], dTramo[B]);
            }
        });
        // Without a confidence map the threshold rises 25 %: base 0.03 becomes 0.0375.
        final float umbralBase = e.umbralBase * (conConfianza ? 1f : 1.25f);

        // ── 3. Observar los puntos en las rejillas de los tramos cercanos ───
        final java.util.List<Rejilla> usadas = new java.util.ArrayList<>();
        int nRej = 0, nCeldas = 0;
        for (int oi = 0; oi < nT; oi++) {
            if (nRej >= MAX_TRAMOS_ANALIZADOS) break;
            Tramo t = e.tramos[orden[oi]];
            // Invalid tramos or those over 7 m do not count towards the limit of 4.
            if (!t.valido || dTramo[orden[oi]] > 7f) continue;
            Rejilla r = rejillaDe(t, p, e.tNs);
            if (r == null) continue;
            nRej++; usadas.add(r);
            nCeldas += r.nc;
            observar(r, n, umbralBase);
        }
        // ── 4. Componentes conectadas → candidatos por rejilla → fusión ─────
        for (java.util.Iterator<Pista> it = pistas.iterator(); it.hasNext();) it.next().visto = false;
        final java.util.List<float[]> celdasMundo = new java.util.ArrayList<>(); // centros de celdas observadas
        for (Rejilla r : usadas) {
            java.util.List<Comp> comps = componentes(r, e.sepMaterial);
            for (Comp c : comps) fusionar(r, c, p, umbralBase);
            // una de cada 3 celdas observadas, como muestra de la zona vista
            for (int i = 0; i < r.nTocadas; i += 3) {
                int idx = r.tocadas[i];
                celdasMundo.add(centroCeldaMundo(r, idx));
            }
            // Reset after sampling; observar rebuilds tocadas in the next frame.
            r.nTocadas = 0;
        }
        // Una pista no vista se borra solo si este frame observó su zona.
        for (java.util.Iterator<Pista> it = pistas.iterator(); it.hasNext();) {
            Pista q = it.next();
            if (q.visto) continue;
            boolean observada = false;
            // Squared radius: semi[0]² plus (15 cm)². A half length of 0.2 m gives 0.0625, a 0.25
            // m radius in 3D.
            float limite2 = q.semi[0] * q.semi[0] + 0.0225f;
            for (float[] d : celdasMundo) {
                float dx = d[0] - q.c[0], dy = d[1] - q.c[1], dz = d[2] - q.c[2];
                if (dx * dx + dy * dy + dz * dz < limite2) { observada = true; break; }
            }
            // An unmatched track is removed only if this frame sampled a cell near it; otherwise
            // it survives unchanged.
            if (observada) it.remove();
        }
        // ── 5. → Resultado ───────────
        final java.util.List<Cand> cands = new java.util.ArrayList<>();
        for (Pista q : pistas) cands.add(aCand(q, p));
        java.util.Collections.sort(cands, new java.util.Comparator<Cand>() {
            @Override public int compare(Cand A, Cand B) {
                return Float.compare(A.distCam, B.distCam);
            }
        });
        // Only the 8 nearest tracks are exported; the rest stay tracked.
        if (cands.size() > MAX_CANDIDATOS) cands.subList(MAX_CANDIDATOS, cands.size()).clear();
        float cob = coberturaTotal(e, usadas);
        double ms = (System.nanoTime() - ini) / 1e6;
        msSuma += ms; msN++; if (ms > msMax) msMax = ms;
        // version grows only on published analyses, never on skipped frames.
        ultimo = new Resultado(cands, cob, analisis, omitidos, ms, conConfianza, ++version, nCeldas);
        return ultimo;
    }

    /** Distancia de un punto a un segmento, para ordenar los tramos. */
    static private float distPuntoSegmento(float[] pt, float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float den = dx * dx + dy * dy + dz * dz;
        // A degenerate segment measures the distance to a.
        float t = den < 1e-9f ? 0f : ((pt[0] - a[0]) * dx + (pt[1] - a[1]) * dy
                + (pt[2] - a[2]) * dz) / den;
        t = Math.max(0f, Math.min(1f, t));
        float ex = a[0] + dx * t - pt[0], ey = a[1] + dy * t - pt[1], ez = a[2] + dz * t - pt[2];
        return (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    private float[] centroCeldaMundo(Rejilla r, int idx) {
        int cu_ = idx % r.nu, cv_ = idx / r.nu;
        float pu = (cu_ + 0.5f) * CELDA - MARGEN_U, pv = (cv_ + 0.5f) * CELDA - r.hw;
        return new float[]{
                r.A[0] + r.u[0] * pu + r.v[0] * pv,
            r.A[1] + r.u[1] * pu + r.v[1] * pv,
            r.A[2] + r.u[2] * pu + r.v[2] * pv };
    }

    // ─── 2-3. Por celda: mediana de K + clasificación ───────────────────────
    private void observar(Rejilla r, int n, float umbralBase) {
        final float ax = r.A[0], ay = r.A[1], az = r.A[2], hw = r.hw, L = r.L;
        int m = 0;
        for (int i = 0; i < n; i++) {
            float dx = wx[i] - ax, dy = wy[i] - ay, dz = wz[i] - az;
            float pu = r.u[0] * dx + r.u[1] * dy + r.u[2] * dz; // a lo largo del tramo
            if (pu < -MARGEN_U || pu > L + MARGEN_U) continue;
            float pv = r.v[0] * dx + r.v[1] * dy + r.v[2] * dz; // ancho
            if (pv < -hw || pv >= hw) continue;
            float ph = dx * r.n[0] + dy * r.n[1] + dz * r.n[2]; // altura sobre el tramo
            if (ph < -MARGEN_V || ph > 0.6f) continue;
            cu[m] = pu; cv[m] = pv; ch[m] = ph; cz[m] = wzc[i]; m++;
        }
        if (m < 12) return;                  // muy pocos puntos sobre el tramo
        // ── suelo real = plano local ajustado a las muestras.
        ajustarPlanoLocal(r, m);
        for (int i = 0; i < m; i++) {
            // Heights are relative to the fitted local plane, or to the ideal plane (0) when none
            // was accepted.
            float h = ch[i], plano = r.planoLocal ? r.pd0 + r.pdu * cu[i] + r.pdv * cv[i] : 0f;
            // Both offsets are non-negative here. A point exactly at the far edge maps to nu or nv
            // and is rejected below.
            int iu = (int) ((cu[i] + MARGEN_U) / CELDA), iv = (int) ((cv[i] + r.hw) / CELDA);
            if (iu < 0 || iu >= r.nu || iv < 0 || iv >= r.nv) continue;
            int idx = iv * r.nu + iu;
            // A cell enters tocadas on its first point of the frame, so it is listed once. This
            // relies on cntPx being zero for every cell on entry.
            if (r.cntPx[idx] == 0) r.tocadas[r.nTocadas++] = idx;
            r.cntPx[idx]++;
            r.sumH[idx] += h - plano;
            r.sumZ[idx] += cz[i];
        }
        // cerrar cada celda tocada: media del frame → buffer circular de K
        // muestras + umbral + estado activa
        int guardadas = 0; // las celdas con ≥2 lecturas se compactan al
                           // principio de r.tocadas (guardadas ≤ i)
        for (int i = 0; i < r.nTocadas; i++) {
            int idx = r.tocadas[i];
            int c = r.cntPx[idx];
            // A cell with a single point this frame is dropped without counting an observation.
            if (c < 2) { r.cntPx[idx] = 0; r.sumH[idx] = 0; r.sumZ[idx] = 0; continue; }
            float media = r.sumH[idx] / c;
            // The threshold uses the mean camera depth of the cell's points.
            float umbral = umbral(umbralBase, r.sumZ[idx] / c);
            int wi = r.wr[idx];
            r.hs[idx * K + wi] = media;
            // 2 = high, 1 = low; 0 marks a slot never written.
            r.fl[idx * K + wi] = (byte) (media >= umbral ? 2 : 1);
            r.wr[idx] = (byte) ((wi + 1) % K);
            // cntObs saturates at K, so "≥3 observations" means among the buffered ones.
            if (r.cntObs[idx] < K) r.cntObs[idx]++;
            int nf = 0; // muestras altas del buffer
            for (int k = 0; k < K; k++) {
                // The median is taken over high samples only. altas has exactly K slots.
                if (r.fl[idx * K + k] == 2) altas[nf++] = r.hs[idx * K + k];
            }
            r.nFlag[idx] = (byte) nf;
            // Active needs at least 3 high samples among the last K frames in which the cell was
            // observed.
            r.activa[idx] = nf >= 3 && r.cntObs[idx] >= 3;
            // With no high samples medH keeps its old value, but the cell is inactive.
            if (nf > 0) { java.util.Arrays.sort(altas, 0, nf); r.medH[idx] = altas[nf / 2]; }
            // limpiar acumuladores para el siguiente frame
            r.cntPx[idx] = 0; r.sumH[idx] = 0; r.sumZ[idx] = 0;
            // In-place compaction is sound because guardadas never passes i.
            r.tocadas[guardadas++] = idx;
        }
        r.nTocadas = guardadas;
    }

    /** Mínimos cuadrados del PLANO LOCAL del tramo sobre las muestras (como
     *  máximo ~500), en tres pasadas con inliers cada vez más estrictos. Si
     *  hay pocos inliers o los coeficientes se salen de rango, se queda el
     *  plano ideal. */
    private void ajustarPlanoLocal(Rejilla r, int m) {
        r.planoLocal = false;
        // Subsampling keeps about 500 tested points: m = 2000 gives paso 4.
        int paso = Math.max(1, m / 500);
        double p0 = 0, pu = 0, pv = 0;
        float umbralPiso = 0.08f;
        int inl = 0, tested = 0;
        for (int pas = 0; pas < 3; pas++) {
            double sw = 0, sU = 0, sV = 0, suu = 0, suv = 0, svv = 0;
            double sH = 0, suH = 0, svH = 0;
            inl = 0; tested = 0;
            for (int i = 0; i < m; i += paso) {
                tested++;
                float h = ch[i];
                // On the first pass p0 = pu = pv = 0, so residuals are heights over the ideal
                // plane and the 8 cm band is centred on it.
                double res = h - (p0 + pu * cu[i] + pv * cv[i]);
                if (res > umbralPiso || res < -umbralPiso) continue;
                double a = cu[i], b = cv[i], hh = h;
                sw++; sU += a; sV += b; suu += a * a; suv += a * b; svv += b * b;
                sH += hh; suH += a * hh; svH += b * hh;
                inl++;
            }
            // An early return leaves planoLocal false, so heights stay relative to the ideal
            // plane.
            if (inl < 30) return;
            // Cramer's rule on the normal equations [sw sU sV; sU suu suv; sV suv svv]·[p0 pu pv]
            // = [sH suH svH]. The numerators below replace the first, second and third column with
            // the right-hand side.
            double det = sw * (suu * svv - suv * suv) - sU * (sU * svv - suv * sV)
                    + sV * (sU * suv - suu * sV);
            if (Math.abs(det) < 1e-9) return;
            double c0 = (sH * (suu * svv - suv * suv)
                    - sU * (suH * svv - suv * svH)
                    + sV * (suH * suv - suu * svH)) / det;
            double cu_ = (sw * (suH * svv - suv * svH)
                    - sH * (sU * svv - suv * sV)
                    + sV * (sU * svH - suH * sV)) / det;
            double cv_ = (sw * (suu * svH - suv * suH)
                    - sU * (sU * svH - suH * sV)
                    + sH * (sU * suv - suu * sV)) / det;
            p0 = c0; pu = cu_; pv = cv_;
            // Sets the band for the next pass: pass 1 keeps points within 3 cm of the pass-0 fit,
            // pass 2 within 2 cm.
            umbralPiso = pas == 0 ? 0.03f : 0.02f; // 8 cm iniciales, luego 3 y 2 cm
        }
        // inl and tested come from the last pass only. With 500 tested, at least 175 must fall
        // within 2 cm.
        if (inl < tested * 0.35) return;
        // límites de desnivel y pendiente del plano local
        if (Math.abs(p0) > 0.08 || Math.abs(pu) > 0.105 || Math.abs(pv) > 0.105) return;
        r.pd0 = (float) p0; r.pdu = (float) pu; r.pdv = (float) pv; r.planoLocal = true;
    }

    private final float[] altas = new float[K];
    private float sepMat = 0.02f; // saliente mínimo del material vigente
    private int[] pila = new int[0], marca = new int[0];
    private float[] hsTmp = new float[0];

    // ─── Relleno 8-conexo sobre celdas activas → una componente por objeto ──
    private java.util.List<Comp> componentes(Rejilla r, float sepMaterial) {
        java.util.List<Comp> out = new java.util.ArrayList<>();
        // Scratch grows to the largest grid and is reused.
        if (pila.length < r.nc) { pila = new int[r.nc]; marca = new int[r.nc]; hsTmp = new float[r.nc]; }
        java.util.Arrays.fill(marca, 0, r.nc, 0);
        for (int s0 = 0; s0 < r.nc; s0++) {
            if (!r.activa[s0] || marca[s0] != 0) continue;
            int sp = 0; pila[sp++] = s0; marca[s0] = 1;
            // At most 4000 cells are stored per component. n and the centroid use every cell; the
            // axes, extents and P90 use only the stored ones.
            final int CAP = Math.min(r.nc, 4000);
            int[] celdas = new int[CAP];
            int n = 0, guardadas = 0; double su = 0, sv = 0;
            while (sp > 0) {
                int idx = pila[--sp];
                if (guardadas < CAP) { celdas[guardadas++] = idx; }
                n++;
                int cu_ = idx % r.nu, cv_ = idx / r.nu;
                su += (cu_ + 0.5) * CELDA - MARGEN_U; sv += (cv_ + 0.5) * CELDA - r.hw;
                for (int dv = -1; dv <= 1; dv++) for (int du = -1; du <= 1; du++) {
                    if (du == 0 && dv == 0) continue;
                    int uu = cu_ + du, vv = cv_ + dv;
                    if (uu < 0 || uu >= r.nu || vv < 0 || vv >= r.nv) continue;
                    int j = vv * r.nu + uu;
                    // Cells are marked when pushed, so each enters the stack once and a stack of
                    // nc entries suffices.
                    if (r.activa[j] && marca[j] == 0) { marca[j] = 1; pila[sp++] = j; }
                }
            }
            if (n < 3) continue;
            double mu = su / n, mv = sv / n, suu2 = 0, suv2 = 0, svv2 = 0;
            for (int q = 0; q < guardadas; q++) {
                int idx = celdas[q], uu = idx % r.nu, vv = idx / r.nu;
                double du = (uu + 0.5) * CELDA - MARGEN_U - mu, dv = (vv + 0.5) * CELDA - r.hw - mv;
                suu2 += du * du; suv2 += du * dv; svv2 += dv * dv;
            }
            // Principal-axis angle of the cell covariance, measured from the grid's u axis (along
            // the tramo).
            double ang = 0.5 * Math.atan2(2 * suv2, suu2 - svv2); // eje principal PCA
            float c2 = (float) Math.cos(ang), s2 = (float) Math.sin(ang);
            float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v0 = Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
            for (int q = 0; q < guardadas; q++) { // extremos sobre los ejes principales
                int idx = celdas[q];
                float du = (idx % r.nu + 0.5f) * CELDA - MARGEN_U - (float) mu;
                float dv = (idx / r.nu + 0.5f) * CELDA - r.hw - (float) mv;
                float pu = du * c2 + dv * s2, pv = -du * s2 + dv * c2;
                if (pu < u0) u0 = pu; if (pu > u1) u1 = pu;
                if (pv < v0) v0 = pv; if (pv > v1) v1 = pv;
            }
            Comp cmp = new Comp();
            cmp.n = n;
            // Extents are between cell centres, so one cell is added. Three cells in a row along u
            // give 0.15 × 0.05 m.
            float larg = u1 - u0 + CELDA, anch = v1 - v0 + CELDA;
            // centro de la caja envolvente, no de la media de celdas
            float cu0 = (u0 + u1) * 0.5f, cv0 = (v0 + v1) * 0.5f;
            // Rotates the box centre from principal axes back to grid (u, v).
            cmp.uc = (float) mu + cu0 * c2 - cv0 * s2;
            cmp.vc = (float) mv + cu0 * s2 + cv0 * c2;
            if (larg >= anch) { cmp.largo = larg; cmp.corto = anch; }
            else { cmp.largo = anch; cmp.corto = larg; ang += Math.PI / 2; } // el ángulo sigue al eje largo
            cmp.ang = (float) ang;
            if (cmp.largo < LARGO_MIN) continue;
            int nh = Math.min(guardadas, hsTmp.length);
            for (int q = 0; q < nh; q++) hsTmp[q] = r.medH[celdas[q]];
            java.util.Arrays.sort(hsTmp, 0, nh);
            // P90 index: 10 cells gives index 9, the highest; 3 cells gives index 2.
            cmp.hP90 = hsTmp[Math.min(nh - 1, (int) Math.floor(nh * 0.90))];
            out.add(cmp);
        }
        return out;
    }

    // ─── Clasificación pura ─────────────────────────────────────────────────

    static String clasificar(float largo, float corto, float angRad, float hSalientePico, float sep) {
        // With sep 0.02 anything peaking under 1.5 cm is ignorable.
        if (hSalientePico < sep - 0.005f) return CLASE_IGNORABLE;
        // Linear needs aspect ≥3 and a short side ≤15 cm. For example 60 × 10 cm gives aspect 6.
        if (corto > 0 && largo / corto >= LINEAL_ASPECTO && corto <= LINEAL_CORTO_MAX) {
            // Folds the angle into 0..90° relative to the tramo axis.
            double db = Math.abs(Math.toDegrees(angRad)) % 180.0;
            db = db > 90 ? 180.0 - db : db; // 0..90 ángulo vs el tramo
            return db >= 45.0 ? CLASE_TRANSVERSAL : CLASE_PARALELO;
        }
        // Either side over 40 cm makes it large. Linear shapes are decided before this check.
        if (largo > LADO_BLOQUE_MAX || corto > LADO_BLOQUE_MAX) return CLASE_GRANDE;
        return CLASE_BLOQUE;
    }

    // ─── 5. Fusión de componentes en pistas (anti-parpadeo) ─────────────────
    private void fusionar(Rejilla r, Comp cmp, float[] p, float umbralBase) {
        // Centro a media altura del saliente sobre el plano local.
        float dPista = r.planoLocal ? r.pd0 + r.pdu * cmp.uc + r.pdv * cmp.vc : 0f;
        // The centre is raised along n by the local-plane offset plus half the P90 protrusion.
        float[] cen = new float[]{ r.A[0] + r.u[0] * cmp.uc + r.v[0] * cmp.vc + r.n[0] * (cmp.hP90 / 2 + dPista), r.A[1] + r.u[1] * cmp.uc + r.v[1] * cmp.vc + r.n[1] * (cmp.hP90 / 2 + dPista), r.A[2] + r.u[2] * cmp.uc + r.v[2] * cmp.vc + r.n[2] * (cmp.hP90 / 2 + dPista) };
        float ca = (float) Math.cos(cmp.ang), sa = (float) Math.sin(cmp.ang);
        float[] ex = new float[3];
        for (int i = 0; i < 3; i++) {
            ex[i] = r.u[i] * ca + r.v[i] * sa;
        }
        // ey = perpendicular a ex dentro del plano del tramo
        float[] ey = cross(r.n, ex); unit(ey);
        float medioLargo = Math.max(0.20f, cmp.largo / 2);
        // Components within max(stored radius, half length) of a confirmed or dismissed position
        // never create or feed a track.
        for (float[] cf : confirmados) if (dist(cen, cf) < Math.max(cf[3], medioLargo)) return;
        for (float[] cf : descartados) if (dist(cen, cf) < Math.max(cf[3], medioLargo)) return;
        // emparejar con la pista no vista más cercana dentro de 0,7× su
        // tamaño (mínimo 15 cm)
        Pista pista = null; float mejor = Float.MAX_VALUE;
        for (Pista q : pistas) {
            if (q.visto) continue;              // un componente por pista y frame
            float d = dist(cen, q.c);
            // Match radius is max(15 cm, 0.7 × the larger half length). A 0.3 m half length gives
            // 0.21 m.
            if (d < Math.max(0.15f, Math.max(cmp.largo / 2, q.semi[0]) * 0.7f) && d < mejor) {
                mejor = d; pista = q;
            }
        }
        if (pista == null) {
            // Ids only grow; reiniciar does not reset siguienteId, so ids are not reused.
            pista = new Pista(); pista.id = siguienteId++; pista.tramoId = r.id; pistas.add(pista);
            System.arraycopy(cen, 0, pista.c, 0, 3);
            pista.saliente = cmp.hP90;
            pista.semi[0] = cmp.largo / 2; pista.semi[1] = cmp.corto / 2;
        } else {
            for (int i = 0; i < 3; i++) pista.c[i] = pista.c[i] * 0.5f + cen[i] * 0.5f; // EMA, sin saltos
            pista.saliente = pista.saliente * 0.5f + cmp.hP90 * 0.5f;
            // semi holds half sizes, so the new full length is halved before the 50 % blend.
            pista.semi[0] = pista.semi[0] * 0.5f + cmp.largo * 0.5f / 2;
            pista.semi[1] = pista.semi[1] * 0.5f + cmp.corto * 0.5f / 2;
        }
        pista.visto = true;
        pista.obs++;
        System.arraycopy(ex, 0, pista.ex, 0, 3);
        System.arraycopy(ey, 0, pista.ey, 0, 3);
        System.arraycopy(r.n, 0, pista.ez, 0, 3);
        pista.semi[2] = Math.max(0.005f, pista.saliente / 2);
        // Class uses the smoothed size but this frame's angle, with sepMat from the latest
        // Entrada.
        pista.clase = clasificar(pista.semi[0] * 2, pista.semi[1] * 2, cmp.ang, pista.saliente, sepMat);
        // progreso a lo largo del tramo y desviación lateral
        pista.t = Math.max(0f, Math.min(1f, cmp.uc / Math.max(0.01f, r.L)));
        // v is zero on the tramo axis, so |vc| is the lateral offset in metres.
        pista.dRec = Math.abs(cmp.vc);
        double afil = Math.abs(Math.toDegrees(cmp.ang)) % 180.0;
        pista.cruza = (afil > 90 ? 180 - afil : afil) >= 45.0;
        // posiciones distintas (≥10 cm) para demostrar paralaje
        boolean nueva = true;
        // A pose counts only if it is ≥10 cm from every stored one; at most 3 are kept.
        for (int i = 0; i < pista.nPoses; i++) {
            if (dist(pista.poses[i], p) < MIN_SEP_POSE_M) { nueva = false; break; }
        }
        if (nueva && pista.nPoses < POSES_VISIBLE) System.arraycopy(p, 0, pista.poses[pista.nPoses++], 0, 3);
        // Once visible, a track stays visible while it survives.
        if (!pista.visible && pista.obs >= OBS_VISIBLE && pista.nPoses >= POSES_VISIBLE) pista.visible = true;
        float umbralP = umbral(umbralBase, dist(p, pista.c));
        // Confianza: crece con las observaciones y con el margen del saliente sobre el umbral.
        pista.confianza = Math.max(0f, Math.min(1f,
                Math.min(pista.obs, 8) * 0.05f + 0.35f
                        + 0.25f * Math.max(0f, Math.min(1f,
                        (pista.saliente - umbralP) / (2f * umbralP)))));
    }

    private static float dist(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // ─── → Cand + cobertura ─────────────────────────────────────────────────
    private Cand aCand(Pista q, float[] p) {
        Cand c = new Cand();
        c.id = q.id; c.tramoId = q.tramoId;
        // Copies, so later track updates do not alter published candidates.
        c.c = q.c.clone(); c.ex = q.ex.clone(); c.ey = q.ey.clone(); c.ez = q.ez.clone(); c.semi = q.semi.clone();
        c.clase = q.clase; c.saliente = q.saliente; c.confianza = q.confianza;
        c.obs = q.obs; c.poses = q.nPoses; c.visible = q.visible;
        c.distCam = dist(p, q.c);
        c.t = q.t; c.dRecorrido = q.dRec; c.cruza = q.cruza;
        return c;
    }

    private float coberturaTotal(Entrada e, java.util.List<Rejilla> usadas) {
        long total = 0, vistas = 0;
        for (int i = 0; i < e.nTramos; i++) {
            Tramo t = e.tramos[i];
            if (!t.valido) continue;
            Rejilla g = rejillas.get(t.id);
            long nu;
            int nv;
            if (g != null && mismaGeometria(g, t)) {
                nu = Math.max(1, (int) Math.floor(g.L / CELDA)); nv = g.nv;
                // solo el núcleo del tramo, sin las celdas de margen; una celda
                // cuenta como vista con ≥3 observaciones
                for (int vv = 0; vv < nv; vv++) for (int uu = 0; uu < nu; uu++)
                    if (g.cntObs[g.nu * vv + uu + MARGEN_CELDAS] >= 3) vistas++;
            } else {
                // A tramo without a matching grid counts its cells as unseen.
                nu = (long) Math.max(1.0, Math.floor((float) Math.sqrt(dist2(t.a, t.b)) / CELDA));
                nv = Math.max(2, (int) Math.ceil(2 * Math.max(0.15f, t.semiAncho) / CELDA));
            }
            total += nu * nv;
        }
        // -1 only when no tramo is valid.
        if (total == 0) return -1f;
        return (float) vistas / total;
    }

    private static float dist2(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Rejilla de celdas sobre un tramo: origen A, ejes u (largo), v (ancho)
     *  y n (normal hacia la cámara). */
    private static final class Rejilla {
        float L;
        boolean[] activa;
        byte[] cntObs;
        short[] cntPx;
        byte[] fl;
        float[] hs;
        float hw;
        String id;
        float[] medH;
        byte[] nFlag;
        int nTocadas;
        int nc;
        int nu;
        int nucleoTotal;
        int nv;
        float pd0;
        float pdu;
        float pdv;
        boolean planoLocal;
        float[] sumH;
        float[] sumZ;
        int[] tocadas;
        long uso;
        byte[] wr;
        final float[] A = new float[3];
        final float[] u = new float[3];
        final float[] v = new float[3];
        final float[] n = new float[3];
        final float[] a0 = new float[3];
        final float[] b0 = new float[3];
        final float[] n0 = new float[3];
    }

    /** Obstáculo seguido entre frames. */
    private static final class Pista {
        String clase;
        float confianza;
        boolean cruza;
        float dRec;
        int id;
        int nPoses;
        int obs;
        float saliente;
        float t;
        String tramoId;
        boolean visible;
        boolean visto;
        float[] c = new float[3];
        float[] ex = new float[3];
        float[] ey = new float[3];
        float[] ez = new float[3];
        float[] semi = new float[3];
        final float[][] poses; // posiciones de cámara distintas desde las que se vio

        private Pista() {
            poses = new float[POSES_VISIBLE][3];
        }
    }

    /** Componente conectada de celdas activas en coordenadas de la rejilla. */
    private static final class Comp {
        float ang;
        float corto;
        float ec1;
        float ec2;
        float hP90;
        float largo;
        int n;
        float u0;
        float u1;
        float uc;
        float v0;
        float v1;
        float vc;
        float[] ex2 = new float[2];
    }
}
