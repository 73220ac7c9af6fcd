package com.talbevan.alejandra.ar;

/**
 * Dibujo AR del escaneo de un aparato: caja apoyada, anillos de sectores a su
 * alrededor, nube de puntos y discos.
 */
final class EscaneoAparatoDibujo {

    /**
     * Static helpers only; never instantiated.
     */
    private EscaneoAparatoDibujo() {
    }

    /** Caja del aparato en mundo, centrada en {@link #c}. */
    static final class Caja {
        final float[] c;    // centro de la caja
        final float[] ax;   // derecha (ancho)
        final float[] ay;   // arriba (alto) — NO siempre vertical del mundo
        final float[] az;   // fondo (profundidad)
        final float ancho, alto, fondo; // dimensiones en metros

        Caja(float[] c, float[] ax, float[] ay, float[] az, float ancho, float alto, float fondo) {
            this.c = c;
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.ancho = ancho;
            this.alto = alto;
            this.fondo = fondo;
        }

        /**
         * For example, 0.6 × 0.8 m gives hypot(0.3, 0.4) = 0.5.
         */
        float radio() {  // radio horizontal efectivo (media diagonal)
            return (float) Math.hypot(ancho / 2, fondo / 2);
        }

        /**
         * Projects each half-extent onto Y, which assumes unit axes. For an upright box this is
         * c.y − alto/2.
         */
        float yBase() {  // la cota más baja de la caja
            // Cara inferior = c - (|ay_y|*alto + |az_y|*fondo + |ax_y|*ancho) / 2
            return c[1]
                    - Math.abs(ay[1]) * alto / 2
                    - Math.abs(az[1]) * fondo / 2
                    - Math.abs(ax[1]) * ancho / 2;
        }

        float yTecho() {
            return c[1]
                    + Math.abs(ay[1]) * alto / 2
                    + Math.abs(az[1]) * fondo / 2
                    + Math.abs(ax[1]) * ancho / 2;
        }
    }

    static final float ANCHO_BANDA_M = 0.10f;
    static final float MARGEN_ANILLO_M = 0.22f;
    static final float[] GRIS = {0.85f, 0.88f, 0.92f};
    static final float[] VERDE = {0.13f, 0.77f, 0.37f};
    static final float[] AMARILLO = {0.98f, 0.80f, 0.08f};
    static final float[] BLANCO = {1f, 1f, 1f};
    static final float[] AZUL = {0.22f, 0.74f, 0.97f};

    // ── Caja apoyada: orientación según la normal de la superficie ──
    // Suelo → caja de pie, con el fondo girado por el yaw sobre el lado dado.
    // Pared → el fondo sigue la normal horizontal y la caja se separa de la
    // pared media profundidad.
    static Caja cajaApoyada(float[] base, float[] nrm, float[] lado, double yaw,
                            float ancho, float alto, float fondo) {
        // A surface counts as a wall when the normal's vertical component is under 0.5.
        boolean pared = Math.abs(nrm[1]) < 0.5f;
        final float[] ay, az;
        if (pared) {
            ay = new float[]{0, 1, 0};                         // alto vertical
            az = ArGeometry.norm(new float[]{nrm[0], 0, nrm[2]}); // fondo = normal horizontal
        } else {
            ay = new float[]{0, 1, 0};
            float[] l = ArGeometry.norm(new float[]{lado[0], 0, lado[2]});
            // Falls back to +Z when lado has no horizontal component.
            if (ArGeometry.len(l) < 1e-4f) l = new float[]{0, 0, 1};
            float cs = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
            az = new float[3];
            // Giro del lado alrededor de Y según el yaw
            az[0] = l[0] * cs + l[2] * sn;
            az[1] = 0;
            az[2] = -l[0] * sn + l[2] * cs;
        }
        // Right-handed basis: ax = ay × az.
        float[] ax = ArGeometry.norm(ArGeometry.cross(ay, az));
        // A wall box is pushed half its depth along the normal. A floor box is raised by half its
        // height, so base 0 and alto 0.4 give a centre at 0.2.
        float separacion = pared ? fondo / 2 : alto / 2;
        float[] ejeSeparacion = pared ? az : ay;
        float[] centro = {
                base[0] + ejeSeparacion[0] * separacion,
                base[1] + ejeSeparacion[1] * separacion,
                base[2] + ejeSeparacion[2] * separacion,
        };
        return new Caja(centro, ax, ay, az, ancho, alto, fondo);
    }

