/*
 * Builds the AR meshes for cable trays, conduits and trunking along a polyline route. config turns
 * the part data into a Cfg, and preparar cleans the route and cuts it into Tramo segments, each
 * with a local Frame, a surface offset, corner arcs and mitre extensions. build splits each Tramo
 * into chunks of at most CHUNK metres and picks a detail level for each chunk from its distance to
 * the camera. It then sends each chunk to the emitter for its type and adds supports, writing
 * triangles and edge lines into the two MeshBuilders. A shared mutable Ctx carries the current
 * segment, frame, level and first/last flags into every emitter. entronques precomputes the Ent
 * data where rejiband branches meet, and the firma methods hash the route, configuration and
 * per-chunk levels.
 */
package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Geometría de bandejas, tubos y canales para AR: prepara los tramos de un recorrido, los trocea por
 * LOD según la distancia a la cámara y emite cajas, cilindros y soportes en los MeshBuilder.
 */
final class ArMateriales {
    /**
     * Distance from each end of a tube segment to its first and last clamp, passed as inicioM to
     * abrazaderasDeTramo.
     */
    static final float ABRAZADERA_EXTREMO = 0.15F;
    /**
     * Side height used as Cfg.grosor for each open tray type; config picks one by tipo, and
     * ALA_TRAY covers every type it does not name.
     */
    static final float ALA_CHAPA = 0.06F;
    static final float ALA_ESCALERA = 0.08F;
    static final float ALA_REJIBAND = 0.06F;
    static final float ALA_TRAY = 0.04F;
    static final boolean CABLES_EN_BANDEJA = false;
    /**
     * Maximum chunk length in metres; nTrozos divides each segment into ceil(length / CHUNK)
     * chunks, and each chunk gets its own level of detail.
     */
    static final float CHUNK = 2.0F;
    /**
     * Default hanging drop for hung trays, used when config receives no positive cuelgueM.
     */
    static final float CUELGUE = 0.5F;
    /**
     * Fraction of the width used as the length of the middle piece that curvas2x45 inserts at a
     * marked bend, never below 5 cm.
     */
    static final float CURVA_TRAMO_MEDIO = 0.5F;
    /**
     * Cap on how much of a neighbouring segment's length a bend cut, arc tangent or mitre
     * extension may use, so that two corners sharing one segment cannot overlap.
     */
    static final float EDGE_K = 0.45F;
    static final float ESCALERA_PASO = 0.28F;
    static final float GRAPA_CADA = 0.6F;
    /**
     * Camera distance thresholds: under LOD0_M gives level 0, under LOD1_M gives level 1,
     * otherwise level 2; chunks farther than MAX_DIST are not emitted.
     */
    static final float LOD0_M = 2.5F;
    static final float LOD1_M = 6.0F;
    static final float MAX_DIST = 40.0F;
    /**
     * Crosswire pitch of the rejiband at level 0 and level 1; the real spacing is stretched so the
     * wires divide the segment length evenly.
     */
    static final float REJIBAND_PASO0 = 0.1F;
    static final float REJIBAND_PASO1 = 0.2F;
    /**
     * Gaps between a centred profile or a tray and its mounting surface, in metres, fed into
     * offsetSuperficie through Cfg.sep and Cfg.sepTecho.
     */
    static final float SEP_CANAL = 0.002F;
    static final float SEP_TECHO_APOYADO = 0.03F;
    static final float SEP_TUBO = 0.015F;
    /**
     * RGB colours with components in 0..1, passed directly as vertex colours; edge lines use them
     * darkened by oscuro.
     */
    static final float[] C_GALV = {0.604F, 0.655F, 0.714F};
    static final float[] C_TUBO = {0.804F, 0.831F, 0.867F};
    static final float[] C_ACC = {0.23F, 0.26F, 0.3F};
    static final float[] C_CANAL = {0.82F, 0.85F, 0.88F};
    static final float[] C_TAPA = {0.933F, 0.945F, 0.961F};
    static final float[] C_CAP = {0.1F, 0.11F, 0.13F};
    static final float[] C_CABLE_V = {0.18F, 0.62F, 0.31F};
    static final float[] C_CABLE_R = {0.75F, 0.22F, 0.17F};
    static final float[] C_CABLE_N = {0.13F, 0.14F, 0.16F};
    static final float[] C_RANURA = {0.1F, 0.11F, 0.13F};

    /** Configuración de pieza y montaje extraída de bandeja/aristas (pura). */
    static final class Cfg {
        /**
         * Render type from ArGeometry.tipoRender; build's switch and the emitters branch on its
         * exact string value.
         */
        String tipo;
        /**
         * Widths and gaps are in metres. grosor is the profile height: side height for trays,
         * diameter for tubes, 70 % of the width for trunking. porticoCada starts at 3 m and the
         * other values start at 0 until config or conPortico fills them.
         */
        float w, grosor, sep, sepPared, sepTecho, cuelgue, porticoAlt, porticoCada = 3.0f; // m
        /**
         * centrado keeps the axis on the route (tube, trunking). colgada and portico choose the
         * mount. nivelBajo marks a lower tier whose frames reuse the legs of the tier above.
         */
        boolean centrado, colgada, portico, nivelBajo, corrugado;
        Varilla varilla;
        /**
         * Clamp spacing for smooth tubes; config replaces the 0.6 m default with
         * abrazaderaCadaPorDiametro, and corrugated tubes use posicionesGrapas instead.
         */
        float abrazaderaCada = 0.6f;
    }

    /**
     * Threaded-rod choice: size name, rods per support (n), and support spacing cadaM in metres.
     */
    static final class Varilla {
        final String nombre;
        final int n;
        final float cadaM;
        Varilla(String nombre, int n, float cadaM) { this.nombre = nombre; this.n = n; this.cadaM = cadaM; }
    }

    /** Separación del eje respecto a la superficie de apoyo, hueco libre y tipo de montaje. */
    static final class Off {
        /**
         * off is the distance from the route point to the profile's reference axis along the
         * segment's y. hueco is the free clearance that the support geometry spans. flip marks a
         * downward-facing ceiling surface, so the frame is turned over.
         */
        float off, hueco;
        boolean colgada, portico, flip;
    }

    /** Entronques de un ramal: huecos en el ala, soportes extra y zonas sin soporte. */
    static final class Ent {
        /**
         * inicio is the point where a child branch leaves its parent's edge. The paired
         * huecoP/huecoDir/huecoAncho entries describe notches. extras are additional support
         * points. libreP/libreR are centres and radii of zones where supports are removed.
         */
        float[] inicio;
        final List<float[]> huecoP = new ArrayList<>();
        final List<float[]> huecoDir = new ArrayList<>();
        final List<float[]> extras = new ArrayList<>();
        final List<float[]> libreP = new ArrayList<>();
        final List<Float> huecoAncho = new ArrayList<>();
        final List<Float> libreR = new ArrayList<>();

        /**
         * FNV-1a style hash of the notch, extra and free-zone positions and the child start.
         * Coordinates are rounded to 2 mm (×500) and widths to 1 mm (×1000), so changes smaller
         * than that leave the signature unchanged.
         */
        long firma() {
            long h = 1469598103934665603L;
            for (List<float[]> lista : Arrays.asList(huecoP, huecoDir, extras, libreP)) {
                for (float[] v : lista) {
                    for (float c : v) {
                        h = (h ^ Math.round(c * 500f)) * 1099511628211L;
                    }
                }
            }
            for (Float ancho : huecoAncho) {
                h = (h ^ Math.round(ancho.floatValue() * 1000f)) * 1099511628211L;
            }
            if (inicio != null) {
                for (float c : inicio) {
                    h = (h ^ Math.round(c * 500f)) * 1099511628211L;
                }
            }
            return h;
        }
    }

    // Tramo: extremos a/b del eje, ejes locales y extensiones e0/e1 hacia los codos vecinos.
    // arco marca los tramos de dentro de una curva, prolong la prolongación recta que compensa el volteo,
    // trasArco/antesArco los tramos rectos pegados a una curva; mirror/desp voltean la rejiband en la curva.
    static final class Tramo {
        /**
         * a and b are the axis end points. dir, y and z form the local basis returned by
         * ArGeometry.baseTramo; y is the surface-normal side and the input to offsetSuperficie.
         */
        float[] a, b, dir, y, z;
        /**
         * len is the distance from a to b. e0 and e1 lengthen the segment past a and b to close
         * mitred joints. desp is the vertical shift that Y applies to mirrored rejiband arc
         * pieces.
         */
        float len, e0, e1, desp;
        Off so;
        boolean usaNormal, trasArco, antesArco, arco, mirror, prolong;
        /**
         * Frame built at the end of preparation; its origin is the segment centre, so local x runs
         * from -len/2 - e0 to len/2 + e1.
         */
        Frame f;
    }

    /** Sistema de coordenadas de un tramo: origen en su centro y avance a lo largo de x. */
    static final class Frame {
        /**
         * Stores the given arrays without copying. p and d compute o + a·x + b·y + c·z and the
         * same sum without o, so the axes should be unit and orthogonal for lengths to be kept.
         */
        final float[] o, x, y, z;
        Frame(float[] o, float[] x, float[] y, float[] z) { this.o = o; this.x = x; this.y = y; this.z = z; }

        /** Punto local → coordenadas globales. */
        float[] p(float a, float b, float c) {
            return new float[]{
                    o[0] + x[0] * a + y[0] * b + z[0] * c,
                    o[1] + x[1] * a + y[1] * b + z[1] * c,
                    o[2] + x[2] * a + y[2] * b + z[2] * c
            };
        }

        /** Dirección local → global (sin trasladar el origen). */
        float[] d(float a, float b, float c) {
            return new float[]{x[0] * a + y[0] * b + z[0] * c, x[1] * a + y[1] * b + z[1] * c, x[2] * a + y[2] * b + z[2] * c};
        }
    }

    /**
     * Number of cables that fit across a tray: (w - 3 cm) / 17.5 mm, rounded down and clamped to
     * 0..14. For w = 0.2 m, 0.17 / 0.0175 = 9.71 gives 9; from w = 0.3 m on the result is 14.
     */
    static int cablesDe(float w) {
        return Math.max(0, Math.min(14, (int) Math.floor((w - 0.03f) / 0.0175f)));
    }

    /** Cables sobre el fondo: una capa, o dos si caben cinco o más; colores y largos pseudoaleatorios deterministas. */
    private static void emitCables(Ctx ctx, float ini, float fin, float baseY) {
        if (ctx.lod >= 2) return;
        final float w = ctx.cfg.w, useful = w - 0.03f;
        final int n = cablesDe(w);
        if (n < 1) return;
        final float lt = fin - ini;
        if (lt < 0.05f) return;
        final float cx = (ini + fin) / 2f, halfTr = lt / 2f * 0.985f;
        final int grupos = n >= 5 ? 2 : 1;
        long r = Math.round(ini * 1000f) * 2654435761L + 12345L;
        for (int g = 0; g < grupos; g++) {
            final int m = g == 0 ? n : n - 1; // la segunda capa lleva un cable menos
            for (int i = 0; i < m; i++) {
                r = r * 1664525L + 1013904223L; // aleatoriedad determinista (misma bandeja = misma imagen)
                final float v = ((r >>> 8) & 0xFFFFL) / 65536f;
                final float zi = -useful / 2f + (i + 0.5f) * (useful / m);
                // Each cable is a 13.6 mm square box. The first layer rests 4 mm above baseY and
                // the second sits 12.5 mm higher.
                final float yi = baseY + 0.004f + 0.0068f + g * 0.0125f;
                final float trim = (0.97f + v * 0.03f) * halfTr;
                final float[] color = v < 0.72f ? C_CABLE_V : v < 0.88f ? C_CABLE_R : C_CABLE_N;
                caja(ctx, cx, yi, zi, trim, 0.0068f, 0.0068f, color);
            }
        }
    }

