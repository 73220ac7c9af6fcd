package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Materiales y complementos de la pantalla de AR: la selección (material, medida, altura,
 * montaje y varilla) desde las preferencias y la rueda, el material de cada ramal, la malla 3-D
 * de todos los ramales (reconstruida solo cuando hace falta) y los complementos colocados.
 * La pantalla lo crea y le delega sus niveles de la rueda, el frame y el guardado.
 */
final class ArMaterialesControl implements RamalesJson.Ser {

    /** Lo que el control pide a la pantalla. */
    interface Pantalla {
        List<Ramales.Ramal> ramales();
        /** Ramal al que va el material elegido (el seleccionado o el que se dibuja), o null. */
        Ramales.Ramal actual();
        /** {x, y, z, nx, ny, nz} del punto bajo la retícula, o null sin medida. */
        float[] reticula();
        void aviso(String texto);
    }

    /** Material de un ramal: selección, montaje guardado (null = el del producto), altura (m, 0 = sin dato) y varilla (null = la de la tabla). */
    static final class Mat {
        final ArCatalogo.Sel sel; final String montaje; final double alturaM; final String varilla;
        Mat(ArCatalogo.Sel sel, String montaje, double alturaM, String varilla) {
            this.sel = sel; this.montaje = montaje; this.alturaM = alturaM; this.varilla = varilla;
        }
    }

    /** Un complemento colocado: tipo, centro y orientación (x, y, z, w; +Z sale de la superficie). */
    static final class Comp {
        final String tipo; final float[] c, q;
        Comp(String tipo, float[] c, float[] q) { this.tipo = tipo; this.c = c; this.q = q; }
    }

    /** Tipos de complemento que ArGeometry dibuja, por grupo de la rueda (el primero es el id del grupo). */
    static final String[][] COMPLEMENTOS = {
            {"luminarias", "luminaria", "luminaria_lineal", "pantalla_estanca_1200", "pantalla_estanca_1500"},
            {"elementos", "enchufe", "toma_3f", "doble", "interruptor", "conmutador", "pulsador", "regulador", "rj45", "tv"},
            {"complementos_cajas", "caja_mecanismo", "caja_registro", "cuadro_peq", "cuadro", "pantalla", "pantalla_grande"}};

    private static final String[] VARILLAS = {"auto", "M8", "M10"};

    final List<ArCatalogo.Elem> catalogo;
    /** Selección vigente: la de los ramales que aún no tienen material. */
    volatile Mat mat;
    private final Pantalla pantalla;
    /** Lo que guarda el modelo de ramales frente a otros hilos (las rutas de la pantalla). */
    Object cerrojo = this;

    /** Malla estática: todos los ramales fundidos, tal como se sube con subirMaterial. */
    final ArGeometry.MeshBuilder tris = new ArGeometry.MeshBuilder(), lineas = new ArGeometry.MeshBuilder();
    private final IdentityHashMap<Ramales.Ramal, Malla> mallas = new IdentityHashMap<>();
    private int generacion = -1;

    /** Malla de un ramal y las firmas con que se construyó. */
    private static final class Malla {
        final ArGeometry.MeshBuilder tris = new ArGeometry.MeshBuilder(), lineas = new ArGeometry.MeshBuilder();
        long firma, firmaLod, ns;
        float[] ojo;
        ArMateriales.Resultado res;
    }

    ArMaterialesControl(List<ArCatalogo.Elem> cat, ArPrefs prefs, Pantalla pantalla) {
        this.pantalla = pantalla;
        catalogo = ArCatalogo.ofrecibles(cat, prefs.material);
        ArCatalogo.Elem el = prefs.material != null ? ArCatalogo.buscar(catalogo, prefs.material)
                : catalogo.isEmpty() ? null : catalogo.get(0);
        ArCatalogo.Sel s = el == null ? null : ArCatalogo.porDefecto(el);
        if (s != null && prefs.medidaMm != null)
            for (ArCatalogo.Opcion o : ArCatalogo.medidas(el))
                if (o.mm == prefs.medidaMm) { s = ArCatalogo.aplicar(s, o); break; }
        ArAltura.Params p = prefs.alturaTechoCm == null ? null : ArAltura.aplicar(prefs.alturaTechoCm, el);
        mat = new Mat(s, prefs.montaje != null ? prefs.montaje : p != null ? p.montaje : null,
                p != null ? p.alturaM : prefs.alturaTechoCm != null ? prefs.alturaTechoCm / 100.0 : 0, null);
    }