    /** Cubo de malla + aristas con tinte/alpha por estado. */
    static void caja(ArGeometry.MeshBuilder tris, ArGeometry.MeshBuilder aristas,
                     Caja c, float[] col, boolean translucida) {
        float alphaCara = translucida ? 0.10f : 0.16f;
        ArGeometry.addCaja(tris, c.c, c.ax, c.ay, c.az,
                c.ancho / 2, c.alto / 2, c.fondo / 2, col, alphaCara);
        if (translucida) {
            ArGeometry.addAristasCajaDiscontinuas(aristas, c.c, c.ax, c.ay, c.az,
                    c.ancho / 2, c.alto / 2, c.fondo / 2, col, 0.95f);
        } else {
            ArGeometry.addAristasCaja(aristas, c.c, c.ax, c.ay, c.az,
                    c.ancho / 2, c.alto / 2, c.fondo / 2, col, 1.0f);
        }
    }

    /**
     * Sector {@code i} de {@code n} de una corona horizontal de radios r0–r1 a
     * la altura {@code y}, con un pequeño hueco a cada lado. Devuelve los
     * vértices añadidos.
     */
    static int sector(ArGeometry.MeshBuilder sink, float[] c, float y,
                      float r0, float r1, int i, int n, float[] col, float a) {
        int antes = sink.vertices();
        // Each side loses 6% of the sector. With n = 12 that is 1.8° of a 30° sector, leaving
        // 26.4° drawn.
        double angZona = Math.PI * 2 / n;
        double hueco = angZona * 0.06;
        double a0 = i * angZona + hueco;
        double aF = (i + 1) * angZona - hueco;
        // 4 slices × 2 triangles means 24 vertices per sector.
        int seg = 4;
        for (int s = 0; s < seg; s++) {
            double angleA = a0 + (aF - a0) * s / seg;
            double angleB = a0 + (aF - a0) * (s + 1) / seg;
            float[] innerA = punto(c, y, r0, angleA);
            float[] outerA = punto(c, y, r1, angleA);
            float[] outerB = punto(c, y, r1, angleB);
            float[] innerB = punto(c, y, r0, angleB);
            sink.v(innerA[0], innerA[1], innerA[2], col[0], col[1], col[2], a);
            sink.v(outerA[0], outerA[1], outerA[2], col[0], col[1], col[2], a);
            sink.v(outerB[0], outerB[1], outerB[2], col[0], col[1], col[2], a);
            sink.v(innerA[0], innerA[1], innerA[2], col[0], col[1], col[2], a);
            sink.v(outerB[0], outerB[1], outerB[2], col[0], col[1], col[2], a);
            sink.v(innerB[0], innerB[1], innerB[2], col[0], col[1], col[2], a);
        }
        return sink.vertices() - antes;
    }

    static float[] punto(float[] c, float y, float r, double ang) {
        return new float[]{c[0] + (float) (r * Math.cos(ang)), y,
                c[2] + (float) (r * Math.sin(ang))};
    }

    /** 3 anillos x 12 sectores alrededor de la caja, con estados por color. */
    static void anillos(ArGeometry.MeshBuilder sink, Caja c, float yAlt,
                        boolean[] tomadas, int celdaActual, int siguiente, float fase, int paso) {
        // Ground rings run baseR to +0.10 (inner) and +0.12 to +0.22 (outer), leaving 2 cm between
        // them. The high ring is 0.08 wide and sits 0.12 m above the roof.
        float baseR = c.radio() + MARGEN_ANILLO_M;
        float baseY = yAlt + 0.005f;
        for (int a = 0; a < 3; a++) {
            float r1, r0, y;
            if (a == 2) { // anillo alto, sobre el techo de la caja
                r0 = Math.max(0.05f, c.radio() * 0.55f);
                y = c.yTecho() + 0.12f;
                r1 = ANCHO_BANDA_M * 0.8f + r0;
            } else if (a == 0) {
                r0 = baseR + ANCHO_BANDA_M + 0.02f;
                y = baseY;
                r1 = r0 + ANCHO_BANDA_M;
            } else {
                r0 = baseR;
                y = baseY;
                r1 = baseR + ANCHO_BANDA_M;
            }
            // El anillo alto está activo en el paso 3; los de suelo, en los demás.
            boolean activo = a == 2 ? paso == 3 : paso != 3;
            for (int i = 0; i < 12; i++) {
                // tomadas is indexed by ring × 12 + sector and must hold 36 entries. celdaActual uses
                // this global index, while siguiente is a per-ring sector index.
                int k = a * 12 + i;
                float[] col;
                float al;
                // Priority order is current, then done, then indicated, then idle.
                if (k == celdaActual) {         // sector actual
                    col = AMARILLO;
                    al = 0.85f;
                } else if (tomadas[k]) {
                    col = VERDE;
                    al = 0.75f;
                } else if (i == siguiente && activo) { // sector indicado: pulsa con la fase
                    col = BLANCO;
                    // For a fase of 0–1 the alpha pulses between 0.25 and 0.80.
                    al = 0.25f + 0.55f * fase;
                } else {
                    col = GRIS;
                    al = activo ? 0.30f : 0.14f;
                }
                sector(sink, c.c, y, r0, r1, i, 12, col, al);
            }
        }
    }