    /**
     * Counters filled during one build call. trozos and lod[] count only chunks within MAX_DIST,
     * and soportes and varillas count every emitted support and rod.
     */
    static final class Resultado {
        int tramos, trozos, soportes, varillas, verticesTri, verticesLin;
        int[] lod = new int[3]; // trozos emitidos en cercano/medio/lejano
        /** LOD con más trozos. */
        int dominante() { return lod[2] > lod[1] && lod[2] > lod[0] ? 2 : (lod[1] > lod[0] ? 1 : 0); }
    }

    private ArMateriales() {}

    /** Copia de la configuración para un nivel inferior: más cuelgue o pórtico más bajo por nivel. */
    static Cfg nivel(Cfg c, int nivel, float incCueM) {
        // Copies every field except nivelBajo, which stays false unless a lower tier is requested.
        // Example: hung with cuelgue 0.5, nivel 2 and incCueM 0.3 gives 1.1 m. A portal of 2.5 m
        // gives 1.9 m, never less than 0.15 m. colgada takes precedence over portico, and other
        // mounts are copied unchanged.
        Cfg o = new Cfg();
        o.tipo = c.tipo; o.w = c.w; o.grosor = c.grosor; o.centrado = c.centrado;
        o.sep = c.sep; o.sepPared = c.sepPared; o.sepTecho = c.sepTecho; o.cuelgue = c.cuelgue;
        o.colgada = c.colgada; o.portico = c.portico; o.porticoAlt = c.porticoAlt;
        o.porticoCada = c.porticoCada; o.varilla = c.varilla; o.corrugado = c.corrugado;
        o.abrazaderaCada = c.abrazaderaCada;
        if (nivel > 0) {
            if (c.colgada) { o.cuelgue = c.cuelgue + nivel * incCueM; o.nivelBajo = true; }
            else if (c.portico) { o.porticoAlt = Math.max(0.15f, c.porticoAlt - nivel * incCueM); o.nivelBajo = true; }
        }
        return o;
    }

    /** Config a partir de los datos de la bandeja; 0/null en los parámetros de montaje = valor por defecto. */
    static Cfg config(String tipo, double anchoM, double diametroMm, String montaje, double cuelgueM, String varillaParam) {
        // Tubes and trunking return early as centred profiles with no rod or mount settings. The
        // open trays also get wall and ceiling gaps, a hanging drop, a mount and a rod.
        Cfg c = new Cfg();
        c.tipo = ArGeometry.tipoRender(tipo, diametroMm > 0);
        c.w = ArGeometry.anchoDeParams(anchoM, diametroMm);
        // Width rounded to whole millimetres, so the band tables below compare integers rather
        // than floats.
        int wmm = Math.round(c.w * 1000f);
        c.corrugado = tipo != null && tipo.contains("corrugado");
        if ("tubo".equals(c.tipo)) {
            // With no diameter the width doubles as the tube height. The clamp-table lookup uses
            // the diameter in mm, or the width in mm when no diameter is given.
            c.centrado = true; c.grosor = diametroMm > 0 ? (float) diametroMm / 1000f : c.w; c.sep = SEP_TUBO;
            // Abrazaderas según diámetro salvo en tubo corrugado.
            if (!c.corrugado) {
                c.abrazaderaCada = abrazaderaCadaPorDiametro(diametroMm > 0 ? (int) Math.round(diametroMm) : wmm);
            }
            return c;
        }
        // Trunking height is 70 % of the width rounded to the millimetre: a 60 mm width gives 42
        // mm.
        if ("canal".equals(c.tipo)) { c.centrado = true; c.grosor = Math.round(wmm * 0.70f) / 1000f; c.sep = SEP_CANAL; return c; }
        c.grosor = "rejiband".equals(c.tipo) ? ALA_REJIBAND : "chapa".equals(c.tipo) ? ALA_CHAPA : ("escalera".equals(c.tipo) ? ALA_ESCALERA : ALA_TRAY);
        // Wall gap by width band: up to 100 mm gives 20 mm, up to 200 mm gives 30 mm, wider gives
        // 40 mm.
        c.sepPared = (wmm <= 100 ? 20 : wmm <= 200 ? 30 : 40) / 1000f;
        c.sepTecho = SEP_TECHO_APOYADO;
        // A user drop is capped at 3 m; zero or a negative value falls back to CUELGUE.
        c.cuelgue = cuelgueM > 0 ? (float) Math.min(3, cuelgueM) : CUELGUE;
        // A null or empty mount counts as hung. Any value other than "colgado" or "portico" leaves
        // both flags false, so offsetSuperficie later chooses wall, floor or ceiling from the
        // surface normal.
        String m = (montaje == null || montaje.isEmpty()) ? "colgado" : montaje;
        c.colgada = "colgado".equals(m); c.portico = "portico".equals(m); c.porticoAlt = 2.5f;
        // Talla del usuario si es válida; si no, la de la tabla por ancho.
        c.varilla = "chapa".equals(c.tipo) ? varillaChapa(wmm, varillaParam) : varillaPorAncho(wmm, varillaParam);
        return c;
    }

    /** Varilla de las chapas: dos por soporte, separación según ancho. */
    static Varilla varillaChapa(int wmm, String param) {
        // Sizes by width: 100 mm gives M8 every 2 m, 150 mm gives M10 every 2 m, and 200 mm gives
        // M10 every 1.5 m. The user value replaces the size only when it is exactly "M8" or "M10";
        // the spacing always comes from the width.
        String t = wmm <= 100 ? "M8" : "M10";
        float cada = wmm <= 150 ? 2f : 1.5f;
        return new Varilla(("M8".equals(param) || "M10".equals(param)) ? param : t, 2, cada);
    }

    /**
     * Returns clamp positions as local x about the segment centre, evenly spread from inicioM
     * inside each end. Example: len 2, cada 0.9, inicio 0.15 gives span 1.7 and n = ceil(1.89) =
     * 2, so x = -0.85, 0, 0.85. Segments of 1 mm or less give none. Segments up to 2 × inicioM get
     * one clamp in the middle.
     */
    static List<Float> abrazaderasDeTramo(float len, float cadaM, float inicioM) {
        List<Float> out = new ArrayList<>();
        if (len <= 0.001f) return out;
        if (len <= 2 * inicioM + 1e-6f) { out.add(0f); return out; }
        float span = len - 2 * inicioM;
        // The small epsilon keeps exact multiples from adding an extra gap: a span of 1.8 at 0.9
        // gives 2, not 3.
        int n = (int) Math.ceil(span / cadaM - 1e-6);
        for (int k = 0; k <= n; k++) out.add(-len / 2f + inicioM + k * span / n);
        return out;
    }

    /** Distancia del soporte al doblez de una curva. */
    static float separacionADoblez(Cfg cfg) {
        // Used by emitSoportes to keep the support next to a bend this far from the arc's end,
        // capped at half the segment length.
        if ("chapa".equals(cfg.tipo)) {
            return 0.3f;
        }
        return 0.15f;
    }

    static Varilla varillaPorAncho(int wmm, String param) {
        // Width bands: up to 100 mm gives M8 at 1.5 m, up to 300 mm gives M10 at 1.5 m, and wider
        // gives M10 at 1.2 m. A valid user size replaces only the name.
        String tabla; float cada;
        if (wmm <= 100) { tabla = "M8"; cada = 1.5f; }
        else if (wmm <= 200) { tabla = "M10"; cada = 1.5f; }
        else if (wmm <= 300) { tabla = "M10"; cada = 1.5f; }
        else { tabla = "M10"; cada = 1.2f; }
        return new Varilla(("M8".equals(param) || "M10".equals(param)) ? param : tabla, 2, cada);
    }

    /** Soportes en un tramo: techo(largo/cada), al menos 1. */
    static int soportesPorTramo(float len, float cadaM) {
        // Zero, negative or NaN spacing falls back to 1.5 m. The result counts gaps, and
        // emitSoportes places n + 1 positions. Example: 3.1 m at 1.5 gives ceil(2.07) = 3. Exactly
        // 3.0 m gives 2 thanks to the epsilon, and a zero length still gives 1.
        if (!(cadaM > 0)) cadaM = 1.5f;
        return Math.max(1, (int) Math.ceil(len / cadaM - 1e-9));
    }

    /** Altura y separación de los pórticos (tope 6 m); 0 = valor por defecto. */
    static Cfg conPortico(Cfg cfg, double alto, double cada) {
        // Mutates and returns the same object. A null config, or one that is not a portal, passes
        // through unchanged.
        if (cfg != null && cfg.portico) {
            cfg.porticoAlt = alto > 0.0 ? (float) Math.min(6.0, alto) : 2.5f;
            cfg.porticoCada = cada > 0.0 ? (float) Math.min(6.0, cada) : 3.0f;
        }
        return cfg;
    }

    /** Separación del eje respecto a la superficie según su normal (techo si apunta hacia abajo). */
    static Off offsetSuperficie(Cfg cfg, float[] normal) {
        // The checks run in a fixed order: centred profiles first, then portals (whatever the
        // normal), then ceilings, where hung or surface-mounted is chosen, and finally walls and
        // floors.
        Off o = new Off();
        if (cfg.centrado) {
            // Centred profiles sit with their centre half a height plus the gap from the surface:
            // a 20 mm tube with SEP_TUBO gives 0.01 + 0.015 = 0.025 m.
            o.off = cfg.grosor / 2f + cfg.sep;
            o.hueco = cfg.sep;
            return o;
        }
        if (cfg.portico) {
            o.off = cfg.porticoAlt;
            o.hueco = cfg.porticoAlt;
            o.portico = true;
            return o;
        }
        // A y component below -0.7 means the surface faces down, so it is a ceiling. Those
        // segments get a turned-over frame, with the profile body built back toward the surface.
        // Adding grosor to off therefore leaves exactly hueco between the surface and the tray.
        if (normal[1] < -0.7f) {
            o.flip = true;
            if (cfg.colgada) {
                // Hung example: drop 0.5 and side height 0.06 gives off 0.56 and hueco 0.5.
                o.off = cfg.cuelgue + cfg.grosor;
                o.hueco = cfg.cuelgue;
                o.colgada = true;
                return o;
            }
            o.off = cfg.sepTecho + cfg.grosor;
            o.hueco = cfg.sepTecho;
            return o;
        }
        // Wall and floor offsets are just the gap, because their frame is not turned over and the
        // body extends away from the surface.
        o.off = cfg.sepPared;
        o.hueco = cfg.sepPared;
        return o;
    }