    // ------------------------------------------------------------------ selección

    Mat matDe(Ramales.Ramal r) {
        return r != null && r.mat instanceof Mat ? (Mat) r.mat : mat;
    }

    private ArCatalogo.Elem elem(Mat m) {
        return m.sel == null ? null : ArCatalogo.buscar(catalogo, m.sel.key);
    }

    /** Etiqueta del material del ramal (para la ficha), "" sin material. */
    String etiqueta(Ramales.Ramal r) {
        Mat m = matDe(r);
        return m.sel == null ? "" : ArCatalogo.etiqueta(elem(m), m.sel);
    }

    /** Config de la malla del ramal, o null sin material. */
    ArMateriales.Cfg cfg(Ramales.Ramal r) {
        Mat m = matDe(r);
        if (m.sel == null) return null;
        return ArCatalogo.config(m.sel, ArAltura.montajeVigente(elem(m), m.montaje), m.alturaM, m.varilla);
    }

    private int cm(Mat m) {
        return ArAltura.cmActual(elem(m), m.montaje, m.alturaM);
    }

    /** La elección pasa a ser la vigente y la del ramal actual. */
    private void asignar(Mat m) {
        mat = m;
        Ramales.Ramal r = pantalla.actual();
        if (r != null) r.mat = m;
    }

    // ------------------------------------------------------------------ rueda

    /** Da de alta en la rueda las fuentes, acciones y resúmenes de estos niveles; {@code ficha} tras cada acción. */
    void registrar(RuedaHost h, Runnable ficha) {
        for (String f : new String[]{"familias", "materiales", "medidas", "alturas", "montajes", "varillas",
                "luminarias", "elementos", "complementos_cajas"})
            h.fuente(f, ctx -> { synchronized (cerrojo) { return lista(f, ctx); } });
        for (String a : new String[]{"material_familia", "material_elegir", "material_medida", "altura", "montaje",
                "varilla", "complemento"})
            h.accion(a, arg -> {
                String r;
                synchronized (cerrojo) { r = ejecutar(a, arg); }
                ficha.run();
                return r;
            });
        for (String n : new String[]{"material", "material_tipo", "altura", "montaje", "varilla", "complementos",
                "luminarias", "elementos", "complementos_cajas"})
            h.resumen(n, () -> { synchronized (cerrojo) { return resumen(n); } });
    }

