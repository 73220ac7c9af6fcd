/*
 * Builds vertex data for an AR scene in world coordinates, without any GL calls, by appending into
 * a growable float buffer (MeshBuilder) at 10 floats per vertex. Small vector helpers (cross, dot,
 * norm, axes from a quaternion) derive orthonormal frames from segment endpoints or from a
 * rotation, and primitives such as boxes, faceted spheres, octahedra, dashed edges and polygon
 * fans emit geometry in those frames. addComplemento chains a type lookup, the quaternion axes and
 * a Pincel that maps local offsets to world and tints colors, then delegates every piece to
 * addCaja or its own cylinder and half-cylinder code. Triangle emitters and line emitters both
 * write into a builder, so a caller must keep triangle output and line-pair output in separate
 * builders. The only state touched is the builder passed in.
 */
package com.talbevan.alejandra.ar;

import java.util.Arrays;

/**
 * Constructores de mallas y helpers numericos (sin GL): caja, cilindro facetado, esfera.
 * Cada vertice ocupa 10 floats (pos+normal+RGBA). Pura aritmetica float sobre vectores.
 */
final class ArGeometry {

    private ArGeometry() {}

    /**
     * Stride of one vertex in MeshBuilder.d; alpha sits at offset 9, which append relies on.
     */
    static final int FLOATS_POR_VERTICE = 10; // x,y,z, nx,ny,nz, r,g,b,a