    /** Sustituye cada vértice marcado como curva por dos vértices (dos codos a medio ángulo). */
    static float[][][] curvas2x45(float[][] pts, float[][] normales, boolean[] curvas, float w) {
        // Works on copies of the points so the input arrays are untouched. A missing or short
        // normals array yields null normals at the matching positions.
        List<float[]> p = new ArrayList<>();
        List<float[]> n = new ArrayList<>();
        for (int i = 0; i < pts.length; i++) {
            p.add(pts[i].clone());
            n.add(normales != null && i < normales.length ? normales[i] : null);
        }
        float tramoMedio = Math.max(0.05f, CURVA_TRAMO_MEDIO * w);
        // Walks backward so that replacing vertex i with two vertices does not shift the indices
        // still to be visited. Neighbours are always read from the original pts.
        for (int i = pts.length - 2; i >= 1; i--) {
            if (curvas == null || i >= curvas.length || !curvas[i]) continue;
            float[] ant = pts[i - 1];
            float[] pt = pts[i];
            float[] sig = pts[i + 1];
            float[] d0 = {pt[0] - ant[0], pt[1] - ant[1], pt[2] - ant[2]};
            float[] d1 = {sig[0] - pt[0], sig[1] - pt[1], sig[2] - pt[2]};
            float l0 = ArGeometry.len(d0);
            float l1 = ArGeometry.len(d1);
            if (l0 < 0.001f || l1 < 0.001f) continue;
            float[] u0 = ArGeometry.norm(d0);
            float[] u1 = ArGeometry.norm(d1);
            float ang = (float) Math.acos(Math.max(-1f, Math.min(1f, ArGeometry.dot(u0, u1))));
            // Bends under 0.35 rad and near reversals (within 0.2 rad of π) are left as single
            // vertices.
            if (ang < 0.35f || ang > Math.PI - 0.2) continue;
            // The middle piece from pa to pb has length 2·corte·cos(ang/2), so corte = tramoMedio
            // / (2·cos(ang/2)) makes it tramoMedio long. It is capped at 45 % of either leg.
            // Example: w 0.2 and a 90° bend give tramoMedio 0.1, corte ≈ 0.0707 and a 0.1 m middle
            // piece.
            float corte = Math.min(tramoMedio / ((float) Math.cos(ang / 2f) * 2f),
                    Math.min(l0 * EDGE_K, l1 * EDGE_K));
            float[] pa = {pt[0] - u0[0] * corte, pt[1] - u0[1] * corte, pt[2] - u0[2] * corte};
            float[] pb = {pt[0] + u1[0] * corte, pt[1] + u1[1] * corte, pt[2] + u1[2] * corte};
            float[] nrm = n.get(i);
            // Both new vertices inherit the removed vertex's normal; pa is inserted last, so it
            // ends up before pb.
            p.remove(i);
            n.remove(i);
            p.add(i, pb);
            n.add(i, nrm);
            p.add(i, pa);
            n.add(i, nrm);
        }
        return new float[][][]{p.toArray(new float[0][]), n.toArray(new float[0][])};
    }

    /** Entronques entre ramales de rejiband: hueco en el ala del padre, refuerzos y zonas sin soporte. */
    static IdentityHashMap<Ramales.Ramal, Ent> entronques(List<Ramales.Ramal> ramales,
            Function<Ramales.Ramal, Cfg> cfgDe) {
        // Keys compare by object identity, so two equal-looking branch objects get separate
        // entries. A parent gathers entries from every child that joins it.
        IdentityHashMap<Ramales.Ramal, Ent> map = new IdentityHashMap<>();
        if (ramales == null || ramales.size() < 2) return map;
        for (Ramales.Ramal hijo : ramales) {
            // Only child branches with at least two points take part; pieces of kind "salida" or
            // "caja" are skipped.
            if (hijo == null || !hijo.hijo() || "salida".equals(hijo.pieza) || "caja".equals(hijo.pieza)
                    || hijo.puntos.size() < 2) continue;
            Ramales.Ramal padre = Ramales.porId(ramales, hijo.padreRamal);
            int idx = hijo.padrePunto;
            // The join must be an interior point of the parent, because the parent's direction is
            // taken from the points on either side of it.
            if (padre == null || idx <= 0 || idx >= padre.puntos.size() - 1) continue;
            Cfg cfgPadre = cfgDe.apply(padre);
            Cfg cfgHijo = cfgDe.apply(hijo);
            if (cfgPadre == null || cfgHijo == null || !"rejiband".equals(cfgPadre.tipo)
                    || !"rejiband".equals(cfgHijo.tipo)) continue;
            float[] nudo = f3(padre.puntos.get(idx));
            float[] salida = sub(f3(hijo.puntos.get(1)), nudo);
            if (ArGeometry.len(salida) < 0.0001f) continue;
            float[] dirHijo = ArGeometry.norm(salida);
            // Not normalised; only its component perpendicular to the child direction is kept, as
            // lado. That gives the direction along the parent in which the extra supports are
            // placed either side of the notch. A child running parallel to the parent is skipped.
            float[] dirPadre = sub(f3(padre.puntos.get(idx + 1)), f3(padre.puntos.get(idx - 1)));
            float along = ArGeometry.dot(dirPadre, dirHijo);
            float[] lateral = {dirPadre[0] - dirHijo[0] * along, dirPadre[1] - dirHijo[1] * along,
                    dirPadre[2] - dirHijo[2] * along};
            if (ArGeometry.len(lateral) < 0.0001f) continue;
            float[] lado = ArGeometry.norm(lateral);
            float wPadre = cfgPadre.w;
            float wHijo = cfgHijo.w;
            float mitadHijo = wHijo / 2f;
            // No supports within this radius of the join on either branch. Example: parent 0.3 and
            // child 0.2 give 0.15 + 0.1 + 0.1 = 0.35 m.
            float radioLibre = wPadre / 2f + mitadHijo + 0.1f;
            Ent entPadre = map.get(padre);
            if (entPadre == null) {
                entPadre = new Ent();
                map.put(padre, entPadre);
            }
            Ent entHijo = map.get(hijo);
            if (entHijo == null) {
                entHijo = new Ent();
                map.put(hijo, entHijo);
            }
            entPadre.huecoP.add(nudo);
            entPadre.huecoDir.add(dirHijo);
            entPadre.huecoAncho.add(wHijo);
            for (int s = -1; s <= 1; s += 2) {
                // Parent reinforcements sit at ±(reinforcement + half the child width) along the
                // parent. With the widths above that is ±(0.4 + 0.1) = ±0.5 m, outside the 0.35 m
                // free zone, so they survive the removal in emitSoportes.
                float d = s * (refuerzoEntronqueM(wPadre) + mitadHijo);
                entPadre.extras.add(new float[]{nudo[0] + lado[0] * d, nudo[1] + lado[1] * d, nudo[2] + lado[2] * d});
            }
            entPadre.libreP.add(nudo);
            entPadre.libreR.add(radioLibre);
            // The child starts at the parent's edge, half the parent width out from the join. Its
            // single extra support is one child reinforcement further along: 0.15 + 0.3 = 0.45 m
            // for the widths above. A child joining more than once keeps only its last start
            // point.
            entHijo.inicio = new float[]{nudo[0] + dirHijo[0] * wPadre / 2f, nudo[1] + dirHijo[1] * wPadre / 2f,
                    nudo[2] + dirHijo[2] * wPadre / 2f};
            float refuerzo = refuerzoEntronqueM(wHijo);
            entHijo.extras.add(new float[]{entHijo.inicio[0] + dirHijo[0] * refuerzo,
                    entHijo.inicio[1] + dirHijo[1] * refuerzo, entHijo.inicio[2] + dirHijo[2] * refuerzo});
            entHijo.libreP.add(nudo);
            entHijo.libreR.add(radioLibre);
        }
        return map;
    }