    /** Opciones de una lista de estos niveles, o null si la fuente es de otro. */
    List<RuedaMenu.Opcion> lista(String fuente, String ctx) {
        List<RuedaMenu.Opcion> out = new ArrayList<>();
        Mat m = matDe(pantalla.actual());
        ArCatalogo.Elem el = elem(m);
        switch (fuente) {
            case "familias":
                for (String f : ArMaterialPanel.familiasPresentes(catalogo))
                    out.add(new RuedaMenu.Opcion(f, ArMaterialPanel.iconoFamilia(f), f)
                            .detalle(ArMaterialPanel.filtrar(catalogo, f, "").size() + " tipo(s)")
                            .activo(el != null && f.equals(ArMaterialPanel.familia(el))));
                return out;
            case "materiales":
                for (ArCatalogo.Elem e : ArMaterialPanel.filtrar(catalogo, ctx, ""))
                    out.add(new RuedaMenu.Opcion(e.key, e.icono, ArMaterialPanel.filaTexto(e))
                            .activo(e == el).hoja(!ArCatalogo.tieneMedidas(e)));
                return out;
            case "medidas": {
                List<ArCatalogo.Opcion> ops = ArCatalogo.medidas(el);
                int actual = m.sel == null ? -1 : ArCatalogo.indiceActual(ops, m.sel);
                for (int i = 0; i < ops.size(); i++) {
                    ArCatalogo.Opcion o = ops.get(i);
                    out.add(new RuedaMenu.Opcion(String.valueOf(i),
                            o.mm > 0 ? ("diametro_mm".equals(o.campo) ? "Ø" : "") + o.mm : "", o.etiqueta)
                            .activo(i == actual).hoja(true));
                }
                return out;
            }
            case "alturas": {
                boolean no = !ArAltura.motivoNoAplica(el, m.montaje).isEmpty();
                int actual = cm(m);
                out.add(new RuedaMenu.Opcion("menos", "-5", "−5 cm").atenuado(no).hoja(true));
                for (int c : ArAltura.chips(ArAltura.admite(el, ArAltura.PEGADA)))
                    out.add(new RuedaMenu.Opcion(String.valueOf(c), String.valueOf(c), ArAltura.texto(c))
                            .activo(c == actual).atenuado(no).hoja(true));
                out.add(new RuedaMenu.Opcion("mas", "+5", "+5 cm").atenuado(no).hoja(true));
                return out;
            }
            case "montajes": {
                String v = ArAltura.montajeVigente(el, m.montaje);
                for (String k : ArPrefs.MONTAJES)
                    out.add(new RuedaMenu.Opcion(k, "", k.replace('_', ' '))
                            .activo(k.equals(v)).atenuado(!ArAltura.admite(el, k)).hoja(true));
                return out;
            }
            case "varillas": {
                ArMateriales.Cfg c = cfg(pantalla.actual());
                for (String v : VARILLAS)
                    out.add(new RuedaMenu.Opcion(v, "auto".equals(v) ? "" : v, "auto".equals(v) ? "Según ancho" : v)
                            .activo(v.equals(m.varilla == null ? "auto" : m.varilla))
                            .atenuado(c == null || c.varilla == null).hoja(true));
                return out;
            }
            default:
                for (String[] g : COMPLEMENTOS) {
                    if (!g[0].equals(fuente)) continue;
                    for (int i = 1; i < g.length; i++) {
                        float[] d = ArGeometry.dimensionesComplemento(g[i]);
                        out.add(new RuedaMenu.Opcion(g[i], "", g[i].replace('_', ' ')).hoja(true)
                                .detalle(String.format(Locale.US, "%.0f×%.0f cm", d[0] * 100, d[1] * 100)));
                    }
                    return out;
                }
                return null;
        }
    }

    /** Resumen de un nivel de estos, o null si el nodo es de otro. */
    String resumen(String id) {
        Mat m = matDe(pantalla.actual());
        ArCatalogo.Elem el = elem(m);
        switch (id) {
            case "material":
            case "material_tipo":
                return m.sel == null ? "Sin material" : ArCatalogo.etiqueta(el, m.sel);
            case "altura": {
                String no = ArAltura.motivoNoAplica(el, m.montaje);
                return no.isEmpty() ? ArAltura.estado(cm(m)) : no;
            }
            case "montaje":
                return ArAltura.montajeVigente(el, m.montaje).replace('_', ' ');
            case "varilla": {
                ArMateriales.Cfg c = cfg(pantalla.actual());
                if (c == null || c.varilla == null) return "Sin varillas";
                String[] v = ArAltura.varillas(c.varilla, cm(m));
                return v[1].isEmpty() ? v[0] : v[0] + " · " + v[1];
            }
            default: {
                String[] grupo = null;
                for (String[] g : COMPLEMENTOS) if (g[0].equals(id)) grupo = g;
                if (grupo == null && !"complementos".equals(id)) return null;
                int n = 0;
                for (Ramales.Ramal r : pantalla.ramales())
                    for (Object o : r.complementos)
                        if (grupo == null || Arrays.asList(grupo).indexOf(((Comp) o).tipo) > 0) n++;
                return n + " colocados";
            }
        }
    }