    /**
     * Right-handed cross product; for example cross({1,0,0},{0,1,0}) gives {0,0,1}, and the frame
     * builders below depend on that orientation.
     */
    static float[] cross(float[] a, float[] b) {
        return new float[]{a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0]};
    }

    static float dot(float[] a, float[] b) { return a[0]*b[0] + a[1]*b[1] + a[2]*b[2]; }

    static float len(float[] v) { return (float) Math.sqrt(dot(v, v)); }

    /**
     * Vectors shorter than 1e-9 become the zero vector instead of dividing by almost zero, so a
     * degenerate input yields zero axes rather than NaN or infinity.
     */
    static float[] norm(float[] v) {
        float n = len(v);
        return n < 1e-9f ? new float[]{0, 0, 0} : new float[]{v[0]/n, v[1]/n, v[2]/n};
    }

    /** Ejes de la base (columnas) de una rotacion unitaria (x,y,z,w), orden x/y/z del modelo. */
    static float[][] ejesDeQuaternion(float[] q) {
        // The quaternion is not normalized here, so only a unit q gives orthonormal axes. Each
        // returned row is one rotated model axis, so ej[2] is local +Z in world. Example:
        // q={0,0,0.7071,0.7071} (90 degrees about Z) gives z*z=0.5 and w*z=0.5, so the X axis
        // becomes {1-1, 2*0.5, 0} = {0,1,0}.
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float xx = x*x, yy = y*y, zz = z*z, xy = x*y, xz = x*z, yz = y*z;
        float wx = w*x, wy = w*y, wz = w*z;
        return new float[][]{
                // eje X (columna 1)
                {1f - 2f*(yy+zz), 2f*(xy+wz), 2f*(xz-wy)},
                // eje Y (columna 2)
                {2f*(xy-wz), 1f - 2f*(xx+zz), 2f*(yz+wx)},
                // eje Z (columna 3)
                {2f*(xz+wy), 2f*(yz-wx), 1f - 2f*(xx+yy)}
        };
    }

    /** Mapeo tipo_canalizacion -> primitiva del render; sin mapeo: "tubo" para conduccion,
     *  "tray" en otro caso. */
    static String tipoRender(String tipo, boolean esConduccion) {
        // Exact names are checked before the "tubo" prefix. A null tipo fails every test and falls
        // through to the esConduccion choice.
        if ("bandeja_rejilla".equals(tipo)) return "rejiband";
        if ("bandeja_escalera".equals(tipo)) return "escalera";
        if ("bandeja_chapa".equals(tipo)) return "chapa";
        if ("canal_pvc".equals(tipo)) return "canal";
        if (tipo != null && tipo.startsWith("tubo")) return "tubo";
        return esConduccion ? "tubo" : "tray";
    }

    /** Ancho visible (m) del tramo segun sus parametros declarados en el plano. */
    static float anchoDeParams(double anchoBandaMm, double diametroMm) {
        // The band width takes priority over the diameter, and each is converted from mm to m with
        // a floor: a 20 mm band gives 0.02, which is raised to 0.03; a 25 mm diameter gives 0.025.
        // When neither value is positive, the width is 0.20 m.
        if (anchoBandaMm > 0f) return (float) Math.max(0.03, anchoBandaMm / 1000.0);
        if (diametroMm > 0f) return (float) Math.max(0.012, diametroMm / 1000.0);
        return 0.20f;
    }

    /** Color de un punto: seleccionado > verde(origen) > rojo(destino) > acento(intermedios). */
    static float[] colorPunto(int idx, int total, int seleccionado) {
        // The selection test runs first, so a selected endpoint turns yellow. A one-point list
        // (total 1) makes index 0 green because the origin test comes before the destination test.
        // A negative seleccionado matches nothing.
        if (idx == seleccionado) return new float[]{0.98f, 0.8f, 0.08f};
        if (idx == 0) return new float[]{0.13f, 0.77f, 0.37f};
        if (idx == total - 1) return new float[]{0.94f, 0.27f, 0.27f};
        return new float[]{0.98f, 0.45f, 0.09f};
    }

    /** Orden back-to-front (de lejos a cerca de la cam) para blending transparente; indices
     *  estables en empate (insercion estable). */
    static int[] ordenLejosACerca(float[][] modelos, float[] cam) {
        // Only the first three entries of each row are read, as a position. Squared distances
        // avoid sqrt and still sort correctly.
        int n = modelos.length;
        int[] orden = new int[n];
        float[] d2 = new float[n];
        for (int i = 0; i < n; i++) {
            orden[i] = i;
            float dx = modelos[i][0] - cam[0], dy = modelos[i][1] - cam[1], dz = modelos[i][2] - cam[2];
            d2[i] = dx*dx + dy*dy + dz*dz;
        }
        for (int i = 1; i < n; i++) { // insercion estable, de mayor distancia a menor
            int v = orden[i]; int j = i - 1;
            // The strict < comparison stops at equal distances, so ties keep their input order.
            // Example: d2={4,9,4} sorts to {1,0,2}, and index 0 stays ahead of 2. The insertion
            // sort is quadratic in n.
            while (j >= 0 && d2[orden[j]] < d2[v]) { orden[j + 1] = orden[j]; j--; }
            orden[j + 1] = v;
        }
        return orden;
    }

    /** Builder con crecimiento doble. Posicion world, normal, color, alpha por vertice. */
    static final class MeshBuilder {
        /**
         * The initial capacity of 40960 floats holds 4096 vertices. Only the first n entries are
         * valid; callers read d directly.
         */
        float[] d = new float[40960];
        int n = 0;

        /**
         * Keeps the array and its grown capacity between rebuilds. Data past n is left stale and
         * is overwritten by later appends.
         */
        void reset() { n = 0; }

        int vertices() { return n / FLOATS_POR_VERTICE; }

        void v(float px, float py, float pz,
               float nx, float ny, float nz,
               float r, float g, float b, float a) {
            // Vertices arrive one at a time, so doubling always leaves room for the 10 new floats.
            if (n + FLOATS_POR_VERTICE > d.length) {
                d = Arrays.copyOf(d, d.length * 2);
            }
            d[n++] = px; d[n++] = py; d[n++] = pz;
            d[n++] = nx; d[n++] = ny; d[n++] = nz;
            d[n++] = r; d[n++] = g; d[n++] = b; d[n++] = a;
        }

        /**
         * Line-vertex form: the normal is written as zero.
         */
        void v(float px, float py, float pz, float r, float g, float b, float a) {
            v(px, py, pz, 0f, 0f, 0f, r, g, b, a);
        }

        /** Append de otro builder multiplicando su alpha. */
        void append(MeshBuilder src, float alphaMult) {
            // A null or empty source is a no-op. The capacity check uses max(double, needed)
            // because src can be larger than this builder's whole array.
            if (src == null || src.n == 0) return;
            if (n + src.n > d.length) {
                d = Arrays.copyOf(d, Math.max(d.length * 2, n + src.n));
            }
            System.arraycopy(src.d, 0, d, n, src.n);
            if (alphaMult != 1f) {
                // Starts at the old n + 9, the first appended vertex's alpha, and steps one
                // stride, so only the copied vertices are scaled. Example: n=20 and src.n=20 touch
                // indices 29 and 39.
                for (int i = n + 9; i < n + src.n; i += FLOATS_POR_VERTICE) {
                    d[i] *= alphaMult;
                }
            }
            n += src.n;
        }
    }

    // --- Primitivas 3D ---

    static final int ANILLOS_ESFERA = 6;
    static final int SEG_ESFERA = 8;
    static final float PUNTO_RADIO = 0.035f;

    /**
     * Emits 6 faces x 2 triangles = 36 vertices. For each axis and sign, the face is pushed
     * sg*half along that axis, and its corners span the other two axes. The axes are used as
     * given: normals are just ±axis, so they are unit length only if ux, uy and uz are.
     */
    static void addCaja(MeshBuilder mb, float[] c, float[] ux, float[] uy, float[] uz,
                        float hx, float hy, float hz, float[] col, float alpha) {
        float[][] ejes = {ux, uy, uz};
        float[] mitades = {hx, hy, hz};
        float[][] ESQUINAS = {{-1,-1},{1,-1},{1,1},{-1,1}};
        int[] TRI = {0,1,2, 0,2,3};
        for (int eje = 0; eje < 3; eje++) {
            // The other two axes are taken cyclically: axis 0 uses 1 and 2, axis 1 uses 2 and 0,
            // axis 2 uses 0 and 1.
            int ej1 = (eje + 1) % 3, ej2 = (eje + 2) % 3;
            for (int sg = -1; sg <= 1; sg += 2) {
                float[][] v = new float[4][];
                for (int k = 0; k < 4; k++) {
                    float px = c[0] + sg * mitades[eje] * ejes[eje][0] + ESQUINAS[k][0] * mitades[ej1] * ejes[ej1][0] + ESQUINAS[k][1] * mitades[ej2] * ejes[ej2][0];
                    float py = c[1] + sg * mitades[eje] * ejes[eje][1] + ESQUINAS[k][0] * mitades[ej1] * ejes[ej1][1] + ESQUINAS[k][1] * mitades[ej2] * ejes[ej2][1];
                    float pz = c[2] + sg * mitades[eje] * ejes[eje][2] + ESQUINAS[k][0] * mitades[ej1] * ejes[ej1][2] + ESQUINAS[k][1] * mitades[ej2] * ejes[ej2][2];
                    v[k] = new float[]{px, py, pz};
                }
                float nx = sg * ejes[eje][0], ny = sg * ejes[eje][1], nz = sg * ejes[eje][2];
                for (int ti : TRI) {
                    float[] vv = v[ti];
                    mb.v(vv[0], vv[1], vv[2], nx, ny, nz, col[0], col[1], col[2], alpha);
                }
            }
        }
    }

    /**
     * Corner i uses bit 0 for the x sign, bit 1 for y and bit 2 for z. Each pair in ARISTAS
     * differs in exactly one bit: the first four are x edges, the next four y edges, the last four
     * z edges. The 12 edges come out as 24 line vertices.
     */
    static void addAristasCaja(MeshBuilder mb, float[] c, float[] ux, float[] uy, float[] uz,
                               float hx, float hy, float hz, float[] col, float alpha) {
        float[][] e = new float[8][];
        for (int i = 0; i < 8; i++) {
            float sx = (i & 1) == 0 ? -1f : 1f;
            float sy = (i & 2) == 0 ? -1f : 1f;
            float sz = (i & 4) == 0 ? -1f : 1f;
            e[i] = new float[]{c[0] + sx * hx * ux[0] + sy * hy * uy[0] + sz * hz * uz[0], c[1] + sx * hx * ux[1] + sy * hy * uy[1] + sz * hz * uz[1], c[2] + sx * hx * ux[2] + sy * hy * uy[2] + sz * hz * uz[2]};
        }
        int[][] ARISTAS = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] ar : ARISTAS) {
            addLinea(mb, e[ar[0]], e[ar[1]], col, alpha);
        }
    }

    /** Aristas de la caja en trazos discontinuos: de 1 a 6 trazos por arista segun su largo. */
    static void addAristasCajaDiscontinuas(MeshBuilder mb, float[] c, float[] ux, float[] uy, float[] uz,
                                           float hx, float hy, float hz, float[] col, float alpha) {
        float[][] e = new float[8][];
        for (int i = 0; i < 8; i++) {
            float sx = (i & 1) == 0 ? -1f : 1f;
            float sy = (i & 2) == 0 ? -1f : 1f;
            float sz = (i & 4) == 0 ? -1f : 1f;
            e[i] = new float[]{c[0] + sx * hx * ux[0] + sy * hy * uy[0] + sz * hz * uz[0], c[1] + sx * hx * ux[1] + sy * hy * uy[1] + sz * hz * uz[1], c[2] + sx * hx * ux[2] + sy * hy * uy[2] + sz * hz * uz[2]};
        }
        int[][] ARISTAS = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] ar : ARISTAS) {
            float[] a = e[ar[0]], b = e[ar[1]];
            // One dash per 4 cm, rounded and clamped to 1..6. A 0.10 m edge gives round(2.5)=3
            // dashes; a 0.5 m edge gives 13, clamped to 6. An edge under 2 cm still gets one dash.
            int trazos = Math.max(1, Math.min(6, Math.round(dist(a, b) / 0.04f)));
            for (int k = 0; k < trazos; k++) {
                // Each dash covers 0.6/trazos of the edge and leaves a gap of 0.4/trazos. With 3
                // dashes, the first runs from t=0.0167 to t=0.2167.
                float t0 = (0.05f + k) / trazos, t1 = (k + 0.65f) / trazos;
                mb.v(a[0] + (b[0]-a[0])*t0, a[1] + (b[1]-a[1])*t0, a[2] + (b[2]-a[2])*t0,
                        col[0], col[1], col[2], alpha);
                mb.v(a[0] + (b[0]-a[0])*t1, a[1] + (b[1]-a[1])*t1, a[2] + (b[2]-a[2])*t1,
                        col[0], col[1], col[2], alpha);
            }
        }
    }

    /** Esfera facetada con la resolucion por defecto (SEG_ESFERA x ANILLOS_ESFERA). */
    static void addEsfera(MeshBuilder mb, float[] centro, float radio, float[] col, float alpha) {
        // The defaults give 8 x 6 = 48 cells, which is 288 vertices per sphere.
        addEsfera(mb, centro, radio, col, alpha, SEG_ESFERA, ANILLOS_ESFERA);
    }

    /** Malla UV facetada (1 quad = 2 tris por celda lon x lat); normal outward por vertice.
     *  @return cantidad de vertices emitidos. */
    static int addEsfera(MeshBuilder mb, float[] centro, float radio, float[] col, float alpha,
                         int segs, int anillos) {
        int[] TRI = {0, 1, 2, 0, 2, 3};
        // The starting vertex count is recorded so the return value is exactly what this call
        // added: segs*anillos*6.
        int vIni = mb.vertices();
        for (int a = 0; a < anillos; a++) {
            double th0 = Math.PI * a / anillos, th1 = Math.PI * (a + 1) / anillos;
            for (int s = 0; s < segs; s++) {
                double ph0 = 2 * Math.PI * s / segs, ph1 = 2 * Math.PI * (s + 1) / segs;
                float[][] pa = {punto(th0, ph0), punto(th1, ph0), punto(th1, ph1), punto(th0, ph1)};
                for (int ti : TRI) {
                    float nx = pa[ti][0], ny = pa[ti][1], nz = pa[ti][2];
                    mb.v(centro[0] + radio * nx, centro[1] + radio * ny, centro[2] + radio * nz,
                            nx, ny, nz, col[0], col[1], col[2], alpha);
                }
            }
        }
        return mb.vertices() - vIni;
    }

    private static float[] punto(double th, double ph) {
        // th is the polar angle measured from +Y and ph the azimuth in the X-Z plane; th=0 gives
        // {0,1,0}. The result is a unit vector, used both as the normal and, scaled by radio, as
        // the offset.
        return new float[]{(float) (Math.sin(th) * Math.cos(ph)), (float) Math.cos(th), (float) (Math.sin(th) * Math.sin(ph))};
    }

    /** Linea de 2 vertices sin normal. */
    static void addLinea(MeshBuilder mb, float[] a, float[] b, float[] col, float alpha) {
        mb.v(a[0], a[1], a[2], col[0], col[1], col[2], alpha);
        mb.v(b[0], b[1], b[2], col[0], col[1], col[2], alpha);
    }

    /**
     * Base ortonormal del tramo a->b: eje X a lo largo, eje Y proyecta "up" del mundo
     * (cae a la vertical si el tramo es casi vertical). Devuelve {ux, uy, uz}; largo<1mm -> null.
     */
    static float[][] baseTramo(float[] a, float[] b, float[] refUp, boolean[] orientadoPorPadre) {
        // Segments shorter than 1 mm return null, and callers must handle that. Example with no
        // reference: a=(0,0,0), b=(2,0,0) gives ux=(1,0,0), up=(0,1,0), uz=ux×up=(0,0,1) and
        // uy=uz×ux=(0,1,0).
        float[] dir = {b[0]-a[0], b[1]-a[1], b[2]-a[2]};
        float largo = len(dir);
        if (largo < 1e-3f) return null;
        float[] ux = norm(dir);
        float[] up = {0, 1, 0};
        // The reference counts only if its squared length exceeds 0.25, that is, if it is longer
        // than 0.5. A zero or tiny vector falls back to world up.
        boolean porPadre = refUp != null && dot(refUp, refUp) > 0.25f;
        if (porPadre) { // referencia dada: se usa salvo que sea casi paralela al tramo
            float[] refFlat = norm(refUp);
            // A reference within |cos| >= 0.98 of the segment direction would make the cross
            // product nearly zero, so it is discarded and the world fallback is used.
            if (Math.abs(dot(ux, refFlat)) < 0.98f) { up = refFlat; } else { porPadre = false; }
        }
        if (!porPadre) { // sin referencia util: vertical del mundo, o +Z si el tramo es vertical
            float dotUp = Math.abs(dot(ux, up));
            if (dotUp > 0.999f) up = new float[]{0, 0, 1};
        }
        // Two cross products orthogonalize up against ux: uy ends up as the part of up
        // perpendicular to the segment, and (ux, uy, uz) is right-handed.
        float[] uz = norm(cross(ux, up));
        float[] uy = norm(cross(uz, ux));
        // Optional one-element out-parameter reporting whether the caller's reference was actually
        // used.
        if (orientadoPorPadre != null) orientadoPorPadre[0] = porPadre;
        return new float[][]{ux, uy, uz};
    }

    /**
     * Each point becomes a default-resolution sphere of PUNTO_RADIO, colored by its position in
     * the list and the selection.
     */
    static void addPuntos(MeshBuilder mb, float[][] pts, int selectedIndex) {
        for (int k = 0; k < pts.length; k++) {
            addEsfera(mb, pts[k], PUNTO_RADIO, colorPunto(k, pts.length, selectedIndex), 1f);
        }
    }

    /** Puntos atenuados (blancos, mas pequenos y translucidos) a partir del indice dado. */
    static void addPuntosAtenuados(MeshBuilder mb, float[][] pts, int desde) {
        // A negative desde is treated as 0.
        for (int k = Math.max(0, desde); k < pts.length; k++) {
            addEsfera(mb, pts[k], 0.022f, new float[]{1f, 1f, 1f}, 0.55f);
        }
    }

    /**
     * Uses its own frame instead of baseTramo: world X replaces world Y as the helper when the
     * segment is within |y| > 0.99 of vertical. The bar runs the full length with a 0.024 m square
     * cross-section, and segments under 1 mm draw nothing.
     */
    static void addTramoSeleccionado(MeshBuilder mb, float[] a, float[] b) {
        float[] dir = {b[0]-a[0], b[1]-a[1], b[2]-a[2]};
        float largo = len(dir);
        if (largo < 1e-3f) return;
        float[] ux = norm(dir);
        float[] alt = Math.abs(ux[1]) > 0.99f ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
        float[] uz = norm(cross(ux, alt));
        float[] uy = norm(cross(uz, ux));
        addCaja(mb, new float[]{(a[0]+b[0])/2f, (a[1]+b[1])/2f, (a[2]+b[2])/2f},
                ux, uy, uz, largo/2f, 0.012f, 0.012f, new float[]{0.98f, 0.8f, 0.08f}, 0.95f);
    }

    /** Barra fina entre dos puntos, grosor, color y alpha configurables. */
    static void addSegmento(MeshBuilder mb, float[] a, float[] b, float[] col, float radio, float alpha) {
        // radio is a half-thickness, so the bar has a square cross-section 2*radio wide; radio
        // 0.01 gives a 0.02 m bar.
        float[] dir = {b[0]-a[0], b[1]-a[1], b[2]-a[2]};
        float largo = len(dir);
        if (largo < 1e-3f) return;
        float[] ux = norm(dir);
        float[] alt = Math.abs(ux[1]) > 0.99f ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
        float[] uz = norm(cross(ux, alt));
        float[] uy = norm(cross(uz, ux));
        addCaja(mb, new float[]{(a[0]+b[0])/2f, (a[1]+b[1])/2f, (a[2]+b[2])/2f},
                ux, uy, uz, largo/2f, radio, radio, col, alpha);
    }

    /** Color de una union por tipo. */
    static float[] colorUnion(String tipo) {
        // Each call returns a fresh array. A null or unknown tipo gets the cyan default.
        if ("caja".equals(tipo)) return new float[]{0.851f, 0.467f, 0.024f};   // #d97706
        if ("te".equals(tipo)) return new float[]{0.655f, 0.545f, 0.98f};      // #a78bfa
        if ("cruz".equals(tipo)) return new float[]{0.957f, 0.447f, 0.714f};   // #f472b6
        return new float[]{0.22f, 0.741f, 0.973f};                             // resto: cian
    }

    /** Octaedro facetado con normal plana por cara. */
    static void addOctaedro(MeshBuilder mb, float[] c, float r, float[] col, float alpha) {
        // Vertices sit at ±r on each axis, and each of the 8 faces gets a flat normal from
        // (b-a)×(c-a). For face {0,2,4} this is (r²,r²,r²), normalized to about
        // (0.577,0.577,0.577), which points outward. In total 24 vertices are emitted.
        float[][] vv = {{r,0,0},{-r,0,0},{0,r,0},{0,-r,0},{0,0,r},{0,0,-r}};
        int[][] caras = {{0,2,4},{4,2,1},{1,2,5},{5,2,0},{0,4,3},{4,1,3},{1,5,3},{5,0,3}};
        for (int[] f : caras) {
            float[] a = vv[f[0]], b = vv[f[1]], cc = vv[f[2]];
            float[] u = {b[0]-a[0], b[1]-a[1], b[2]-a[2]};
            float[] vt = {cc[0]-a[0], cc[1]-a[1], cc[2]-a[2]};
            float[] n = norm(cross(u, vt));
            for (int i : f) {
                mb.v(c[0] + vv[i][0], c[1] + vv[i][1], c[2] + vv[i][2],
                        n[0], n[1], n[2], col[0], col[1], col[2], alpha);
            }
        }
    }

    /**
     * Union de tramos en su vertice: caja plana para "caja", octaedro facetado para el resto.
     * La caja se orienta con su eje Z segun dirSuma (o +Z si no hay direccion util).
     */
    static void addUnion(MeshBuilder mb, String tipo, float[] c, float[] dirSuma) {
        float[] col = colorUnion(tipo);
        // Every type except "caja" becomes a 0.05 m octahedron and returns early.
        if (!"caja".equals(tipo)) { addOctaedro(mb, c, 0.05f, col, 1f); return; }
        // The direction is used only when it is longer than 0.5. The frame (uu, vv2, nrm) is
        // right-handed: for nrm=(0,0,1), uu=(1,0,0) and vv2=(0,1,0). The box is 0.1 x 0.1 m with a
        // 0.05 m depth along nrm.
        float[] nrm = dirSuma != null && dot(dirSuma, dirSuma) > 0.25f
                ? norm(dirSuma) : new float[]{0, 0, 1};
        float[] alt = Math.abs(nrm[1]) > 0.99f ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
        float[] uu = norm(cross(alt, nrm));
        float[] vv2 = norm(cross(nrm, uu));
        addCaja(mb, c, uu, vv2, nrm, 0.05f, 0.05f, 0.025f, col, 1f);
    }

    /**
     * Same value as len of b-a, without allocating the difference vector.
     */
    static float dist(float[] a, float[] b) {
        float dx = a[0]-b[0], dy = a[1]-b[1], dz = a[2]-b[2];
        return (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    // Dimensiones fisicas (ancho, alto, profundidad en m) por tipo de complemento.
    static float[] dimensionesComplemento(String t) {
        // Returns a new array per call, or null for null or unknown types. addComplemento uses it
        // only to decide whether a type is drawable; the drawn sizes come from its own switch.
        if (t == null) return null;
        switch (t) {
            case "cuadro_peq":   return new float[]{0.220f, 0.300f, 0.100f};
            case "cuadro":       return new float[]{0.360f, 0.500f, 0.130f};
            case "caja_mecanismo": return new float[]{0.070f, 0.070f, 0.050f};
            case "caja_registro":  return new float[]{0.100f, 0.100f, 0.050f};
            case "interruptor":
            case "conmutador":   return new float[]{0.080f, 0.080f, 0.026f};
            case "pulsador":     return new float[]{0.080f, 0.080f, 0.026f};
            case "regulador":    return new float[]{0.080f, 0.080f, 0.026f};
            case "enchufe":
            case "toma_3f":      return new float[]{0.080f, 0.080f, 0.026f};
            case "doble":        return new float[]{0.080f, 0.080f, 0.026f};
            case "rj45":         return new float[]{0.060f, 0.060f, 0.022f};
            case "tv":           return new float[]{0.060f, 0.060f, 0.022f};
            case "luminaria_lineal": return new float[]{1.200f, 0.090f, 0.050f};
            case "luminaria":    return new float[]{0.600f, 0.600f, 0.040f};
            case "pantalla":     return new float[]{0.620f, 0.370f, 0.050f};
            case "pantalla_grande": return new float[]{1.240f, 0.710f, 0.060f};
            case "pantalla_estanca_1200": return new float[]{1.200f, 0.115f, 0.115f};
            case "pantalla_estanca_1500": return new float[]{1.500f, 0.115f, 0.115f};
            default:             return null;
        }
    }

    static float[] colorComplemento(String t) {
        // Order matters: "pantalla_estanca_" is tested before the generic "pantalla" prefix, so
        // sealed fittings get CALIDO instead of NEGRO. The shared palette arrays are returned
        // directly, so callers must not write into them.
        if ("caja_mecanismo".equals(t)) return NARANJA;
        if ("caja_registro".equals(t)) return NARANJA_OSC;
        if (t != null && t.startsWith("cuadro")) return GRIS_CLARO;
        if (t != null && (t.startsWith("luminaria") || t.startsWith("pantalla_estanca_"))) return CALIDO;    // luz
        if (t != null && t.startsWith("pantalla")) return NEGRO;     // cuerpo oscuro del equipo
        return BLANCO;                                           // mecanismos y resto
    }

    // --- Paleta de los complementos detallados. Con tinte, cada color se mezcla hacia el
    // tinte (ver Pincel.col). ---

    private static final float[] BLANCO = {0.95f, 0.95f, 0.95f};
    /**
     * Palette arrays are shared: colorComplemento and an untinted Pincel.col return them as they
     * are, so any write would change every later mesh.
     */
    private static final float[] MARFIL = {0.9f, 0.89f, 0.84f};
    private static final float[] GRIS = {0.55f, 0.58f, 0.62f};
    private static final float[] GRIS_CLARO = {0.82f, 0.85f, 0.88f};
    private static final float[] NEGRO = {0.07f, 0.08f, 0.1f};
    private static final float[] AZUL_PANTALLA = {0.1f, 0.2f, 0.42f};
    private static final float[] NARANJA = {1.0f, 0.55f, 0.0f};
    private static final float[] NARANJA_OSC = {0.85f, 0.47f, 0.02f};
    private static final float[] CALIDO = {1.0f, 0.96f, 0.8f};
    private static final float[] ROJO = {0.85f, 0.15f, 0.12f};
    private static final float[] VERDE = {0.2f, 0.65f, 0.35f};

    /** Color de la caja de superficie que se pone detras de los mecanismos montados en superficie. */
    static final float[] CAJA_SUPERFICIE = {0.941f, 0.941f, 0.933f};

    /** true si el tipo es un mecanismo (enchufes, interruptores, tomas); montado en superficie
     *  se le anade la caja de superficie detras. */
    static boolean esMecanismo(String tipo) {
        // Lists nine types. caja_mecanismo is not one of them, so it never gets the surface box.
        return tipo != null && (tipo.equals("enchufe") || tipo.equals("toma_3f")
                || tipo.equals("interruptor") || tipo.equals("conmutador")
                || tipo.equals("doble") || tipo.equals("pulsador") || tipo.equals("regulador")
                || tipo.equals("rj45") || tipo.equals("tv"));
    }

    /**
     * A null mounting mode counts as not flush, so mechanisms drawn through this overload sit on a
     * surface box.
     */
    static boolean addComplemento(MeshBuilder mb, String tipo, float[] c, float[] q) {
        return addComplemento(mb, tipo, c, q, 1f, null);
    }

    /** @param alpha translucidez (0..1).
     *  @param tinte null = material propio; {r,g,b} = mezclar cada color hacia el tinte. */
    static boolean addComplemento(MeshBuilder mb, String tipo, float[] c, float[] q,
                                  float alpha, float[] tinte) {
        return addComplemento(mb, tipo, c, q, alpha, tinte, null);
    }

    /**
     * Mesh detallado por tipo en el frame local del complemento; cada pieza se convierte a world
     * con la posicion c y la rotacion q. Convenciones: +Z sale de la pared, x = ancho, y = alto.
     * Los mecanismos no empotrados se adelantan 0.034 m sobre una caja de superficie.
     * Tipos sin mesh detallado -> false.
     */
    static boolean addComplemento(MeshBuilder mb, String tipo, float[] c, float[] q,
                                  float alpha, float[] tinte, String modoMontaje) {
        // Types without dimensions return false before any vertex is written.
        float[] d = dimensionesComplemento(tipo);
        if (d == null) return false;
        // ej[0] is local X (width), ej[1] is Y (height), and ej[2] is +Z out of the wall.
        final float[][] ej = ejesDeQuaternion(q);
        final boolean esEmpotrado = "empotrado".equals(modoMontaje);
        // Any mode other than the exact string "empotrado", null included, counts as surface
        // mounting for mechanisms.
        final boolean sobreSuperficie = esMecanismo(tipo) && !esEmpotrado;

        // caja_mecanismo empotrada: solo el marco a ras de pared y el hueco.
        if (esEmpotrado && "caja_mecanismo".equals(tipo)) {
            Pincel p = new Pincel(mb, c, ej, alpha, tinte);
            float off = 0.031f, t = 0.008f, hh = 0.003f;
            p.caja( 0,   off, 0, 0.070f, t,     hh, NARANJA);
            p.caja( 0,  -off, 0, 0.070f, t,     hh, NARANJA);
            p.caja( off,  0,  0, t,     0.070f, hh, NARANJA);
            p.caja(-off,  0,  0, t,     0.070f, hh, NARANJA);
            p.caja( 0,    0,  0, 0.054f, 0.054f, 0.001f, new float[]{0.290f, 0.230f, 0.160f}); // hueco
            return true;
        }

        // pw stays on the wall plane at c. pm is either the same brush or shifted 0.034 m along
        // ej[2], which matches the 0.034 m depth of the surface box drawn at the end, so the plate
        // rests on the box's front face.
        Pincel pw = new Pincel(mb, c, ej, alpha, tinte);
        float cx = c[0], cy = c[1], cz = c[2];
        Pincel pm;
        if (sobreSuperficie) {
            float adelanto = 0.034f; // offset a lo largo de la normal local (+Z)
            pm = new Pincel(mb, new float[]{cx + ej[2][0]*adelanto, cy + ej[2][1]*adelanto, cz + ej[2][2]*adelanto}, ej, alpha, tinte);
        } else {
            pm = pw;
        }
        // Pieces are stacked along local Z: each caja's lz is its back face, since Pincel.caja
        // centres at lz+prof/2. For example, the enchufe plate spans 0..0.010 and the mechanism
        // cylinder starts at 0.010.
        switch (tipo) {
            case "toma_3f":
            case "enchufe": {
                // placa + mecanismo cilindrico + alveolos y contactos laterales
                pm.caja(0, 0, 0, 0.080f, 0.080f, 0.010f, BLANCO);
                pm.cil(0, 0, 0.010f, 0.029f, 0.008f, MARFIL);
                pm.cil(0, 0, 0.018f, 0.021f, 0.002f, NEGRO);
                pm.caja(-0.0095f, 0, 0.020f, 0.005f, 0.012f, 0.004f, GRIS_CLARO);
                pm.caja( 0.0095f, 0, 0.020f, 0.005f, 0.012f, 0.004f, GRIS_CLARO);
                pm.caja(0,  0.027f, 0.018f, 0.014f, 0.003f, 0.004f, GRIS);
                pm.caja(0, -0.027f, 0.018f, 0.014f, 0.003f, 0.004f, GRIS);
                break;
            }
            case "doble": {
                pm.caja(0, 0, 0, 0.080f, 0.080f, 0.010f, BLANCO);
                pm.caja(-0.014f, 0, 0.010f, 0.024f, 0.050f, 0.010f, MARFIL);
                pm.caja( 0.014f, 0, 0.010f, 0.024f, 0.050f, 0.010f, MARFIL);
                break;
            }
            case "interruptor":
            case "conmutador": {
                pm.caja(0, 0, 0, 0.080f, 0.080f, 0.010f, BLANCO);
                pm.caja(0, 0, 0.010f, 0.048f, 0.048f, 0.010f, MARFIL);
                pm.caja(0, 0, 0.020f, 0.040f, 0.040f, 0.002f, BLANCO);
                if ("conmutador".equals(tipo)) {
                    pm.cil(0, 0.014f, 0.022f, 0.004f, 0.002f, GRIS);
                }
                break;
            }
            case "pulsador": {
                pm.caja(0, 0, 0, 0.080f, 0.080f, 0.010f, BLANCO);
                pm.cil(0, 0, 0.010f, 0.019f, 0.006f, MARFIL);
                pm.cil(0, 0, 0.016f, 0.015f, 0.004f, GRIS_CLARO);
                break;
            }
            case "regulador": {
                pm.caja(0, 0, 0, 0.080f, 0.080f, 0.010f, BLANCO);
                pm.cil(0, 0, 0.010f, 0.019f, 0.014f, GRIS_CLARO);
                pm.caja(0, 0.008f, 0.024f, 0.003f, 0.013f, 0.002f, NEGRO);
                break;
            }
            case "rj45":
            case "tv": {
                pm.caja(0, 0, 0, 0.060f, 0.060f, 0.008f, BLANCO);
                if ("rj45".equals(tipo)) {
                    pm.caja(0, 0, 0.008f, 0.020f, 0.016f, 0.008f, NEGRO);
                    pm.caja(0, -0.002f, 0.016f, 0.014f, 0.010f, 0.003f, GRIS);
                    pm.caja(0, 0.021f, 0.008f, 0.010f, 0.004f, 0.003f, VERDE); // luz de enlace
                } else {
                    pm.cil(0, 0, 0.008f, 0.011f, 0.008f, GRIS_CLARO);
                    pm.cil(0, 0, 0.016f, 0.004f, 0.004f, GRIS);
                }
                break;
            }
            case "cuadro": {
                pm.caja(0, 0, 0, 0.360f, 0.500f, 0.110f, GRIS_CLARO);
                pm.caja(0, 0, 0.110f, 0.380f, 0.520f, 0.012f, BLANCO);
                // The 8-argument caja adds an extra factor, so this cover's alpha is
                // 0.95*0.85*alfa, about 0.81*alfa.
                pm.caja(0, 0.005f, 0.122f, 0.300f, 0.380f, 0.003f, AZUL_PANTALLA, 0.85f);
                pm.caja(0, 0.215f, 0.122f, 0.140f, 0.026f, 0.003f, MARFIL);
                pm.cil(0.155f, -0.200f, 0.122f, 0.013f, 0.008f, GRIS);
                pm.caja(0, 0.095f, 0.125f, 0.270f, 0.010f, 0.003f, GRIS);
                pm.caja(0, -0.035f, 0.125f, 0.270f, 0.010f, 0.003f, GRIS);
                // Three rows of modules across 0.260 m, centred at y=0.120, -0.010 and -0.140,
                // with 12, 12 and 10 slots.
                pm.fila(0.120f, 0.128f, 0.260f, 12, 0.070f);
                pm.fila(-0.010f, 0.128f, 0.260f, 12, 0.070f);
                pm.fila(-0.140f, 0.128f, 0.260f, 10, 0.070f);
                break;
            }
            case "cuadro_peq": {
                pm.caja(0, 0, 0, 0.220f, 0.300f, 0.090f, GRIS_CLARO);
                pm.caja(0, 0, 0.090f, 0.240f, 0.320f, 0.010f, BLANCO);
                pm.caja(0, 0, 0.100f, 0.170f, 0.200f, 0.003f, AZUL_PANTALLA, 0.85f);
                pm.caja(0, 0.045f, 0.103f, 0.160f, 0.008f, 0.003f, GRIS);
                pm.fila(0.045f, 0.106f, 0.150f, 7, 0.06f);
                pm.cil(0.095f, -0.130f, 0.100f, 0.009f, 0.006f, GRIS);
                break;
            }
            case "caja_mecanismo": {
                // cuerpo naranja + hueco oscuro en la cara
                pm.caja(0, 0, 0, 0.070f, 0.070f, 0.050f, NARANJA);
                pm.caja(0, 0, 0.049f, 0.052f, 0.052f, 0.002f, NEGRO); // hueco
                break;
            }
            case "caja_registro": {
                pm.caja(0, 0, 0, 0.100f, 0.100f, 0.050f, NARANJA_OSC);
                pm.caja(0, 0, 0.048f, 0.092f, 0.092f, 0.004f, NARANJA);
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        pm.cil(sx * 0.038f, sy * 0.038f, 0.052f, 0.005f, 0.004f, GRIS);
                    }
                }
                break;
            }
            case "pantalla": {
                pm.caja(0, 0, 0, 0.120f, 0.100f, 0.020f, GRIS);
                pm.caja(0, 0, 0.020f, 0.620f, 0.370f, 0.026f, NEGRO);
                pm.caja(0, 0, 0.046f, 0.580f, 0.330f, 0.003f, AZUL_PANTALLA);
                break;
            }
            case "pantalla_grande": {
                pm.caja(0, 0, 0, 0.200f, 0.160f, 0.025f, GRIS);
                pm.caja(0, 0, 0.025f, 1.240f, 0.710f, 0.030f, NEGRO);
                pm.caja(0, 0, 0.055f, 1.180f, 0.650f, 0.003f, AZUL_PANTALLA);
                break;
            }
            case "pantalla_estanca_1200":
            case "pantalla_estanca_1500": {
                // Any other name reaching this case gets the 1.2 m width; only these two names
                // lead here.
                float ancho = "pantalla_estanca_1500".equals(tipo) ? 1.500f : 1.200f;
                pm.caja(0, 0, 0, ancho, 0.110f, 0.070f, GRIS_CLARO);
                // The half-cylinder diffuser starts at lz 0.070, the body's front face, and is 6
                // cm shorter than the body.
                pm.difusor(ancho - 0.060f, 0.045f, 0.070f);
                float ext = ancho / 2;
                for (int sg : new int[]{-1, 1}) {
                    // End caps 0.030 wide are centred 0.015 in from each end, so their outer faces
                    // line up with the body ends. They are slightly taller (0.115) and deeper
                    // (0.080) than the body.
                    pm.caja(sg * (ext - 0.015f), 0, 0, 0.030f, 0.115f, 0.080f, GRIS);
                }
                break;
            }
            case "luminaria_lineal": {
                pm.caja(0, 0, 0, 1.200f, 0.090f, 0.045f, GRIS_CLARO);
                pm.caja(0, 0, 0.045f, 1.160f, 0.060f, 0.004f, CALIDO);
                break;
            }
            case "luminaria": {
                pm.caja(0, 0, 0, 0.600f, 0.600f, 0.035f, GRIS_CLARO);
                pm.caja(0, 0, 0.035f, 0.560f, 0.560f, 0.004f, CALIDO);
                break;
            }
            default:
                // A type with dimensions but no case here returns false without emitting anything.
                return false;
        }
        // The surface box is appended after the mechanism pieces, so it follows them in the
        // buffer.
        if (sobreSuperficie) {
            // caja de superficie a nivel de la pared, detras del mecanismo adelantado
            pw.caja(0, 0, 0, 0.084f, 0.084f, 0.034f, CAJA_SUPERFICIE);
        }
        return true;
    }

    /** Emite piezas definidas en el frame local del complemento, convertidas a world. */
    private static final class Pincel {
        /**
         * pos is the world origin of the local frame, e holds the three axes from
         * ejesDeQuaternion, alfa multiplies every piece's alpha, and tinte is null or an RGB
         * target.
         */
        final MeshBuilder m;
        final float[] pos;
        final float[][] e;
        final float alfa;
        final float[] tinte;
        Pincel(MeshBuilder m, float[] pos, float[][] ejes, float alfa, float[] tinte) {
            this.m = m; this.pos = pos; this.e = ejes; this.alfa = alfa; this.tinte = tinte;
        }
        /**
         * Local to world: pos + lx*e[0] + ly*e[1] + lz*e[2]. With identity axes and pos (1,2,3),
         * the local point (0,0,0.01) maps to (1,2,3.01).
         */
        float[] w(float lx, float ly, float lz) {
            return new float[]{
                    pos[0] + e[0][0]*lx + e[1][0]*ly + e[2][0]*lz,
                    pos[1] + e[0][1]*lx + e[1][1]*ly + e[2][1]*lz,
                    pos[2] + e[0][2]*lx + e[1][2]*ly + e[2][2]*lz};
        }
        /**
         * Blends 40% base and 60% tint. BLANCO with tint {1,0,0} gives r=0.38+0.6=0.98 and
         * g=b=0.38. Without a tint, the shared palette array itself is returned.
         */
        float[] col(float[] base) {
            if (tinte == null) return base;
            return new float[]{0.4f*base[0] + 0.6f*tinte[0],
                               0.4f*base[1] + 0.6f*tinte[1],
                               0.4f*base[2] + 0.6f*tinte[2]};
        }
        void caja(float lx, float ly, float lz, float ancho, float alto, float prof, float[] c3) {
            caja(lx, ly, lz, ancho, alto, prof, c3, 1f);
        }
        void caja(float lx, float ly, float lz, float ancho, float alto, float prof,
                  float[] c3, float a) {
            // The centre moves forward by prof/2 so that lz is the back face. Every box also
            // carries a baseline alpha of 0.95.
            ArGeometry.addCaja(m, w(lx, ly, lz + prof/2), e[0], e[1], e[2],
                    ancho/2, alto/2, prof/2, col(c3), 0.95f * a * alfa);
        }
        /** Cilindro facetado: paredes con normal radial por cara + tapa superior plana. */
        void cil(float lx, float ly, float lz, float radio, float alto, float[] c3) {
            // The axis runs along local Z from lz to lz+alto. Each of the 14 facets emits 6 side
            // vertices plus a 3-vertex top fan, 126 in all. The facet normal uses the mid-angle,
            // so each side face is flat. There is no bottom cap.
            final int SEG = 14;
            float[] cc = col(c3);
            float a = alfa * 0.95f;
            float[] topC = w(lx, ly, lz + alto);
            for (int s = 0; s < SEG; s++) {
                double a0 = 2*Math.PI*s/SEG, a1 = 2*Math.PI*(s+1)/SEG, am = (a0+a1)/2;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                float[] p00 = w(lx + c0*radio, ly + s0*radio, lz);
                float[] p10 = w(lx + c1*radio, ly + s1*radio, lz);
                float[] p01 = w(lx + c0*radio, ly + s0*radio, lz + alto);
                float[] p11 = w(lx + c1*radio, ly + s1*radio, lz + alto);
                float cm = (float) Math.cos(am), sm = (float) Math.sin(am);
                float nx = e[0][0]*cm + e[1][0]*sm, ny = e[0][1]*cm + e[1][1]*sm, nz = e[0][2]*cm + e[1][2]*sm;
                for (float[] v : new float[][]{p00, p10, p11, p00, p11, p01}) {
                    m.v(v[0], v[1], v[2], nx, ny, nz, cc[0], cc[1], cc[2], a);
                }
                for (float[] v : new float[][]{topC, p01, p11}) {
                    m.v(v[0], v[1], v[2], e[2][0], e[2][1], e[2][2], cc[0], cc[1], cc[2], a);
                }
            }
        }
        /** Medio cilindro a lo largo de X (difusor de pantalla estanca). */
        void difusor(float ancho, float radio, float lz) {
            float[] cc = col(CALIDO);
            float a = alfa * 0.95f;
            final int NS = 12;
            for (int s = 0; s < NS; s++) {
                // Angles sweep from -π/2 to π/2 in the local Y-Z plane, with sin on Y and cos on
                // Z, so the arc bulges toward +Z from -Y to +Y. Normals follow each vertex's ring
                // (s0/cz0 or s1/cz1), so the surface shades smoothly. The 12 strips give 72
                // vertices, with no end caps.
                double b0 = -Math.PI/2 + Math.PI*s/NS, b1 = -Math.PI/2 + Math.PI*(s+1)/NS;
                float s0 = (float) Math.sin(b0), cz0 = (float) Math.cos(b0);
                float s1 = (float) Math.sin(b1), cz1 = (float) Math.cos(b1);
                float[] p00 = w(-ancho/2, radio*s0, lz + radio*cz0);
                float[] p10 = w( ancho/2, radio*s0, lz + radio*cz0);
                float[] p11 = w( ancho/2, radio*s1, lz + radio*cz1);
                float[] p01 = w(-ancho/2, radio*s1, lz + radio*cz1);
                for (int[] tri : new int[][]{{0,1,2},{0,2,3}}) {
                    float[][] vs = {p00, p10, p11, p01};
                    for (int i : tri) {
                        float[] v = vs[i];
                        float ny = i < 2 ? s0 : s1, nz = i < 2 ? cz0 : cz1;
                        m.v(v[0], v[1], v[2], e[1][0]*ny + e[2][0]*nz,
                                e[1][1]*ny + e[2][1]*nz, e[1][2]*ny + e[2][2]*nz, cc[0], cc[1], cc[2], a);
                    }
                }
            }
        }
        /** Fila de modulos con su palanca; el primero rojo, cada cuarto negro. */
        void fila(float y, float lz, float ancho, int ranuras, float alto) {
            // Modules are spread evenly and centred on x=0. For ancho 0.26 with 12 slots, slot is
            // about 0.0217 and the first centre is about -0.119. k=0 is red, and k=3, 7, 11 are
            // black with light-grey levers. The lever is 34% of the slot wide, 30% of alto tall,
            // raised 18% of alto and set in front of the 12 mm body.
            float slot = ancho / ranuras;
            for (int k = 0; k < ranuras; k++) {
                float x = -ancho/2 + (k + 0.5f)*slot;
                caja(x, y, lz, slot*0.86f, alto, 0.012f,
                        k == 0 ? ROJO : ((k % 4) == 3 ? NEGRO : BLANCO));
                caja(x, y + alto*0.18f, lz + 0.012f, slot*0.34f, alto*0.30f, 0.006f,
                        (k % 4) == 3 ? GRIS_CLARO : NEGRO);
            }
        }
    }

    /**
     * cara holds flat xyz triples, and trailing floats beyond a multiple of 3 are ignored. Fewer
     * than 3 points emit nothing and return 0. Otherwise the fill gets 3n vertices at alpha 0.18
     * and edges gets 2n line vertices at alpha 0.6, and n is returned.
     */
    static int addPlano(MeshBuilder mb, MeshBuilder edges, float[] cara) {
        int n = cara.length / 3;
        if (n < 3) return 0;
        // The centroid is the plain average of the corners. The fan around it covers the polygon
        // correctly only when the polygon is convex or star-shaped about that point.
        float cx = 0, cy = 0, cz = 0;
        for (int k = 0; k < n; k++) { cx += cara[k*3]; cy += cara[k*3 + 1]; cz += cara[k*3 + 2]; }
        cx /= n; cy /= n; cz /= n;
        for (int k = 0; k < n; k++) { // tris centro-esq-siguiente
            // Wrapping the last index to 0 closes both the fan and the outline.
            int k2 = (k + 1) % n;
            mb.v(cx, cy, cz, 0.22f, 0.74f, 0.97f, 0.18f);
            mb.v(cara[k*3], cara[k*3 + 1], cara[k*3 + 2], 0.22f, 0.74f, 0.97f, 0.18f);
            mb.v(cara[k2*3], cara[k2*3 + 1], cara[k2*3 + 2], 0.22f, 0.74f, 0.97f, 0.18f);
            edges.v(cara[k*3], cara[k*3 + 1], cara[k*3 + 2], 0.22f, 0.74f, 0.97f, 0.6f);
            edges.v(cara[k2*3], cara[k2*3 + 1], cara[k2*3 + 2], 0.22f, 0.74f, 0.97f, 0.6f);
        }
        return n;
    }
}