    /**
     * Narrows the branch point's double coordinates to floats.
     */
    private static float[] f3(Ramales.Pt pt) {
        return new float[]{(float) pt.x, (float) pt.y, (float) pt.z};
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /** Radio de curva según el ancho (longitud de arco de la tabla por ancho, en m). */
    static float radioCurva(float w) {
        // The table gives the arc length of a quarter bend in millimetres, and the radius follows
        // from arc = π·r / 2. Example: 300 mm gives 1300 mm, so r = 1.3·2/π ≈ 0.83 m. An unlisted
        // 250 mm gives (250 - 100)·2 + 800 = 1100 mm, so r ≈ 0.70 m. Widths under 200 mm that are
        // not listed use 300 mm.
        int wmm = Math.round(w * 1000f);
        int arco;
        if (wmm == 60) {
            arco = 500;
        } else if (wmm == 100 || wmm == 150) {
            arco = 300;
        } else if (wmm == 200) {
            arco = 900;
        } else if (wmm == 300) {
            arco = 1300;
        } else if (wmm == 400) {
            arco = 1700;
        } else if (wmm == 500) {
            arco = 2100;
        } else if (wmm == 600) {
            arco = 2300;
        } else if (wmm >= 200) {
            arco = (wmm - 100) * 2 + 800;
        } else {
            arco = 300;
        }
        return arco / 1000f * 2f / (float) Math.PI;
    }

    /** Copia los puntos saltando los que repiten el anterior. */
    private static void sinRepetidos(float[][] pts, float[][] normales, List<float[]> p, List<float[]> n) {
        // Each point is compared with the last point kept, not with its raw predecessor, so a run
        // of points each under 1 mm apart collapses to the first. Normals stay aligned with the
        // kept points.
        for (int i = 0; i < pts.length; i++) {
            if (p.isEmpty() || !(ArGeometry.dist(p.get(p.size() - 1), pts[i]) < 0.001f)) {
                p.add(pts[i]);
                n.add(normales != null && i < normales.length ? normales[i] : null);
            }
        }
    }

    /**
     * Centred profiles skip corner insertion, collinear removal, offset corners and arcs.
     */
    static List<Tramo> preparar(float[][] pts, float[][] normales, boolean[] curvas, Cfg cfg) {
        if (cfg.centrado) {
            return prepararSimple(pts, normales, curvas, cfg);
        }
        return prepararBandeja(pts, normales, curvas, cfg);
    }

    /**
     * Runs in order: split marked bends, drop repeats, insert surface-change corners, and remove
     * collinear vertices. It then builds a base and offset per segment, moves each vertex to the
     * meeting point of the offset axes, adds arcs at surface changes, and finally creates the
     * straight segments with their extensions and frames.
     */
    static List<Tramo> prepararBandeja(float[][] pts, float[][] normales, boolean[] curvas, Cfg cfg) {
        float[][] puntos = pts;
        float[][] norms = normales;
        if (curvas != null) {
            boolean alguna = false;
            for (boolean c : curvas) {
                alguna |= c;
            }
            if (alguna) {
                float[][][] r = curvas2x45(pts, normales, curvas, cfg.w);
                puntos = r[0];
                norms = r[1];
            }
        }
        List<float[]> p = new ArrayList<>();
        List<float[]> n = new ArrayList<>();
        sinRepetidos(puntos, norms, p, n);
        esquinas(p, n);
        // Quita los vértices alineados (< 1°) cuya superficie no cambia.
        for (int i = p.size() - 2; i >= 1; i--) {
            float[] d0 = sub(p.get(i), p.get(i - 1));
            float[] d1 = sub(p.get(i + 1), p.get(i));
            if (ArGeometry.len(d0) < 0.0001f || ArGeometry.len(d1) < 0.0001f) continue;
            if (ArGeometry.dot(ArGeometry.norm(d0), ArGeometry.norm(d1)) < (float) Math.cos(Math.PI / 180)) continue;
            float[] na = n.get(i - 1);
            float[] nb = n.get(i);
            if (na == null && nb == null || na != null && nb != null
                    && ArGeometry.dot(ArGeometry.norm(na), ArGeometry.norm(nb)) > 0.99f) {
                p.remove(i);
                n.remove(i);
            }
        }
        List<Tramo> out = new ArrayList<>();
        int nPts = p.size();
        int nSeg = nPts - 1;
        // Fewer than two distinct points give no segments.
        if (nSeg < 1) return out;

        float[][][] bases = new float[nSeg][][];
        boolean[] conNormal = new boolean[nSeg];
        Off[] offs = new Off[nSeg];
        // One-element array that baseTramo uses as an output flag; it is overwritten on every
        // call, so each value must be read straight after its own call.
        boolean[] usaNormal = new boolean[1];
        for (int s = 0; s < nSeg; s++) {
            // A segment takes its start point's normal, or its end point's if the start has none.
            float[] nrm = n.get(s) != null ? n.get(s) : n.get(s + 1);
            float[][] base = ArGeometry.baseTramo(p.get(s), p.get(s + 1), nrm, usaNormal);
            bases[s] = base;
            // If any segment has no valid base, the whole route is rebuilt by prepararSimple from
            // the original inputs, not from the cleaned lists.
            if (base == null) {
                return prepararSimple(pts, normales, curvas, cfg);
            }
            conNormal[s] = usaNormal[0];
            // Segments whose base did not use the normal get no offset and keep their axis on the
            // route.
            offs[s] = usaNormal[0] ? offsetSuperficie(cfg, base[1]) : null;
        }

        // Vértices desplazados: punto medio de la mínima distancia entre los ejes desplazados de los dos tramos.
        float[][] esq = new float[nPts][];
        for (int i = 0; i <= nSeg; i++) {
            // sa and sb are the segments before and after vertex i; at the first and last vertex
            // both are the same segment, so the offset point is used directly.
            int sa = Math.max(0, i - 1);
            int sb = Math.min(nPts - 2, i);
            float offA = offs[sa] != null ? offs[sa].off : 0f;
            float offB = offs[sb] != null ? offs[sb].off : 0f;
            float[] pt = p.get(i);
            float[] qa = add(pt, bases[sa][1], offA);
            float[] qb = add(pt, bases[sb][1], offB);
            // For two offset lines qa + ta·da and qb + tb·db with unit directions, these are the
            // closest-point parameters. The corner is the midpoint of the two closest points.
            // Parallel lines (den ≈ 0), or closest points more than 2 m along either line, fall
            // back to the midpoint of qa and qb.
            if (sa != sb && !(ArGeometry.dist(qa, qb) < 0.0001f)) {
                float[] da = bases[sa][0];
                float[] db = bases[sb][0];
                float[] w0 = sub(qa, qb);
                float ab = ArGeometry.dot(da, db);
                float aw = ArGeometry.dot(da, w0);
                float bw = ArGeometry.dot(db, w0);
                float den = 1f - ab * ab;
                if (Math.abs(den) < 1e-6f) {
                    esq[i] = new float[]{(qa[0] + qb[0]) / 2f, (qa[1] + qb[1]) / 2f, (qa[2] + qb[2]) / 2f};
                } else {
                    float ta = (ab * bw - aw) / den;
                    float tb = (bw - ab * aw) / den;
                    if (!(Math.abs(ta) > 2f) && !(Math.abs(tb) > 2f)) {
                        float[] ca = add(qa, da, ta);
                        float[] cb = add(qb, db, tb);
                        esq[i] = new float[]{(ca[0] + cb[0]) / 2f, (ca[1] + cb[1]) / 2f, (ca[2] + cb[2]) / 2f};
                    } else {
                        esq[i] = new float[]{(qa[0] + qb[0]) / 2f, (qa[1] + qb[1]) / 2f, (qa[2] + qb[2]) / 2f};
                    }
                }
            } else {
                if (sa == sb && i == 0) {
                    qa = qb;
                }
                esq[i] = qa;
            }
        }

        // Only rejiband, chapa and escalera get rounded arcs; other open trays keep sharp offset
        // corners.
        boolean conArcos = "rejiband".equals(cfg.tipo) || "chapa".equals(cfg.tipo) || "escalera".equals(cfg.tipo);
        float radio = radioCurva(cfg.w);
        // Segment ends start at the offset corners, and each arc then pulls back the end of the
        // segment before it and the start of the segment after it.
        float[][] ini = new float[nSeg][];
        float[][] fin = new float[nSeg][];
        for (int s = 0; s < nSeg; s++) {
            ini[s] = esq[s];
            fin[s] = esq[s + 1];
        }
        // arcos[s] holds the pieces of the bend between segments s-1 and s, or null when there is
        // none.
        List<List<Tramo>> arcos = new ArrayList<>();
        for (int s = 0; s <= nSeg; s++) {
            arcos.add(null);
        }
        // Curvas de arco (Bézier cuadrática en 8 trozos) donde la superficie gira entre dos tramos.
        for (int s = 1; s < nSeg; s++) {
            if (!conArcos) continue;
            int prev = s - 1;
            if (!conNormal[prev] || !conNormal[s]) continue;
            float[] yPrev = bases[prev][1];
            float[] ySig = bases[s][1];
            // An arc is added only where both segments used normals and their y axes are more than
            // 60° apart (|dot| < 0.5), i.e. where the route moves onto another surface.
            if (Math.abs(ArGeometry.dot(yPrev, ySig)) >= 0.5f) continue;
            float[] d0 = sub(esq[s], esq[prev]);
            float[] d1 = sub(esq[s + 1], esq[s]);
            float l0 = ArGeometry.len(d0);
            float l1 = ArGeometry.len(d1);
            if (l0 < 0.001f || l1 < 0.001f) continue;
            float[] u0 = ArGeometry.norm(d0);
            float[] u1 = ArGeometry.norm(d1);
            float ang = (float) Math.acos(Math.max(-1f, Math.min(1f, ArGeometry.dot(u0, u1))));
            if (ang < 0.02f) continue;
            // Tangent length of a circular fillet, tan(ang/2)·radius, capped at 45 % of each leg.
            // For a 90° turn with r 0.83 m the tangent is 0.83 m, so legs shorter than 1.84 m cap
            // it and tighten the bend.
            float tang = Math.min((float) Math.tan(ang / 2f) * radio, Math.min(l0 * EDGE_K, EDGE_K * l1));
            float[] pIni = add(esq[s], u0, -tang);
            float[] pFin = add(esq[s], u1, tang);
            fin[prev] = pIni;
            ini[s] = pFin;
            boolean flipPrev = offs[prev] != null && offs[prev].flip;
            boolean flipSig = offs[s] != null && offs[s].flip;
            // Set when one side of a rejiband bend is a turned-over ceiling segment and the other
            // is not. The arc pieces then draw their heights through Y, which reflects them,
            // instead of turning the frame over.
            boolean espejo = "rejiband".equals(cfg.tipo) && flipPrev != flipSig;
            List<Tramo> arco = new ArrayList<>();
            float[] ant = pIni;
            // Eight pieces along a quadratic Bézier from pIni to pFin with control point esq[s],
            // using weights (1-t)², 2t(1-t) and t². Each piece's normal hint blends yPrev and ySig
            // at the piece's midpoint parameter tm.
            for (int k = 1; k <= 8; k++) {
                float t = k / 8f;
                float u = 1f - t;
                float wa = u * u;
                float wb = u * 2f * t;
                float wc = t * t;
                float[] ctrl = esq[s];
                float[] q = new float[3];
                q[0] = pIni[0] * wa + ctrl[0] * wb + pFin[0] * wc;
                q[1] = pIni[1] * wa + ctrl[1] * wb + pFin[1] * wc;
                q[2] = pIni[2] * wa + ctrl[2] * wb + pFin[2] * wc;
                float tm = (k - 0.5f) / 8f;
                float um = 1f - tm;
                float[][] base = ArGeometry.baseTramo(ant, q,
                        ArGeometry.norm(new float[]{yPrev[0] * um + ySig[0] * tm,
                                yPrev[1] * um + ySig[1] * tm, yPrev[2] * um + ySig[2] * tm}), usaNormal);
                // A piece with no valid base is dropped and ant is not moved, so the next piece
                // starts from the last good point.
                if (base != null) {
                    Tramo tr = new Tramo();
                    tr.a = ant;
                    tr.b = q;
                    tr.dir = base[0];
                    tr.y = base[1];
                    tr.z = base[2];
                    tr.usaNormal = usaNormal[0];
                    tr.len = ArGeometry.dist(ant, q);
                    tr.arco = true;
                    tr.mirror = espejo;
                    float desp;
                    // desp runs linearly from -2·grosor at the turned-over end toward 0 at the
                    // other. With grosor 0.06 and flipPrev, the first piece (tm = 1/16) gets
                    // -0.1125 and the last (tm = 15/16) gets -0.0075.
                    if (espejo) {
                        float total = cfg.grosor * -2f;
                        desp = flipPrev ? total * um : total * tm;
                    } else {
                        desp = 0f;
                    }
                    tr.desp = desp;
                    arco.add(tr);
                    ant = q;
                }
            }
            if (espejo) {
                // Prolongación recta del lado volteado hasta alcanzar el otro extremo de la curva.
                int sBase = flipPrev ? s : prev;
                float[] desde = flipPrev ? pFin : pIni;
                float[] hacia = flipPrev ? pIni : pFin;
                float[] dirv = sub(desde, flipPrev ? fin[s] : ini[prev]);
                if (ArGeometry.len(dirv) > 0.0001f) {
                    float[] u = ArGeometry.norm(dirv);
                    float largo = ArGeometry.dot(sub(hacia, desde), u);
                    if (largo > 0.02f) {
                        Tramo tr = new Tramo();
                        tr.a = desde;
                        tr.b = add(desde, u, largo);
                        tr.dir = u;
                        tr.y = bases[sBase][1];
                        tr.z = ArGeometry.norm(ArGeometry.cross(u, bases[sBase][1]));
                        tr.usaNormal = true;
                        tr.len = largo;
                        tr.prolong = true;
                        arco.add(tr);
                    }
                }
            }
            arcos.set(s, arco);
        }

        // Output order puts each bend's pieces, prolongation last, immediately before the straight
        // segment that follows the bend.
        for (int s = 0; s < nSeg; s++) {
            if (arcos.get(s) != null) {
                out.addAll(arcos.get(s));
            }
            // The base is recomputed on the trimmed ends with the same normal rule as before; a
            // null base drops that straight segment.
            float[][] base = ArGeometry.baseTramo(ini[s], fin[s], n.get(s) != null ? n.get(s) : n.get(s + 1), usaNormal);
            if (base != null) {
                Tramo tr = new Tramo();
                tr.a = ini[s];
                tr.b = fin[s];
                tr.dir = base[0];
                tr.y = base[1];
                tr.z = base[2];
                tr.usaNormal = usaNormal[0];
                tr.len = ArGeometry.dist(tr.a, tr.b);
                tr.so = offs[s];
                tr.trasArco = arcos.get(s) != null;
                tr.antesArco = s + 1 < nSeg && arcos.get(s + 1) != null;
                out.add(tr);
            }
        }
        // Mitre extensions join only neighbours that are not prolongations; a prolongation has
        // none and blocks them on that side.
        for (int i = 0; i < out.size(); i++) {
            Tramo tr = out.get(i);
            if (!tr.prolong) {
                if (i > 0 && !out.get(i - 1).prolong) {
                    tr.e0 = extension(out.get(i - 1), tr, cfg, tr.len, out.get(i - 1).len);
                }
                if (i + 1 < out.size() && !out.get(i + 1).prolong) {
                    tr.e1 = extension(tr, out.get(i + 1), cfg, tr.len, out.get(i + 1).len);
                }
            }
            float[] centro = {(tr.a[0] + tr.b[0]) / 2f, (tr.a[1] + tr.b[1]) / 2f, (tr.a[2] + tr.b[2]) / 2f};
            // Only straight ceiling segments turn their frame over, by negating y and z. Arc
            // pieces and prolongations keep the axes from their own bases. The centre already
            // includes the surface offset because a and b are offset corners.
            boolean volteo = tr.so != null && tr.so.flip && !tr.arco && !tr.prolong;
            tr.f = new Frame(centro, tr.dir,
                    volteo ? new float[]{-tr.y[0], -tr.y[1], -tr.y[2]} : tr.y,
                    volteo ? new float[]{-tr.z[0], -tr.z[1], -tr.z[2]} : tr.z);
        }
        return out;
    }

    /** Inserta un vértice de esquina donde dos tramos consecutivos cambian de superficie (normales casi perpendiculares). */
    static void esquinas(List<float[]> pts, List<float[]> normales) {
        // Walks backward so an inserted corner does not move the pairs still to be checked.
        for (int i = pts.size() - 2; i >= 0; i--) {
            float[] n0 = normales.get(i);
            float[] n1 = normales.get(i + 1);
            if (n0 == null || n1 == null
                    || Math.abs(ArGeometry.dot(ArGeometry.norm(n0), ArGeometry.norm(n1))) >= 0.5f) continue;
            float[] p0 = pts.get(i);
            float[] p1 = pts.get(i + 1);
            float[] u0 = ArGeometry.norm(n0);
            float[] u1 = ArGeometry.norm(n1);
            float[] d = sub(p1, p0);
            // The step is projected into the first surface's plane. The corner is where a ray from
            // p0 along that projection meets the second surface's plane through p1, at t = u1·d /
            // u1·dirPlano. Example: p0 = (0,0,0) on a floor, p1 = (1,0.5,0) on the wall x = 1 with
            // normal (-1,0,0): dirPlano = (1,0,0), t = 1, corner (1,0,0).
            float[] enPlano = add(d, u0, -ArGeometry.dot(d, u0));
            if (ArGeometry.len(enPlano) < 0.0001f) continue;
            float[] dirPlano = ArGeometry.norm(enPlano);
            float den = ArGeometry.dot(u1, dirPlano);
            if (Math.abs(den) < 0.0001f) continue;
            float t = ArGeometry.dot(u1, d) / den;
            // Hits under 1 cm or beyond three times the step length are ignored.
            if (t <= 0.01f || t >= ArGeometry.len(d) * 3f) continue;
            float[] esq = add(p0, dirPlano, t);
            if (ArGeometry.dist(esq, p0) < 0.001f || ArGeometry.dist(esq, p1) < 0.001f) continue;
            // The corner carries n1, so the segment from p0 still takes n0 and the segment into p1
            // takes n1.
            pts.add(i + 1, esq);
            normales.add(i + 1, n1);
        }
    }

    /**
     * Returns a + k·b as a new array.
     */
    private static float[] add(float[] a, float[] b, float k) {
        return new float[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k};
    }

    /**
     * Keeps each segment between consecutive distinct points. Offsets apply along the segment's y
     * and are added to the frame centre below, rather than to the end points.
     */
    static List<Tramo> prepararSimple(float[][] pts, float[][] normales, boolean[] curvas, Cfg cfg) {
        if (curvas != null) {
            boolean alguna = false;
            for (boolean c : curvas) {
                alguna |= c;
            }
            if (alguna) {
                float[][][] r = curvas2x45(pts, normales, curvas, cfg.w);
                pts = r[0];
                normales = r[1];
            }
        }
        List<float[]> p = new ArrayList<>();
        List<float[]> n = new ArrayList<>();
        sinRepetidos(pts, normales, p, n);
        List<Tramo> out = new ArrayList<>();
        boolean[] usaNormal = new boolean[1];
        // Consecutive points with no valid base yield no segment, and the route continues from the
        // next pair.
        for (int i = 1; i < p.size(); i++) {
            float[] nrm = n.get(i - 1) != null ? n.get(i - 1) : n.get(i);
            float[][] base = ArGeometry.baseTramo(p.get(i - 1), p.get(i), nrm, usaNormal);
            if (base != null) {
                Tramo tr = new Tramo();
                tr.a = p.get(i - 1);
                tr.b = p.get(i);
                tr.dir = base[0];
                tr.y = base[1];
                tr.z = base[2];
                tr.usaNormal = usaNormal[0];
                tr.len = ArGeometry.dist(tr.a, tr.b);
                if (tr.usaNormal) {
                    tr.so = offsetSuperficie(cfg, base[1]);
                }
                out.add(tr);
            }
        }
        for (int i = 0; i < out.size(); i++) {
            Tramo tr = out.get(i);
            // Tubes get no mitre extensions; build puts a sphere at each tube elbow instead.
            if (!"tubo".equals(cfg.tipo)) {
                if (i > 0) {
                    tr.e0 = extension(out.get(i - 1), tr, cfg, tr.len, out.get(i - 1).len);
                }
                if (i + 1 < out.size()) {
                    tr.e1 = extension(tr, out.get(i + 1), cfg, tr.len, out.get(i + 1).len);
                }
            }
            float off = tr.so != null ? tr.so.off : 0f;
            float[] centro = {(tr.a[0] + tr.b[0]) / 2f + tr.y[0] * off,
                    (tr.a[1] + tr.b[1]) / 2f + tr.y[1] * off,
                    (tr.a[2] + tr.b[2]) / 2f + tr.y[2] * off};
            // Turning the frame over applies only to non-centred configurations, which reach this
            // path when prepararBandeja falls back to it.
            boolean volteo = tr.so != null && tr.so.flip && !cfg.centrado;
            tr.f = new Frame(centro, tr.dir, volteo ? new float[]{-tr.y[0], -tr.y[1], -tr.y[2]} : tr.y,
                    volteo ? new float[]{-tr.z[0], -tr.z[1], -tr.z[2]} : tr.z);
        }
        return out;
    }

    /** Cuánto se alarga un tramo hacia el codo con el siguiente para cerrar la junta (bisel). */
    private static float extension(Tramo t0, Tramo t1, Cfg cfg, float len0, float len1) {
        // The turn direction giro is the part of the next direction perpendicular to this one. The
        // cross-section's half-extent along giro (width on z, height on y) times tan(ang/2) is how
        // far the outer edge must run on to meet the neighbour. Example: turning in the tray plane
        // by 90° with w 0.2 gives 0.1·tan 45° = 0.1 m, capped at 45 % of the shorter segment.
        // Turns under 0.05 rad and near reversals get none.
        float cos = Math.max(-1f, Math.min(1f, ArGeometry.dot(t0.dir, t1.dir)));
        float ang = (float) Math.acos(cos);
        if (ang < 0.05f || ang > Math.PI - 0.2) {
            return 0f;
        }
        float[] giro = ArGeometry.norm(new float[]{t1.dir[0] - t0.dir[0] * cos,
                t1.dir[1] - t0.dir[1] * cos, t1.dir[2] - t0.dir[2] * cos});
        return Math.min((Math.abs(ArGeometry.dot(giro, t0.z)) * cfg.w / 2f
                + Math.abs(ArGeometry.dot(giro, t0.y)) * cfg.grosor / 2f) * (float) Math.tan(ang / 2f),
                Math.min(len0, len1) * EDGE_K);
    }

    static float distPuntoSegmento(float[] q, float[] a, float[] b) {
        // Projects q onto the segment and clamps the parameter to [0, 1]; a segment under about
        // 3e-5 m long is treated as its start point.
        float[] ab = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        float ab2 = ArGeometry.dot(ab, ab);
        float t = 0f;
        if (!(ab2 < 1e-09f)) {
            t = Math.max(0f, Math.min(1f,
                    ((q[0] - a[0]) * ab[0] + (q[1] - a[1]) * ab[1] + (q[2] - a[2]) * ab[2]) / ab2));
        }
        return ArGeometry.dist(q, new float[]{a[0] + ab[0] * t, a[1] + ab[1] * t, a[2] + ab[2] * t});
    }

    static int nTrozos(float len) {
        // Examples: 4.5 m gives 3 chunks, exactly 4.0 m gives 2 because of the epsilon, and zero
        // length gives 1.
        return Math.max(1, (int) Math.ceil(len / CHUNK - 1e-06));
    }

    /** LOD del trozo k de n de un tramo por su distancia a la cámara; -1 si queda fuera de alcance. */
    static int lodTrozo(float[] a, float[] dir, float len, float e0, float e1, int k, int n, float[] cam) {
        // The chunk runs from s0 to s1 along dir, measured from a, over the whole extended length
        // of e0 + len + e1 cut into n equal parts. Its distance is the nearest approach of the
        // camera to that piece.
        float total = len + e0 + e1;
        float inicio = -e0;
        float s0 = k * total / n + inicio;
        float s1 = inicio + (k + 1) * total / n;
        float d = distPuntoSegmento(cam, new float[]{dir[0] * s0 + a[0], dir[1] * s0 + a[1], s0 * dir[2] + a[2]},
                new float[]{a[0] + dir[0] * s1, a[1] + dir[1] * s1, a[2] + dir[2] * s1});
        if (d > MAX_DIST) {
            return -1;
        }
        return lodPorDistancia(d);
    }

    /** Hash FNV del recorrido (puntos a 2 mm, normales, curvas) y del LOD de cada trozo. */
    static long firma(float[][] pt, float[][] pn, boolean[] curve, float[] cam) {
        // The camera affects the hash only through each chunk's level; camera moves within a level
        // band leave it unchanged. Chunks are counted on raw point-to-point lengths without
        // extensions. Adding 5 maps the out-of-range -1 to 4.
        long h = 1469598103934665603L;
        for (int i = 0; i < pt.length; i++) {
            // Positions are rounded to 2 mm and normal components to 0.02. A missing normal mixes
            // in 99 and a curve flag 7 or 3, so adding or removing a normal changes the hash.
            for (int a = 0; a < 3; a++) { h ^= Math.round(pt[i][a] * 500f); h *= 0x100000001b3L; }
            float[] n = (pn != null && i < pn.length) ? pn[i] : null;
            for (int a = 0; a < 3; a++) { h ^= n == null ? 99 : Math.round(n[a] * 50f); h *= 0x100000001b3L; }
            if (curve != null && i < curve.length) { h ^= curve[i] ? 7 : 3; h *= 0x100000001b3L; }
            if (i > 0 && ArGeometry.dist(pt[i - 1], pt[i]) > 0.001f) {
                float[] d = ArGeometry.norm(new float[]{pt[i][0] - pt[i - 1][0], pt[i][1] - pt[i - 1][1], pt[i][2] - pt[i - 1][2]});
                float len = ArGeometry.dist(pt[i - 1], pt[i]);
                int cnt = nTrozos(len);
                for (int k = 0; k < cnt; k++) { h ^= lodTrozo(pt[i - 1], d, len, 0, 0, k, cnt, cam) + 5; h *= 0x100000001b3L; }
            }
        }
        return h;
    }

    /** Hash FNV solo del LOD de cada trozo del recorrido. */
    static long firmaLod(float[][] pt, float[] cam) {
        // Segments of 1 mm or less are skipped, and the same per-chunk levels as in firma are
        // mixed in.
        long h = 1469598103934665603L;
        for (int i = 1; i < pt.length; i++) {
            if (ArGeometry.dist(pt[i - 1], pt[i]) <= 0.001f) continue;
            float[] d = ArGeometry.norm(new float[]{pt[i][0] - pt[i - 1][0], pt[i][1] - pt[i - 1][1], pt[i][2] - pt[i - 1][2]});
            float len = ArGeometry.dist(pt[i - 1], pt[i]);
            int cnt = nTrozos(len);
            for (int k = 0; k < cnt; k++) { h ^= lodTrozo(pt[i - 1], d, len, 0, 0, k, cnt, cam) + 5; h *= 0x100000001b3L; }
        }
        return h;
    }

    /** Hash FNV de la configuración de pieza y montaje. */
    static long firmaCfg(Cfg c) {
        // A null config hashes to 0. Lengths are rounded to the millimetre and rod spacing to the
        // centimetre. Portal height and spacing count only for portals, so they do not disturb the
        // hash of other mounts.
        if (c == null) return 0L;
        long h = 1469598103934665603L ^ (c.tipo == null ? 0 : c.tipo.hashCode());
        h *= 0x100000001b3L;
        for (float v : new float[]{c.w, c.grosor, c.sep, c.sepPared, c.sepTecho, c.cuelgue,
                c.portico ? c.porticoAlt : 0f, c.portico ? c.porticoCada : 0f, c.nivelBajo ? 1f : 0f}) {
            h ^= Math.round(v * 1000f);
            h *= 0x100000001b3L;
        }
        h ^= c.centrado ? 1 : 2; h *= 0x100000001b3L;
        h ^= c.colgada ? 3 : 4;  h *= 0x100000001b3L;
        h ^= c.corrugado ? 5 : 6; h *= 0x100000001b3L;
        if (c.varilla != null) {
            h ^= c.varilla.nombre.hashCode(); h *= 0x100000001b3L;
            h ^= c.varilla.n;                 h *= 0x100000001b3L;
            h ^= Math.round(c.varilla.cadaM * 100f); h *= 0x100000001b3L;
        }
        return h;
    }

    /**
     * Same as the full build with no branch-join data.
     */
    static Resultado build(ArGeometry.MeshBuilder tris, ArGeometry.MeshBuilder lines, float[][] pts, float[][] normales,
            boolean[] curvas, Cfg cfg, float[] cam) {
        return build(tris, lines, pts, normales, curvas, cfg, cam, null);
    }

    /**
     * Cleans the route into segments, then emits every visible chunk of each one. Supports follow
     * only for straight segments, and sphere elbows are added afterwards for tubes.
     */
    static Resultado build(ArGeometry.MeshBuilder tris, ArGeometry.MeshBuilder lines, float[][] pts, float[][] normales,
            boolean[] curvas, Cfg cfg, float[] cam, Ent ent) {
        Resultado res = new Resultado();
        List<Tramo> tramos = preparar(pts, normales, curvas, cfg);
        Ctx ctx = new Ctx(tris, lines, cfg, res);
        ctx.ent = ent;
        res.tramos = tramos.size();
        for (int i = 0; i < tramos.size(); i++) {
            Tramo t = tramos.get(i);
            ctx.t = t;
            ctx.f = t.f;
            ctx.primerTramo = i == 0;
            ctx.ultimoTramo = i == tramos.size() - 1;
            // Chunks cover the extended length. Example: len 3 with e0 = e1 = 0.1 gives total 3.2
            // and 2 chunks, at local x [-1.6, 0] and [0, 1.6], with the frame origin at the
            // segment centre.
            float total = t.len + t.e0 + t.e1;
            int n = nTrozos(total);
            for (int k = 0; k < n; k++) {
                int lod = lodTrozo(t.a, t.dir, t.len, t.e0, t.e1, k, n, cam);
                // Chunks beyond MAX_DIST are neither emitted nor counted.
                if (lod < 0) continue;
                ctx.lod = lod;
                // Edge lines are drawn only at level 0; emitSoportes clears this flag, so it is
                // set again for every chunk.
                ctx.contorno = lod == 0;
                ctx.primerTrozo = k == 0;
                ctx.ultimoTrozo = k == n - 1;
                float ini = -t.len / 2f - t.e0 + k * total / n;
                float fin = -t.len / 2f - t.e0 + (k + 1) * total / n;
                res.lod[lod]++;
                res.trozos++;
                switch (cfg.tipo) {
                    case "rejiband":
                        emitRejiband(ctx, ini, fin);
                        break;
                    case "tubo":
                        emitTubo(ctx, ini, fin);
                        break;
                    case "canal":
                        emitCanal(ctx, ini, fin);
                        break;
                    case "chapa":
                        emitChapa(ctx, ini, fin);
                        break;
                    case "escalera":
                        emitEscalera(ctx, ini, fin);
                        break;
                    default:
                        emitGenerica(ctx, ini, fin);
                        break;
                }
            }
            // Arc pieces and prolongations get no supports; the first segment keeps its start
            // support.
            if (!t.arco && !t.prolong) {
                emitSoportes(ctx, i == 0, cam);
            }
        }
        if ("tubo".equals(cfg.tipo)) {
            // Esfera en cada codo del tubo.
            float radio = Math.max(0.008f, cfg.w / 2f) * 1.15f;
            for (int i = 0; i + 1 < tramos.size(); i++) {
                Tramo t0 = tramos.get(i);
                Tramo t1 = tramos.get(i + 1);
                float[] fin0 = t0.f.p(t0.len / 2f, 0f, 0f);
                float[] ini1 = t1.f.p(-t1.len / 2f, 0f, 0f);
                float[] codo = {(fin0[0] + ini1[0]) / 2f, (fin0[1] + ini1[1]) / 2f, (fin0[2] + ini1[2]) / 2f};
                int lod = lodPorDistancia(ArGeometry.dist(codo, cam));
                if (ArGeometry.dist(codo, cam) > MAX_DIST) continue;
                int seg = lod == 0 ? 16 : lod == 1 ? 10 : 6;
                int anillos = lod == 0 ? 10 : lod == 1 ? 6 : 4;
                ArGeometry.addEsfera(tris, codo, radio, C_TUBO, 1f, seg, anillos);
            }
        }
        // Vertex totals are read from the builders after all emission.
        res.verticesTri = tris.vertices();
        res.verticesLin = lines.vertices();
        return res;
    }

    private static float[] oscuro(float[] c) {
        // Edge-line colour at 45 % of the face colour.
        return new float[]{c[0] * 0.45f, c[1] * 0.45f, c[2] * 0.45f};
    }

    /** Caja en coordenadas locales del tramo (centro y semiejes); aristas solo con contorno. */
    private static void caja(Ctx ctx, float x, float y, float z, float hx, float hy, float hz, float[] color) {
        // Zero or negative half-extents emit nothing. Coordinates are local to the current frame,
        // and edges are drawn only when ctx.contorno is set.
        if (hx <= 0f || hy <= 0f || hz <= 0f) return;
        float[] centro = ctx.f.p(x, y, z);
        ArGeometry.addCaja(ctx.tris, centro, ctx.f.x, ctx.f.y, ctx.f.z, hx, hy, hz, color, 1f);
        if (ctx.contorno) {
            ArGeometry.addAristasCaja(ctx.lines, centro, ctx.f.x, ctx.f.y, ctx.f.z, hx, hy, hz, oscuro(color), 0.85f);
        }
    }

    /** Cilindro sin tapas entre dos puntos locales del tramo. */
    private static void cil(Ctx ctx, float x0, float y0, float z0, float x1, float y1, float z1, float r, int seg,
            float[] color) {
        // Builds a unit ring basis u, v around the axis in local space, using x as helper unless
        // the axis is close to x. seg quads become two triangles each with smooth radial normals,
        // and the ends stay open.
        float[] eje = ArGeometry.norm(new float[]{x1 - x0, y1 - y0, z1 - z0});
        float[] u = ArGeometry.norm(ArGeometry.cross(eje,
                Math.abs(eje[0]) < 0.9f ? new float[]{1f, 0f, 0f} : new float[]{0f, 1f, 0f}));
        float[] v = ArGeometry.cross(eje, u);
        float[][] radial = new float[seg + 1][];
        for (int k = 0; k <= seg; k++) {
            double ang = k * (2 * Math.PI) / seg;
            float c = (float) Math.cos(ang);
            float s = (float) Math.sin(ang);
            radial[k] = new float[]{u[0] * c + v[0] * s, u[1] * c + v[1] * s, u[2] * c + v[2] * s};
        }
        for (int k = 0; k < seg; k++) {
            float[] r0 = radial[k];
            float[] r1 = radial[k + 1];
            float[] a0 = ctx.f.p(x0 + r0[0] * r, y0 + r0[1] * r, z0 + r0[2] * r);
            float[] b0 = ctx.f.p(x1 + r0[0] * r, y1 + r0[1] * r, z1 + r0[2] * r);
            float[] a1 = ctx.f.p(x0 + r1[0] * r, y0 + r1[1] * r, z0 + r1[2] * r);
            float[] b1 = ctx.f.p(x1 + r1[0] * r, y1 + r1[1] * r, z1 + r1[2] * r);
            float[] n0 = ctx.f.d(r0[0], r0[1], r0[2]);
            float[] n1 = ctx.f.d(r1[0], r1[1], r1[2]);
            vert(ctx, a0, n0, color);
            vert(ctx, b0, n0, color);
            vert(ctx, b1, n1, color);
            vert(ctx, a0, n0, color);
            vert(ctx, b1, n1, color);
            vert(ctx, a1, n1, color);
        }
    }

    /**
     * Writes one opaque triangle vertex into the triangle builder.
     */
    private static void vert(Ctx ctx, float[] p, float[] n, float[] color) {
        ctx.tris.v(p[0], p[1], p[2], n[0], n[1], n[2], color[0], color[1], color[2], 1f);
    }

    /** Tapa circular perpendicular al eje x local. */
    private static void tapaX(Ctx ctx, float x, float sentido, float r, int seg, float[] color) {
        // A fan of seg triangles at local x, all with normal ±x as given by sentido.
        float[] centro = ctx.f.p(x, 0f, 0f);
        float[] normal = ctx.f.d(sentido, 0f, 0f);
        for (int k = 0; k < seg; k++) {
            double a0 = k * (2 * Math.PI) / seg;
            double a1 = (k + 1) * (2 * Math.PI) / seg;
            float[] p0 = ctx.f.p(x, (float) Math.cos(a0) * r, (float) Math.sin(a0) * r);
            float[] p1 = ctx.f.p(x, (float) Math.cos(a1) * r, (float) Math.sin(a1) * r);
            vert(ctx, centro, normal, color);
            vert(ctx, p0, normal, color);
            vert(ctx, p1, normal, color);
        }
    }

    /** Si la posición x cae en el trozo [ini, fin) (el último trozo incluye su final). */
    private static boolean enTrozo(Ctx ctx, float x, float ini, float fin) {
        // Half-open intervals with a 0.1 mm tolerance place a position on a chunk boundary in
        // exactly one chunk. With chunks [-1.6, 0) and [0, 1.6], x = 0 falls in the second, and x
        // = 1.6 is accepted only because that is the last chunk.
        return x >= ini - 0.0001f && (x < fin - 0.0001f || ctx.ultimoTrozo && x <= fin + 0.0001f);
    }

    /** Grapas del tubo corrugado: repartidas por el interior del tramo. */
    private static List<Float> posicionesGrapas(float len) {
        // Example: len 2.0 gives n = 3 and grips at -0.333 and 0.333, with none at the ends. Under
        // 1.2 m there is a single centred grip, provided the segment is longer than 0.2 m.
        int n = Math.max(1, (int) Math.floor(len / GRAPA_CADA));
        List<Float> out = new ArrayList<>();
        if (n == 1) {
            if (len > 0.2f) {
                out.add(0f);
            }
            return out;
        }
        for (int k = 1; k < n; k++) {
            out.add(-len / 2f + k * (len / n));
        }
        return out;
    }

    private static void emitTubo(Ctx ctx, float ini, float fin) {
        Cfg cfg = ctx.cfg;
        Tramo t = ctx.t;
        // The radius is at least 8 mm; the side count drops from 24 to 12 to 8 with distance.
        float r = Math.max(0.008f, cfg.w / 2f);
        int seg = ctx.lod == 0 ? 24 : ctx.lod == 1 ? 12 : 8;
        cil(ctx, ini, 0f, 0f, fin, 0f, 0f, r, seg, C_TUBO);
        // Dark end caps at 82 % radius appear only at the two ends of the whole route.
        if (ctx.primerTramo && ctx.primerTrozo) {
            tapaX(ctx, ini, -1f, r * 0.82f, seg, C_CAP);
        }
        if (ctx.ultimoTramo && ctx.ultimoTrozo) {
            tapaX(ctx, fin, 1f, r * 0.82f, seg, C_CAP);
        }
        if (ctx.lod == 0 && cfg.corrugado) {
            // Anillos del corrugado cada 4 cm.
            for (float x = (float) Math.ceil((t.len / 2f + ini) / 0.04f) * 0.04f - t.len / 2f; x < fin; x += 0.04f) {
                cil(ctx, x - 0.005f, 0f, 0f, x + 0.005f, 0f, 0f, r * 1.09f, 12, C_TUBO);
            }
        }
        if (ctx.lod <= 1) {
            // Clamp and grip positions are computed over the whole segment and filtered by
            // enTrozo, so each is drawn once. Arc pieces get none, and levels above 1 skip them.
            List<Float> posiciones = t.arco ? new ArrayList<>()
                    : cfg.corrugado ? posicionesGrapas(t.len) : abrazaderasDeTramo(t.len, cfg.abrazaderaCada, ABRAZADERA_EXTREMO);
            for (float x : posiciones) {
                if (!enTrozo(ctx, x, ini, fin)) continue;
                cil(ctx, x - 0.006f, 0f, 0f, x + 0.006f, 0f, 0f, r * 1.25f, seg, C_ACC);
                // The stem runs from just under the tube (-1.1r) to the surface at -(r + hueco);
                // it is omitted for gaps of 2 mm or less.
                if (t.so != null && t.so.hueco > 0.002f) {
                    float yA = -r * 1.1f;
                    float yB = -(r + t.so.hueco);
                    ArGeometry.addCaja(ctx.tris, ctx.f.p(x, (yA + yB) / 2f, 0f), ctx.f.x, ctx.f.y, ctx.f.z,
                            0.008f, Math.abs(yA - yB) / 2f, 0.008f, C_ACC, 1f);
                }
            }
        }
    }

    private static void emitRejiband(Ctx ctx, float ini, float fin) {
        Cfg cfg = ctx.cfg;
        Tramo t = ctx.t;
        float w = cfg.w;
        float grosor = cfg.grosor;
        boolean mirror = t.mirror;
        float desp = t.desp;
        // At the far level the tray is a 4 mm floor slab plus two thin top-edge rods.
        if (ctx.lod >= 2) {
            caja(ctx, (ini + fin) / 2f, Y(mirror, desp, grosor, 0.002f), 0f, (fin - ini) / 2f, 0.002f, w / 2f, C_GALV);
            for (float lado : new float[]{-0.5f, 0.5f}) {
                float y = Y(mirror, desp, grosor, grosor);
                float z = lado * w;
                cil(ctx, ini, y, z, fin, y, z, 0.006f, 4, C_GALV);
            }
            return;
        }
        int seg = ctx.lod == 0 ? 6 : 4;
        float[] hueco = huecoEn(ctx);
        // Floor wires at fixed fractions of the width: four at level 0 and three at level 1.
        float[] hilos = ctx.lod == 0 ? new float[]{-0.5f, -0.17f, 0.17f, 0.5f} : new float[]{-0.5f, 0f, 0.5f};
        // Hilos longitudinales del fondo.
        for (float h : hilos) {
            float y = Y(mirror, desp, grosor, 0f);
            float z = h * w;
            cil(ctx, ini, y, z, fin, y, z, 0.004f, seg, C_GALV);
        }
        // Hilos superiores de las alas, cortados en el hueco de un entronque.
        for (float lado : new float[]{-0.5f, 0.5f}) {
            float y = Y(mirror, desp, grosor, grosor);
            float z = lado * w;
            // Only the top wire on the notch side (sign of hueco[2] matching lado) is split around
            // the notch. Bolt blocks mark both notch edges, two per edge for sides about 10 cm or
            // taller, one otherwise.
            if (hueco != null && hueco[2] * lado > 0f) {
                float centro = hueco[0];
                float ancho = hueco[1];
                float h0 = centro - ancho / 2f;
                float h1 = centro + ancho / 2f;
                if (h0 > ini) {
                    cil(ctx, ini, y, z, Math.min(fin, h0), y, z, 0.006f, seg, C_GALV);
                }
                if (h1 < fin) {
                    cil(ctx, Math.max(ini, h1), y, z, fin, y, z, 0.006f, seg, C_GALV);
                }
                int nTornillos = grosor >= 0.099999f ? 2 : 1;
                for (float x : new float[]{h0, h1}) {
                    if (!enTrozo(ctx, x, ini, fin)) continue;
                    for (int k = 0; k < nTornillos; k++) {
                        float yT = (nTornillos == 1 ? 0.55f : 0.3f + k * 0.45f) * grosor;
                        caja(ctx, x, yT, z, 0.015f, 0.011f, 0.003f, C_ACC);
                    }
                }
            } else {
                cil(ctx, ini, y, z, fin, y, z, 0.006f, seg, C_GALV);
            }
        }
        // Hilos transversales y montantes de las alas.
        float paso = ctx.lod == 0 ? REJIBAND_PASO0 : REJIBAND_PASO1;
        // Crosswires divide the segment length evenly, ignoring extensions, so their positions do
        // not depend on chunking. Example: len 1.05 at level 0 gives n = 10, spaced 0.105 m.
        int n = Math.max(1, (int) Math.floor(t.len / paso));
        float esp = t.len / n;
        for (int k = 0; k <= n; k++) {
            float x = -t.len / 2f + k * esp;
            if (!enTrozo(ctx, x, ini, fin)) continue;
            cil(ctx, x, Y(mirror, desp, grosor, 0f), -w / 2f, x, Y(mirror, desp, grosor, 0f), w / 2f,
                    0.004f, seg, C_GALV);
            if (ctx.lod == 0) {
                for (float lado : new float[]{-0.5f, 0.5f}) {
                    // Side uprights are drawn at level 0 except within 5 mm of the notch on its
                    // side.
                    if (hueco == null || !(hueco[2] * lado > 0f) || !(Math.abs(x - hueco[0]) < hueco[1] / 2f + 0.005f)) {
                        float z = lado * w;
                        cil(ctx, x, Y(mirror, desp, grosor, 0f), z, x, Y(mirror, desp, grosor, grosor), z,
                                0.004f * 0.8f, 4, C_GALV);
                    }
                }
            }
        }
    }

    /** Hueco de entronque que cae en este tramo: {x local, ancho, lado (±1)}, o null. */
    private static float[] huecoEn(Ctx ctx) {
        // Arc pieces and prolongations never carry a notch.
        Ent ent = ctx.ent;
        if (ent == null || ent.huecoP.isEmpty() || ctx.t.arco || ctx.t.prolong) {
            return null;
        }
        for (int i = 0; i < ent.huecoP.size(); i++) {
            float[] rel = sub(ent.huecoP.get(i), ctx.f.o);
            float x = ArGeometry.dot(rel, ctx.f.x);
            float ancho = ent.huecoAncho.get(i).floatValue();
            // Takes the first notch whose projection lies within half the length plus the notch
            // width of the centre and whose sideways distance from the axis is under 0.7 m. The
            // side is the sign of the child direction on the frame's z.
            if (Math.abs(x) > ctx.t.len / 2f + ancho || ArGeometry.len(add(rel, ctx.f.x, -x)) > 0.7f) continue;
            return new float[]{x, ancho, ArGeometry.dot(ent.huecoDir.get(i), ctx.f.z) > 0f ? 1f : -1f};
        }
        return null;
    }

    private static void emitEscalera(Ctx ctx, float ini, float fin) {
        Cfg cfg = ctx.cfg;
        Tramo t = ctx.t;
        float w = cfg.w;
        float grosor = cfg.grosor;
        float semiLargo = (fin - ini) / 2f;
        float centro = (ini + fin) / 2f;
        // Side rails are 20 mm thick boxes just inside each edge, running the full side height.
        for (float lado : new float[]{-1f, 1f}) {
            float semiAlto = grosor / 2f;
            caja(ctx, centro, semiAlto, lado * (w / 2f - 0.01f), semiLargo, semiAlto, 0.01f, C_GALV);
        }
        // At the far level a thin plate replaces the rungs.
        if (ctx.lod >= 2) {
            caja(ctx, centro, 0.002f, 0f, semiLargo, 0.002f, w / 2f - 0.02f, C_GALV);
            return;
        }
        // Rungs at about 0.28 m, stretched to divide the segment evenly and including both ends.
        // Example: len 1.0 gives n = 3 and four rungs spaced 0.333 m.
        int n = Math.max(1, (int) Math.floor(t.len / ESCALERA_PASO));
        float paso = t.len / n;
        for (int k = 0; k <= n; k++) {
            float x = -t.len / 2f + k * paso;
            if (enTrozo(ctx, x, ini, fin)) {
                caja(ctx, x, 0.0075f, 0f, 0.01f, 0.0075f, w / 2f - 0.02f, C_GALV);
            }
        }
    }

    private static void emitChapa(Ctx ctx, float ini, float fin) {
        Cfg cfg = ctx.cfg;
        float w = cfg.w;
        float grosor = cfg.grosor;
        float largo = fin - ini;
        float semiLargo = largo / 2f;
        float centro = (ini + fin) / 2f;
        // The slotted floor is drawn only at level 0, and only for widths of at least 7 cm on
        // chunks longer than 6 cm; otherwise the floor is a solid 6 mm plate.
        if (ctx.lod == 0 && w >= 0.07f && largo > 0.06f) {
            emitFondoPerforado(ctx, ini, fin);
        } else {
            caja(ctx, centro, 0.003f, 0f, semiLargo, 0.003f, w / 2f, C_GALV);
        }
        // Walls are 6 mm thick; at levels 0 and 1 each also gets a 2 cm inward lip at the top.
        for (float lado : new float[]{-1f, 1f}) {
            float semiAlto = grosor / 2f;
            float semiAncho = w / 2f;
            caja(ctx, centro, semiAlto, lado * (semiAncho - 0.003f), semiLargo, semiAlto, 0.003f, C_GALV);
            if (ctx.lod <= 1) {
                caja(ctx, centro, grosor - 0.003f, lado * (semiAncho - 0.016f), semiLargo, 0.003f, 0.01f, C_GALV);
            }
        }
    }

    /** Fondo de chapa con filas de ranuras al tresbolillo (paso 5 cm). */
    private static void emitFondoPerforado(Ctx ctx, float ini, float fin) {
        // Across the width: 12 mm solid borders, rows of 7 mm slot strips every 5 cm centred in
        // the usable width, and solid strips between rows. Example: w 0.2 gives usable 0.176, 3
        // rows and a margin of 0.038, so row centres are at -0.05, 0 and 0.05.
        float w = ctx.cfg.w;
        float zPrev = -w / 2f;
        float zBorde = zPrev + 0.012f;
        float zMax = w / 2f;
        float util = zMax - 0.012f - zBorde;
        int filas = Math.max(1, (int) Math.floor(util / 0.05f));
        float margen = (util - (filas - 1) * 0.05f) / 2f;
        for (int i = 0; i < filas; i++) {
            float zc = zBorde + margen + i * 0.05f;
            float z0 = zc - 0.0035f;
            float z1 = zc + 0.0035f;
            if (z0 > zPrev + 0.0001f) {
                caja(ctx, (ini + fin) / 2f, 0.003f, (zPrev + z0) / 2f, (fin - ini) / 2f, 0.003f, (z0 - zPrev) / 2f, C_GALV);
            }
            float fase = i % 2 == 0 ? 0f : 0.025f;
            // Along a row, bars from x+1.25 cm to x+3.75 cm alternate with 2.5 cm holes, and odd
            // rows are shifted by 2.5 cm. The grid is in segment coordinates, so the pattern
            // continues across chunks. The index range is padded by one, and each bar is clipped
            // to the chunk.
            int kIni = (int) Math.floor((ini - fase) / 0.05f) - 1;
            int kFin = (int) Math.ceil((fin - fase) / 0.05f) + 1;
            for (int k = kIni; k <= kFin; k++) {
                float x = fase + k * 0.05f;
                float xa = Math.max(x + 0.0125f, ini);
                float xb = Math.min(x + 0.05f - 0.0125f, fin);
                if (xb > xa + 0.0001f) {
                    caja(ctx, (xa + xb) / 2f, 0.003f, zc, (xb - xa) / 2f, 0.003f, 0.0035f, C_GALV);
                }
            }
            zPrev = z1;
        }
        if (zMax > zPrev + 0.0001f) {
            caja(ctx, (ini + fin) / 2f, 0.003f, (zPrev + zMax) / 2f, (fin - ini) / 2f, 0.003f, (zMax - zPrev) / 2f, C_GALV);
        }
    }

    private static void emitCanal(Ctx ctx, float ini, float fin) {
        Cfg cfg = ctx.cfg;
        float w = cfg.w;
        float grosor = cfg.grosor;
        float semiLargo = (fin - ini) / 2f;
        float centro = (ini + fin) / 2f;
        // The wall is capped at 4 mm. The body spans from -grosor/2 to grosor/2 - pared, and the
        // lid fills the last pared to grosor/2. For grosor 0.042 the lid is 4 mm thick.
        float pared = Math.min(0.004f, grosor / 3f);
        float semiTapa = pared / 2f;
        float semiCuerpo = grosor / 2f - semiTapa;
        float semiAncho = w / 2f;
        caja(ctx, centro, -pared / 2f, 0f, semiLargo, semiCuerpo, semiAncho, C_CANAL);
        caja(ctx, centro, semiCuerpo, 0f, semiLargo, semiTapa, semiAncho, C_TAPA);
    }

    private static void emitGenerica(Ctx ctx, float ini, float fin) {
        // A plain 4 cm tall slab resting on the axis, for types without their own emitter.
        caja(ctx, (ini + fin) / 2f, 0.02f, 0f, (fin - ini) / 2f, 0.02f, ctx.cfg.w / 2f, C_GALV);
    }

    /** Pórticos: travesaño bajo la bandeja, patas al suelo y, en LOD 0, placa con pernos. */
    private static void emitPorticos(Ctx ctx, Cfg cfg, Tramo t, Off so, int lod) {
        // The frame's height is the offset, so the legs reach the floor at local y = -alto.
        if (lod >= 2) return;
        float alto = so.off;
        float w = cfg.w;
        float pata = alto - 0.041f;
        // Frames are skipped when the height is 61 mm or less, or, on the top tier, when the legs
        // would be under 10 cm.
        if (alto <= 0.061f || (pata < 0.1f && !cfg.nivelBajo)) return;
        // One frame per span, each centred in an equal share of the segment. Example: len 7 with
        // spacing 3 gives n = 3 and x ≈ -2.33, 0 and 2.33.
        int n = Math.max(1, (int) Math.ceil(t.len / cfg.porticoCada - 1e-06));
        for (int k = 0; k < n; k++) {
            float x = -t.len / 2f + (k + 0.5f) * (t.len / n);
            float semi = w / 2f + 0.05f;
            // Crossbeam of 41 mm section just under the tray, reaching 5 cm plus one beam width
            // beyond each side; the legs stand at its ends.
            caja(ctx, x, -0.0205f, 0f, 0.0205f, 0.0205f, semi + 0.041f, C_ACC);
            // En los niveles inferiores las patas ya las pone el nivel de arriba.
            float[] lados = cfg.nivelBajo ? new float[0] : new float[]{-1f, 1f};
            for (float lado : lados) {
                float z = (semi + 0.0205f) * lado;
                float mitad = pata / 2f;
                caja(ctx, x, -0.041f - mitad, z, 0.0205f, mitad, 0.0205f, C_ACC);
                if (lod == 0) {
                    float suelo = -alto;
                    caja(ctx, x, suelo + 0.004f, z, 0.06f, 0.004f, 0.06f, C_ACC);
                    for (float sx : new float[]{-1f, 1f}) {
                        for (float sz : new float[]{-1f, 1f}) {
                            caja(ctx, x + sx * 0.12f * 0.38f, suelo + 0.008f + 0.007f,
                                    z + sz * 0.12f * 0.38f, 0.006f, 0.007f, 0.006f, C_GALV);
                        }
                    }
                }
            }
        }
    }

    private static void emitSoportes(Ctx ctx, boolean primero, float[] cam) {
        Cfg cfg = ctx.cfg;
        Tramo t = ctx.t;
        Off so = t.so;
        // Centred profiles and segments with no surface offset get no supports.
        if (cfg.centrado || so == null) return;
        float dist = ArGeometry.dist(ctx.f.p(0f, 0f, 0f), cam);
        if (dist - t.len / 2f > MAX_DIST) return;
        // The level uses the distance to the centre minus half the length as a cheap nearest-point
        // estimate.
        int lod = lodPorDistancia(Math.max(0f, dist - t.len / 2f));
        float w = cfg.w;
        float grosor = cfg.grosor;
        ctx.contorno = false;
        if (so.portico) {
            emitPorticos(ctx, cfg, t, so, lod);
            return;
        }
        // Hung trays, and sheet trays on a surface whose y is not steeply up (walls, ceilings),
        // use the rod spacing; other mounts use 1.5 m. Example: len 3 at 1.5 gives n = 2.
        int n = soportesPorTramo(t.len,
                !so.colgada && (!"chapa".equals(cfg.tipo) || !(t.y[1] <= 0.7f)) ? 1.5f : cfg.varilla.cadaM);
        List<Float> posiciones = new ArrayList<>();
        // Positions divide the segment into n gaps. The start position is skipped unless this is
        // the first segment or it follows an arc, since the previous segment's last support
        // already stands at the shared vertex. Example: -1.5, 0, 1.5 becomes 0, 1.5.
        for (int i = (!primero && !t.trasArco) ? 1 : 0; i <= n; i++) {
            float x = -t.len / 2f + i * (t.len / n);
            // Next to a bend, the end support moves 0.15 m (0.3 m for sheet trays) from the arc,
            // capped at half the segment length.
            if (i == 0 && t.trasArco) {
                x = -t.len / 2f + Math.min(separacionADoblez(cfg), t.len / 2f);
            }
            if (i == n && t.antesArco) {
                x = t.len / 2f - Math.min(separacionADoblez(cfg), t.len / 2f);
            }
            posiciones.add(x);
        }
        if (ctx.ent != null) {
            // Soportes de refuerzo junto a los entronques.
            for (float[] extra : ctx.ent.extras) {
                float[] rel = sub(extra, ctx.f.o);
                float x = ArGeometry.dot(rel, ctx.f.x);
                float[] resto = add(add(rel, ctx.f.x, -x), ctx.f.y, -ArGeometry.dot(rel, ctx.f.y));
                // An extra is kept only if it projects within the segment and lies within 0.3 m of
                // the axis once its height along y is ignored.
                if (Math.abs(x) <= t.len / 2f && ArGeometry.len(resto) < 0.3f) {
                    posiciones.add(x);
                }
            }
            // Sin soportes dentro de la zona libre del entronque.
            for (int i = posiciones.size() - 1; i >= 0; i--) {
                float[] pt = ctx.f.p(posiciones.get(i), 0f, 0f);
                for (int j = 0; j < ctx.ent.libreP.size(); j++) {
                    float[] rel = sub(pt, ctx.ent.libreP.get(j));
                    float h = ArGeometry.dot(rel, t.y);
                    if (ArGeometry.len(add(rel, t.y, -h)) < ctx.ent.libreR.get(j).floatValue()) {
                        posiciones.remove(i);
                        break;
                    }
                }
            }
        }
        for (float x : posiciones) {
            ctx.res.soportes++;
            if (so.colgada) {
                // Varillas roscadas al techo y perfil bajo la bandeja.
                float r = "M8".equals(cfg.varilla.nombre) ? 0.004f : 0.005f;
                float largo = grosor + cfg.cuelgue;
                int nv = cfg.varilla.n;
                for (int k = 0; k < nv; k++) {
                    float z;
                    if (nv == 1) {
                        z = 0f;
                    } else {
                        float semi = w / 2f + 0.02f;
                        z = -semi + k * (semi * 2f) / (nv - 1);
                    }
                    int seg = lod == 0 ? 8 : 5;
                    cil(ctx, x, -0.02f, z, x, largo, z, r, seg, C_GALV);
                    ctx.res.varillas++;
                    caja(ctx, x, largo - 0.002f, z, 0.025f, 0.002f, 0.025f, C_ACC);
                    if (lod == 0) {
                        caja(ctx, x, -0.02f, z, 0.009f, 0.004f, 0.009f, C_ACC);
                        caja(ctx, x, largo - 0.012f, z, 0.009f, 0.004f, 0.009f, C_ACC);
                    }
                }
                if (nv > 1) {
                    caja(ctx, x, -0.0125f, 0f, 0.015f, 0.0125f, w / 2f + 0.03f, C_ACC);
                } else {
                    caja(ctx, x, -0.006f, 0f, 0.025f, 0.006f, 0.03f, C_ACC);
                }
            } else if (so.flip) {
                // Estribo en U apoyado en el techo.
                float alto = grosor + so.hueco;
                float semi = w / 2f;
                caja(ctx, x, -0.003f, 0f, 0.0125f, 0.003f, semi + 0.007f, C_ACC);
                for (float lado : new float[]{-1f, 1f}) {
                    float mitad = alto / 2f;
                    caja(ctx, x, mitad, lado * (semi + 0.004f), 0.0125f, mitad, 0.003f, C_ACC);
                }
                caja(ctx, x, alto - 0.002f, 0f, 0.0125f, 0.002f, semi + 0.01f, C_ACC);
            } else if (t.y[1] > 0.7f) {
                // Apoyo sobre el suelo con topes laterales.
                float h = Math.max(0.01f, so.hueco);
                float base = -h;
                float semi = w / 2f;
                caja(ctx, x, base / 2f, 0f, 0.0205f, h / 2f, semi + 0.05f, C_ACC);
                for (float lado : new float[]{-1f, 1f}) {
                    caja(ctx, x, 0.006f, (semi + 0.006f) * lado, 0.015f, 0.006f, 0.009f, C_ACC);
                    caja(ctx, x, base + 0.002f, lado * (semi + 0.03f), 0.006f, 0.002f, 0.006f, C_CAP);
                }
            } else {
                // Ménsula a pared.
                float hueco = so.hueco;
                caja(ctx, x, -0.003f, 0f, 0.0125f, 0.003f, w / 2f, C_ACC);
                if (hueco > 0.006f) {
                    caja(ctx, x, -(hueco + 0.006f) / 2f, 0f, 0.0125f, (hueco - 0.006f) / 2f, 0.01f, C_ACC);
                }
                caja(ctx, x, -hueco + 0.002f, 0f, 0.0125f, 0.002f, 0.03f, C_ACC);
            }
        }
    }

    /** Altura local de la rejiband; con volteo se refleja sobre el grosor y se desplaza. */
    private static float Y(boolean mirror, float desp, float grosor, float y) {
        // Mirrored heights are desp + 2·grosor - y. With grosor 0.06 and desp -0.06, y = 0 maps to
        // 0.06 and y = grosor maps to 0.
        if (mirror) {
            return desp + grosor * 2f - y;
        }
        return y;
    }

    /** Separación de abrazaderas por diámetro: 1 m hasta ø25, 0,9 m por encima. */
    static float abrazaderaCadaPorDiametro(int diametroMm) {
        // Example: 25 mm gives 1.0 m and 32 mm gives 0.9 m.
        return diametroMm <= 25 ? 1.0f : 0.9f;
    }

    static int lodPorDistancia(float d) {
        // Bounds are exclusive: exactly 2.5 m gives level 1 and exactly 6 m gives level 2.
        if (d < LOD0_M) {
            return 0;
        }
        if (d < LOD1_M) {
            return 1;
        }
        return 2;
    }

    static float refuerzoEntronqueM(float w) {
        // The tolerance keeps a 200 mm width stored as a float in the 0.3 m band.
        if (w <= 0.200001f) {
            return 0.3f;
        }
        return 0.4f;
    }

    /**
     * Per-build mutable state shared by the emitters. build sets the segment, frame and route-end
     * flags for each segment, then the level, contorno and chunk-end flags for each chunk.
     * emitSoportes overwrites contorno, which the chunk loop resets.
     */
    private static final class Ctx {
        boolean contorno;
        Ent ent;
        Frame f;
        int lod;
        boolean primerTramo;
        boolean primerTrozo;
        Tramo t;
        boolean ultimoTramo;
        boolean ultimoTrozo;
        final ArGeometry.MeshBuilder tris;
        final ArGeometry.MeshBuilder lines;
        final Cfg cfg;
        final Resultado res;

        Ctx(ArGeometry.MeshBuilder tris, ArGeometry.MeshBuilder lines, Cfg cfg, Resultado res) {
            this.tris = tris;
            this.lines = lines;
            this.cfg = cfg;
            this.res = res;
        }
    }
}