    /** Ejecuta una acción de estos niveles; devuelve la respuesta para la rueda. */
    String ejecutar(String accion, String arg) {
        Mat m = matDe(pantalla.actual());
        ArCatalogo.Elem el = elem(m);
        switch (accion) {
            case "material_elegir": {
                ArCatalogo.Elem nuevo = ArCatalogo.buscar(catalogo, arg);
                if (nuevo == null) return "<";
                ArCatalogo.Sel s = ArCatalogo.cambiarMaterial(m.sel, nuevo);
                asignar(new Mat(s, m.montaje, m.alturaM, m.varilla));
                pantalla.aviso(ArMaterialPanel.toast(nuevo, s));
                return null;
            }
            case "material_medida": {
                List<ArCatalogo.Opcion> ops = ArCatalogo.medidas(el);
                int i = arg.matches("\\d{1,3}") ? Integer.parseInt(arg) : -1;
                if (m.sel == null || i >= ops.size() || i < 0) return "<";
                ArCatalogo.Sel s = ArCatalogo.aplicar(m.sel, ops.get(i));
                asignar(new Mat(s, m.montaje, m.alturaM, m.varilla));
                pantalla.aviso(ArMaterialPanel.toast(el, s));
                return "=";
            }
            case "altura": {
                String no = ArAltura.motivoNoAplica(el, m.montaje);
                if (!no.isEmpty()) { pantalla.aviso(no); return "="; }
                Integer c = "menos".equals(arg) ? Integer.valueOf(ArAltura.paso(cm(m), -1))
                        : "mas".equals(arg) ? Integer.valueOf(ArAltura.paso(cm(m), 1)) : ArAltura.valida(arg);
                ArAltura.Params p = ArAltura.aplicar(c, el);
                if (p == null) { pantalla.aviso("No disponible ahora."); return "="; }
                asignar(new Mat(m.sel, p.montaje, p.alturaM, m.varilla));
                pantalla.aviso(ArAltura.estado(c));
                return "=";
            }
            case "montaje":
                if (!ArAltura.admite(el, arg)) { pantalla.aviso("No disponible ahora."); return "="; }
                asignar(new Mat(m.sel, arg, m.alturaM, m.varilla));
                return "=";
            case "varilla":
                asignar(new Mat(m.sel, m.montaje, m.alturaM, "auto".equals(arg) ? null : arg));
                return "=";
            case "complemento":
                pantalla.aviso(colocar(arg));
                return null;
            default: // material_familia: la familia va como contexto al nivel de materiales
                return null;
        }
    }

    // ------------------------------------------------------------------ complementos

    /** Coloca un complemento en la retícula, en el ramal más cercano; devuelve el aviso. */
    String colocar(String tipo) {
        float[] h = pantalla.reticula();
        if (h == null) return "Sin superficie bajo la retícula.";
        double[] p = {h[0], h[1], h[2]};
        Ramales.Ramal mejor = null;
        double[] pr = null;
        for (Ramales.Ramal r : pantalla.ramales()) {
            double[] q = Ramales.proyectarEnPolilinea(r.puntos, p);
            if (q != null && (pr == null || q[2] < pr[2])) { mejor = r; pr = q; }
        }
        if (mejor == null) return "Sin ramal donde colocarlo.";
        Ramales.Pt a = mejor.puntos.get((int) pr[0]), b = mejor.puntos.get((int) pr[0] + 1);
        float[] z = ArGeometry.norm(new float[]{h[3], h[4], h[5]});
        if (ArGeometry.len(z) == 0f) z = new float[]{0, 1, 0};
        mejor.complementos.add(new Comp(tipo, new float[]{h[0], h[1], h[2]},
                orientacion(new float[]{(float) (b.x - a.x), (float) (b.y - a.y), (float) (b.z - a.z)}, z)));
        ArLog.d("AR complemento " + tipo + " en " + mejor.id + String.format(Locale.US,
                " (%.3f, %.3f, %.3f) a %.2f m del ramal", h[0], h[1], h[2], pr[2]));
        return "✔ " + tipo.replace('_', ' ') + " en " + mejor.id;
    }