    /**
     * Nube de puntos como cuadrados amarillos de lado {@code lado} en el plano
     * (eA, eB). Salta los puntos cuyo cuarto valor es menor que 0,2 y dibuja a
     * lo sumo {@code maxPts}. Devuelve los puntos dibujados.
     */
    static int nube(ArGeometry.MeshBuilder sink, float[] xyzc, int nPts,
                    float[] eA, float[] eB, float lado, int maxPts) {
        float half = lado / 2;
        // xyzc holds 4 floats per point. For example, 10000 points with a maxPts of 2500 give a
        // stride of 4.
        int paso = Math.max(1, nPts / Math.max(1, maxPts));
        int dibujados = 0;
        for (int i = 0; i < nPts && dibujados < maxPts; i += paso) {
            int k = i * 4;
            // Skipped points still consume the stride, so fewer than maxPts may be drawn.
            if (xyzc[k + 3] < 0.2f) continue;
            float x = xyzc[k], y = xyzc[k + 1], z = xyzc[k + 2];
            // Vértices del cuadrado de lado 2*half en el plano (eA, eB)
            float[][] c = new float[4][];
            int[][] vertices = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for (int v = 0; v < 4; v++) {
                int sa = vertices[v][0];
                int sb = vertices[v][1];
                c[v] = new float[]{
                        x + (sa * eA[0] + sb * eB[0]) * half,
                        y + (sa * eA[1] + sb * eB[1]) * half,
                        z + (sa * eA[2] + sb * eB[2]) * half,
                };
            }
            // The square is drawn as two triangles, 0-1-2 and 0-2-3.
            int[] idx = {0, 1, 2, 0, 2, 3};
            for (int v : idx) {
                float[] q = c[v];
                sink.v(q[0], q[1], q[2], AMARILLO[0], AMARILLO[1], AMARILLO[2], 0.90f);
            }
            dibujados++;
        }
        return dibujados;
    }

    /** Disco de radio {@code r} centrado en {@code c}, perpendicular a {@code nrm}. */
    static void disco(ArGeometry.MeshBuilder sink, float[] c, float[] nrm, float r,
                      float[] col, float a) {
        // The helper axis is chosen so it is not near-parallel to nrm. v is unit only when nrm is
        // unit.
        float[] u = ArGeometry.norm(ArGeometry.cross(nrm,
                Math.abs(nrm[1]) < 0.9f ? new float[]{0, 1, 0} : new float[]{1, 0, 0}));
        float[] v = ArGeometry.cross(nrm, u);
        int seg = 20;
        for (int s = 0; s < seg; s++) {
            double a1 = 2 * Math.PI * s / seg;
            double a2 = 2 * Math.PI * (s + 1) / seg;
            float cos1 = (float) Math.cos(a1), sen1 = (float) Math.sin(a1);
            float cos2 = (float) Math.cos(a2), sen2 = (float) Math.sin(a2);
            // A fan of 20 triangles (60 vertices), with the centre at half alpha.
            sink.v(c[0], c[1], c[2], col[0], col[1], col[2], a * 0.5f);
            sink.v(c[0] + (u[0] * cos1 + v[0] * sen1) * r,
                    c[1] + (u[1] * cos1 + v[1] * sen1) * r,
                    c[2] + (u[2] * cos1 + v[2] * sen1) * r, col[0], col[1], col[2], a);
            sink.v(c[0] + (u[0] * cos2 + v[0] * sen2) * r,
                    c[1] + (u[1] * cos2 + v[1] * sen2) * r,
                    c[2] + (u[2] * cos2 + v[2] * sen2) * r, col[0], col[1], col[2], a);
        }
    }
}
