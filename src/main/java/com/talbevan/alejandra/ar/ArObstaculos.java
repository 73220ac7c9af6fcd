package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obstáculos de la pantalla de AR. Mientras hay tramos, cada frame nuevo de profundidad arma una
 * {@link ObstaculosDetector.Entrada} (profundidad, confianza, intrínsecos, pose, los tramos de
 * los ramales con sus normales y la separación del material) y la analiza en una
 * {@link RanuraTrabajo}, fuera del hilo del GL. La rueda lista los candidatos visibles de
 * {@code ultimo()} para confirmarlos con una acción (esquivar, debajo, sujetar), descartarlos, o
 * liberar los ya confirmados. Un obstáculo confirmado queda en su ramal (Ramal.obstaculos) como
 * un punto en su centro, que se mueve con el bloque, y su {@link Desvios.Obs} en {@code auto};
 * {@link #desviar} lleva la polilínea del ramal a su alrededor.
 */
final class ArObstaculos {

    static final String[] ACCIONES = {"esquivar", "debajo", "sujetar"};
    static final String[] ACCION_TEXTO = {"Esquivar por un lado", "Pasar por debajo", "Sujetar a él"};
    /** Saliente mínimo sin material elegido (el de ObstaculosDetector.Entrada). */
    static final float SEP_SIN_MATERIAL = 0.02f;

    final ObstaculosDetector detector = new ObstaculosDetector();
    private final RanuraTrabajo<ObstaculosDetector.Resultado> ranura;
    private final List<Ramales.Ramal> ramales;
    /** El cerrojo de quien edita las rutas: con él se leen los tramos y se cambian los obstáculos. */
    private final Object cerrojo;
    private final ObstaculosDetector.Entrada entrada = new ObstaculosDetector.Entrada();
    /** Ids de candidatos ya confirmados o descartados (ultimo() los trae hasta el análisis siguiente). */
    private final Set<Integer> atendidos = new HashSet<>();
    /** Id del detector de cada obstáculo confirmado en esta sesión, para liberarlo. */
    private final Map<Ramales.Pt, Integer> ids = new IdentityHashMap<>();
    private int visibles = -1;

    ArObstaculos(List<Ramales.Ramal> ramales, Object cerrojo, RanuraTrabajo<ObstaculosDetector.Resultado> ranura) {
        this.ramales = ramales;
        this.cerrojo = cerrojo;
        this.ranura = ranura;
    }

    // ------------------------------------------------------------------ frame (hilo del GL)

    /** Medio ancho del material vigente (m), para apartarse al esquivar. */
    private float semiMaterial;

    /**
     * Un frame nuevo de profundidad: si la ranura está libre, copia el cuadro y los tramos a la
     * entrada y lanza el análisis. {@code cfg} es el material vigente (null sin material).
     * Devuelve si se lanzó.
     */
    boolean frame(CuadroProf prof, long tNs, ArMateriales.Cfg cfg) {
        synchronized (cerrojo) {
            ObstaculosDetector.Resultado r = ranura.tomar();
            if (r != null && r.visibles() != visibles) {
                visibles = r.visibles();
                ArLog.d(String.format(Locale.US, "AR obstaculos visibles=%d candidatos=%d cobertura=%.2f analisis=%d omitidos=%d",
                        visibles, r.cands.size(), r.cobertura, r.analisis, r.omitidos));
            }
            // La entrada es del trabajo mientras la ranura está ocupada.
            if (ranura.ocupada()) return false;
            ObstaculosDetector.Entrada e = entrada;
            int n = 0;
            for (Ramales.Ramal rm : ramales) n += Math.max(0, rm.puntos.size() - 1);
            if (e.tramos.length < n) e.tramos = new ObstaculosDetector.Tramo[n];
            n = 0;
            float[] normal = null;
            for (Ramales.Ramal rm : ramales) {
                for (int i = 0; i + 1 < rm.puntos.size(); i++) {
                    Ramales.Pt a = rm.puntos.get(i), b = rm.puntos.get(i + 1);
                    ObstaculosDetector.Tramo t = new ObstaculosDetector.Tramo();
                    t.id = rm.id + "#" + i;
                    double[] nr = a.n != null ? a.n : b.n, pa = a.xyz(), pb = b.xyz();
                    t.valido = nr != null;
                    for (int k = 0; k < 3; k++) {
                        t.a[k] = (float) pa[k];
                        t.b[k] = (float) pb[k];
                        if (nr != null) t.n[k] = (float) nr[k];
                    }
                    if (normal == null && t.valido) normal = t.n;
                    e.tramos[n++] = t;
                }
            }
            if (normal == null) return false;
            e.nTramos = n;
            int px = prof.w * prof.h;
            if (e.mm == null || e.mm.length < px) e.mm = new short[px];
            System.arraycopy(prof.mm, 0, e.mm, 0, px);
            if (prof.conf.length < px) e.conf = null;
            else {
                if (e.conf == null || e.conf.length < px) e.conf = new byte[px];
                System.arraycopy(prof.conf, 0, e.conf, 0, px);
            }
            e.w = prof.w;
            e.h = prof.h;
            e.fx = prof.k.fx;
            e.fy = prof.k.fy;
            e.cx = prof.k.cx;
            e.cy = prof.k.cy;
            System.arraycopy(prof.cam, 0, e.cam, 0, 16);
            e.tNs = tNs;
            e.sepMaterial = cfg == null ? SEP_SIN_MATERIAL : ArMateriales.offsetSuperficie(cfg, normal).hueco;
            semiMaterial = cfg == null ? 0 : cfg.w / 2;
            return ranura.lanzar(() -> detector.analizar(e));
        }
    }

    // ------------------------------------------------------------------ rueda (hilo de la UI)

    /** Candidatos visibles y no ignorables aún sin atender, los más cercanos primero. */
    List<ObstaculosDetector.Cand> ofrecidos() {
        synchronized (cerrojo) {
            List<ObstaculosDetector.Cand> out = new ArrayList<>();
            ObstaculosDetector.Resultado r = detector.ultimo();
            if (r != null) for (ObstaculosDetector.Cand c : r.cands)
                if (c.visible && !ObstaculosDetector.CLASE_IGNORABLE.equals(c.clase) && !atendidos.contains(c.id)) out.add(c);
            return out;
        }
    }

    private static final float[] COLOR_CANDIDATO = {1f, 0.7f, 0.1f};

    /** Los candidatos ofrecidos, cajas translúcidas en su sitio (cada frame, hilo del GL). */
    void dibujar(ArGeometry.MeshBuilder mb) {
        for (ObstaculosDetector.Cand c : ofrecidos())
            ArGeometry.addCaja(mb, c.c, c.ex, c.ey, c.ez, c.semi[0], c.semi[1], c.semi[2], COLOR_CANDIDATO, 0.35f);
    }

    /** Lo que se ofrece en la línea de estado, o null. */
    String oferta() {
        List<ObstaculosDetector.Cand> o = ofrecidos();
        return o.isEmpty() ? null : o.get(0).etiqueta() + ": confírmalo o descártalo en Herramientas › Obstáculos.";
    }

    /** Nivel de obstáculos: los candidatos ofrecidos ("c" + id) y los confirmados ("ramal#índice"). */
    List<RuedaMenu.Opcion> lista() {
        synchronized (cerrojo) {
            List<RuedaMenu.Opcion> out = new ArrayList<>();
            for (ObstaculosDetector.Cand c : ofrecidos())
                out.add(new RuedaMenu.Opcion("c" + c.id, "", c.etiqueta()).detalle(c.clase.replace('_', ' ')));
            for (Ramales.Ramal r : ramales)
                for (int k = 0; k < r.obstaculos.size(); k++) {
                    Desvios.Obs o = obs(r.obstaculos.get(k));
                    out.add(new RuedaMenu.Opcion(r.id + "#" + k, "", "Obstáculo en " + Ramales.etiqueta(r))
                            .detalle(o == null ? "" : o.accion));
                }
            return out;
        }
    }

    /** Lo que se puede hacer con la opción {@code ctx} de {@link #lista}: id "ctx/acción". */
    List<RuedaMenu.Opcion> acciones(String ctx) {
        List<RuedaMenu.Opcion> out = new ArrayList<>();
        for (int i = 0; i < ACCIONES.length; i++)
            out.add(new RuedaMenu.Opcion(ctx + "/" + ACCIONES[i], "", ACCION_TEXTO[i]).hoja(true));
        boolean cand = ctx.startsWith("c");
        out.add(new RuedaMenu.Opcion(ctx + (cand ? "/descartar" : "/liberar"), "",
                cand ? "Descartar: no es un obstáculo" : "Liberar: quitarlo de la ruta").hoja(true));
        return out;
    }

    /** Resumen del nivel. */
    String resumen() {
        synchronized (cerrojo) {
            int n = 0;
            for (Ramales.Ramal r : ramales) n += r.obstaculos.size();
            return ofrecidos().size() + " por confirmar · " + n + " en las rutas";
        }
    }

    /** Ejecuta "ctx/acción" de {@link #acciones}; devuelve el aviso. */
    String elegir(String arg) {
        synchronized (cerrojo) {
            int b = arg.lastIndexOf('/');
            if (b < 0) return "No disponible ahora.";
            String ctx = arg.substring(0, b), accion = arg.substring(b + 1);
            if (ctx.startsWith("c")) {
                ObstaculosDetector.Cand c = null;
                for (ObstaculosDetector.Cand x : ofrecidos()) if (ctx.equals("c" + x.id)) c = x;
                if (c == null) return "Ese obstáculo ya no está.";
                if ("descartar".equals(accion)) return descartar(c);
                return confirmar(c, accion);
            }
            int h = ctx.lastIndexOf('#');
            Ramales.Ramal r = h < 0 ? null : Ramales.porId(ramales, ctx.substring(0, h));
            int k = r == null ? -1 : Integer.parseInt(ctx.substring(h + 1));
            if (k < 0 || k >= r.obstaculos.size()) return "Ese obstáculo ya no está.";
            Ramales.Pt p = (Ramales.Pt) r.obstaculos.get(k);
            if ("liberar".equals(accion)) {
                r.obstaculos.remove(k);
                Integer id = ids.remove(p);
                if (id != null) detector.liberar(id);
                ArLog.d("AR obstaculo liberado en " + r.id);
                return "Obstáculo liberado: la ruta vuelve a ir recta.";
            }
            if (obs(p) == null) return "No disponible ahora.";
            obs(p).accion = accion;
            return "Obstáculo: " + accion + ".";
        }
    }

    /** Confirma el candidato en su ramal, con la acción elegida. */
    private String confirmar(ObstaculosDetector.Cand c, String accion) {
        Ramales.Ramal r = Ramales.porId(ramales, c.tramoId.substring(0, Math.max(0, c.tramoId.lastIndexOf('#'))));
        if (r == null) return "Su ramal ya no está.";
        Ramales.Pt p = new Ramales.Pt(c.c[0], c.c[1], c.c[2]);
        p.n = new double[]{c.ez[0], c.ez[1], c.ez[2]};
        // A lo largo del tramo va el lado corto si el largo lo cruza; al través, el otro.
        float largo = c.semi[0] * 2, corto = c.semi[1] * 2;
        float aLo = c.cruza ? corto : largo, traves = c.cruza ? largo : corto;
        // Al esquivar, el eje se aparta hasta que el borde del material libra el obstáculo.
        p.auto = new Desvios.Obs(0, 0.5, accion,
                "esquivar".equals(accion) ? c.dRecorrido + traves / 2 + semiMaterial : c.saliente, aLo);
        int antes = r.puntos.size();
        r.obstaculos.add(p);
        ids.put(p, c.id);
        atendidos.add(c.id);
        detector.confirmar(c.id);
        Desvios.Resultado d = desviar(r, puntos(r), null);
        ArLog.d(String.format(Locale.US, "AR obstaculo %d confirmado en %s (%s, %s): la ruta pasa de %d a %d puntos",
                c.id, r.id, c.clase, accion, antes, d.pts.length));
        return "✔ Obstáculo confirmado: " + accion + ".";
    }

    private String descartar(ObstaculosDetector.Cand c) {
        atendidos.add(c.id);
        detector.descartar(c.id);
        ArLog.d("AR obstaculo " + c.id + " descartado");
        return "Descartado.";
    }

    // ------------------------------------------------------------------ desvíos

    static Desvios.Obs obs(Object o) {
        return o instanceof Ramales.Pt && ((Ramales.Pt) o).auto instanceof Desvios.Obs ? (Desvios.Obs) ((Ramales.Pt) o).auto : null;
    }

    static float[][] puntos(Ramales.Ramal r) {
        float[][] p = new float[r.puntos.size()][];
        for (int i = 0; i < p.length; i++) {
            Ramales.Pt pt = r.puntos.get(i);
            p[i] = new float[]{(float) pt.x, (float) pt.y, (float) pt.z};
        }
        return p;
    }

    /**
     * La polilínea {@code p} del ramal (sus puntos, en orden) alrededor de sus obstáculos: cada uno
     * va al tramo y la fracción donde cae su punto ahora. Puede devolver los mismos arrays.
     */
    static Desvios.Resultado desviar(Ramales.Ramal r, float[][] p, float[][] nor) {
        List<Desvios.Obs> l = new ArrayList<>();
        for (Object o : r.obstaculos) {
            Desvios.Obs d = obs(o);
            double[] q = d == null ? null : Ramales.proyectarEnPolilinea(r.puntos, ((Ramales.Pt) o).xyz());
            if (q == null) continue;
            d.seg = (int) q[0];
            d.t = q[1];
            l.add(d);
        }
        return Desvios.aplicar(p, nor, l);
    }

    /** Las marcas por punto (curvas) llevadas a la polilínea desviada por su mapa. */
    static boolean[] remapear(boolean[] marcas, Desvios.Resultado d) {
        boolean[] out = new boolean[d.pts.length];
        for (int i = 0; i < marcas.length; i++) out[d.mapa[i]] = marcas[i];
        return out;
    }

    // ------------------------------------------------------------------ guardado

    /** JSON de un obstáculo del ramal (RamalesJson.Ser.obstaculo): su punto y, si lo tiene, su desvío. */
    static JSONObject json(Object op) {
        Ramales.Pt p = (Ramales.Pt) op;
        Desvios.Obs o = obs(op);
        try {
            JSONObject j = new JSONObject().put("x", Ramales.r3(p.x)).put("y", Ramales.r3(p.y)).put("z", Ramales.r3(p.z));
            if (o != null) j.put("tramo", o.seg).put("t", Ramales.r3(o.t)).put("accion", o.accion)
                    .put("dimension", Ramales.r3(o.dimension)).put("ancho", Ramales.r3(o.ancho));
            return j;
        } catch (JSONException e) {
            return null;
        }
    }

    /** RamalesJson no relee los obstáculos: se restauran aquí por el id del ramal. */
    static void restaurar(JSONArray guardados, List<Ramales.Ramal> rs) {
        for (int i = 0; guardados != null && i < guardados.length(); i++) {
            JSONObject jr = guardados.optJSONObject(i);
            Ramales.Ramal r = jr == null ? null : Ramales.porId(rs, jr.optString("id", ""));
            JSONArray os = r == null ? null : jr.optJSONArray("obstaculos");
            for (int k = 0; os != null && k < os.length(); k++) {
                JSONObject j = os.optJSONObject(k);
                if (j == null || Double.isNaN(j.optDouble("x"))) continue;
                Ramales.Pt p = new Ramales.Pt(j.optDouble("x"), j.optDouble("y"), j.optDouble("z"));
                if (j.has("accion")) p.auto = new Desvios.Obs(j.optInt("tramo"), j.optDouble("t", 0.5), j.optString("accion", "debajo"),
                        j.optDouble("dimension", 0.3), j.optDouble("ancho", 0));
                r.obstaculos.add(p);
            }
        }
    }
}