    /** Cuaternión (x, y, z, w) con +Z por la normal y +X a lo largo del tramo. */
    static float[] orientacion(float[] tramo, float[] z) {
        float[] x = ArGeometry.norm(ArGeometry.cross(ArGeometry.cross(z, tramo), z));
        if (ArGeometry.len(x) == 0f)
            x = ArGeometry.norm(ArGeometry.cross(Math.abs(z[1]) < 0.9f ? new float[]{0, 1, 0} : new float[]{1, 0, 0}, z));
        float[] y = ArGeometry.cross(z, x);
        float t = x[0] + y[1] + z[2], s;
        if (t > 0) {
            s = (float) Math.sqrt(t + 1) * 2;
            return new float[]{(y[2] - z[1]) / s, (z[0] - x[2]) / s, (x[1] - y[0]) / s, s / 4};
        } else if (x[0] > y[1] && x[0] > z[2]) {
            s = (float) Math.sqrt(1 + x[0] - y[1] - z[2]) * 2;
            return new float[]{s / 4, (y[0] + x[1]) / s, (z[0] + x[2]) / s, (y[2] - z[1]) / s};
        } else if (y[1] > z[2]) {
            s = (float) Math.sqrt(1 + y[1] - x[0] - z[2]) * 2;
            return new float[]{(y[0] + x[1]) / s, s / 4, (z[1] + y[2]) / s, (z[0] - x[2]) / s};
        }
        s = (float) Math.sqrt(1 + z[2] - x[0] - y[1]) * 2;
        return new float[]{(z[0] + x[2]) / s, (z[1] + y[2]) / s, s / 4, (x[1] - y[0]) / s};
    }

    /** Dibuja los complementos de todos los ramales (cada frame). */
    void dibujarComplementos(ArGeometry.MeshBuilder mb) {
        for (Ramales.Ramal r : pantalla.ramales())
            for (Object o : r.complementos) ArGeometry.addComplemento(mb, ((Comp) o).tipo, ((Comp) o).c, ((Comp) o).q);
    }

    // ------------------------------------------------------------------ malla

    /**
     * Cada frame, en el hilo del GL: reconstruye los ramales a los que ArRendimiento da motivo,
     * funde todos en la malla estática y la sube (también tras un contexto GL nuevo).
     * Devuelve cuántos ramales se reconstruyeron.
     */
    int frame(GlOverlayRenderer gl, float[] cam, long nowNs, double pulsoMs, boolean vivo) {
        List<Ramales.Ramal> rs = pantalla.ramales();
        for (Ramales.Ramal r : rs) if (r.mat == null && mat.sel != null) r.mat = mat;
        IdentityHashMap<Ramales.Ramal, ArMateriales.Ent> ents = ArMateriales.entronques(rs, this::cfg);
        Set<Ramales.Ramal> vivos = Collections.newSetFromMap(new IdentityHashMap<>());
        vivos.addAll(rs);
        boolean fundir = mallas.keySet().retainAll(vivos) || gl.generacion() != generacion;
        int hechos = 0;
        for (Ramales.Ramal r : rs) {
            Malla m = mallas.get(r);
            if (m == null) mallas.put(r, m = new Malla());
            ArMateriales.Cfg cfg = cfg(r);
            ArMateriales.Ent ent = ents.get(r);
            int n = r.puntos.size();
            float[][] p = new float[n][], nor = new float[n][];
            boolean[] cv = new boolean[n];
            for (int i = 0; i < n; i++) {
                Ramales.Pt pt = r.puntos.get(i);
                p[i] = new float[]{(float) pt.x, (float) pt.y, (float) pt.z};
                nor[i] = pt.n == null ? null : new float[]{(float) pt.n[0], (float) pt.n[1], (float) pt.n[2]};
                cv[i] = pt.curva;
            }
            // La ruta rodea los obstáculos confirmados del ramal; cada curva sigue a su punto.
            Desvios.Resultado d = ArObstaculos.desviar(r, p, nor);
            cv = ArObstaculos.remapear(cv, d);
            p = d.pts;
            nor = d.nor;
            long firma = ((ArRendimiento.firmaPuntos(r.puntos) * 31 + ArMateriales.firmaCfg(cfg)) * 31
                    + (ent == null ? 0 : ent.firma())) * 31 + Arrays.deepHashCode(p);
            long firmaLod = ArMateriales.firmaLod(p, cam);
            boolean lod = firmaLod != m.firmaLod && ArRendimiento.ojoMovido(cam, m.ojo, ArRendimiento.UMBRAL_OJO_M);
            String motivo = ArRendimiento.motivo(m.ojo == null || firma != m.firma, vivo, lod, nowNs, m.ns, pulsoMs);
            if (motivo.isEmpty()) continue;
            m.tris.reset();
            m.lineas.reset();
            m.res = cfg == null || n < 2 ? null : ArMateriales.build(m.tris, m.lineas, p, nor, cv, cfg, cam, ent);
            m.firma = firma; m.firmaLod = firmaLod; m.ojo = cam.clone(); m.ns = nowNs;
            hechos++;
            if (m.res != null) ArLog.d("AR material " + motivo + " " + r.id + " " + cfg.tipo
                    + " tramos=" + m.res.tramos + " trozos=" + m.res.trozos + " soportes=" + m.res.soportes
                    + " varillas=" + m.res.varillas + " vTri=" + m.res.verticesTri + " vLin=" + m.res.verticesLin
                    + " lod=" + m.res.lod[0] + "/" + m.res.lod[1] + "/" + m.res.lod[2]);
        }
        if (hechos > 0 || fundir) {
            tris.reset();
            lineas.reset();
            for (Ramales.Ramal r : rs) { tris.append(mallas.get(r).tris, 1f); lineas.append(mallas.get(r).lineas, 1f); }
            gl.subirMaterial(tris, lineas);
            generacion = gl.generacion();
        }
        return hechos;
    }

    // ------------------------------------------------------------------ guardado

    @Override
    public JSONObject material(Object op) {
        Mat m = (Mat) op;
        if (m.sel == null) return null;
        try {
            return new JSONObject().put("key", m.sel.key).put("variante", m.sel.variante)
                    .put("ancho_mm", m.sel.ancho).put("diametro_mm", m.sel.diametro)
                    .put("montaje", m.montaje).put("altura_m", m.alturaM).put("varilla", m.varilla)
                    .put("etiqueta", ArCatalogo.etiqueta(elem(m), m.sel));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public JSONObject complemento(Object op) {
        Comp c = (Comp) op;
        try {
            JSONArray q = new JSONArray();
            for (float v : c.q) q.put(Math.round(v * 1e4) / 1e4);
            return new JSONObject().put("tipo", c.tipo).put("x", Ramales.r3(c.c[0]))
                    .put("y", Ramales.r3(c.c[1])).put("z", Ramales.r3(c.c[2])).put("q", q);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Los obstáculos (puntos del ramal con su desvío). */
    @Override
    public JSONObject obstaculo(Object op, Ramales.Ramal r) {
        return ArObstaculos.json(op);
    }

    /** RamalesJson no relee material ni complementos: se restauran aquí por el id del ramal. */
    static void restaurar(JSONArray ramales, List<Ramales.Ramal> rs) {
        for (int i = 0; ramales != null && i < ramales.length(); i++) {
            JSONObject jr = ramales.optJSONObject(i);
            Ramales.Ramal r = jr == null ? null : Ramales.porId(rs, jr.optString("id", ""));
            if (r == null) continue;
            JSONObject jm = jr.optJSONObject("material");
            if (jm != null && !jm.optString("key", "").isEmpty())
                r.mat = new Mat(new ArCatalogo.Sel(jm.optString("key"), jm.optString("variante", null),
                        jm.optInt("ancho_mm", 0), jm.optInt("diametro_mm", 0)), jm.optString("montaje", null),
                        jm.optDouble("altura_m", 0), jm.optString("varilla", null));
            JSONArray cs = jr.optJSONArray("complementos");
            for (int k = 0; cs != null && k < cs.length(); k++) {
                JSONObject jc = cs.optJSONObject(k);
                JSONArray q = jc == null ? null : jc.optJSONArray("q");
                if (q == null || q.length() != 4 || ArGeometry.dimensionesComplemento(jc.optString("tipo")) == null) continue;
                r.complementos.add(new Comp(jc.optString("tipo"),
                        new float[]{(float) jc.optDouble("x"), (float) jc.optDouble("y"), (float) jc.optDouble("z")},
                        new float[]{(float) q.optDouble(0), (float) q.optDouble(1), (float) q.optDouble(2), (float) q.optDouble(3)}));
            }
        }
    }
}
