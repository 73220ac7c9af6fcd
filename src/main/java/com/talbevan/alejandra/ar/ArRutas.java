package com.talbevan.alejandra.ar;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Las rutas de la pantalla de AR: la medida en la retícula de cada frame, los puntos colocados
 * (anclados por la sesión y re-anclados al volver el tracking), el dibujo con el dedo, la
 * edición (selección, arrastre, ±2 cm, insertar, ramales, borrar, invertir, deshacer), los
 * marcadores que se pintan y el guardado. La pantalla lo crea con las rutas recibidas; el frame
 * y el pintado llegan del hilo del GL y los toques y la rueda del de la UI, por eso todo lo que
 * toca el modelo va sincronizado.
 */
final class ArRutas {

    /** El anclaje de un punto en la sesión: el ancla, o null si ahora no se puede. */
    interface Anclas { Object anclar(Ramales.Pt p); }

    static final String[] ALCANCES = {"solo la selección", "con vecinos", "todo"};
    /** Lo que dura un aviso en la línea de estado. */
    static final long AVISO_MS = 4000;

    final List<Ramales.Ramal> ramales;
    private final ArPrefs prefs;
    private final float densidad;
    /** El ramal en que se colocan y dibujan los puntos. */
    private Ramales.Ramal actual;
    Ramales.Sel sel;
    int alcance = Ramales.MODO_SOLO;

    // Medida en la retícula (hilo del GL).
    private final PlanoProfundidad.Entrada entrada = new PlanoProfundidad.Entrada();
    private PlanoFit.Ajuste ajuste;
    private float[] hit, normal;
    private String origen;
    private String estado = "", detalle = "";
    private String aviso;
    private long avisoHasta;
    private List<Dibujo.PlanoDet> planos = new ArrayList<>();
    private Ramales.Vista vista;

    private final ArTracking.ColaReancla<Ramales.Pt> cola = new ArTracking.ColaReancla<>();

    // Gesto en curso (hilo de la UI).
    private final List<Dibujo.Muestra> muestras = new ArrayList<>();
    private float x0, y0, ultX, ultY;
    private double recorrido;
    private long t0;
    private boolean sobreSel, arrastrando;
    private List<Ramales.Pt> movidos;
    private double[][] desde;
    private double[] planoArr, h0;

    // Plano del último trazo {p0, n}, su origen y el ángulo de sala.
    private double[] ultimoPlano;
    private String ultimoOrigen;
    private Double salaAng;
    /** Lo último añadido (puntos o ramal nuevo), para deshacerlo. */
    private Ramales.Ramal altaRamal;
    private List<Ramales.Pt> alta;
    private long altaT = -1;

    ArRutas(List<Ramales.Ramal> ramales, ArPrefs prefs, float densidad) {
        this.ramales = ramales;
        this.prefs = prefs;
        this.densidad = densidad;
        actual = ramales.get(0);
    }

    synchronized Ramales.Ramal actual() {
        if (!ramales.contains(actual)) actual = ramales.get(0);
        return actual;
    }

    /** {x, y, z, nx, ny, nz} del punto bajo la retícula, o null sin medida. */
    synchronized float[] reticula() {
        return hit == null ? null : new float[]{hit[0], hit[1], hit[2], normal[0], normal[1], normal[2]};
    }

    synchronized String estado() { return estado; }

    synchronized String detalle() {
        return aviso != null && SystemClock.uptimeMillis() < avisoHasta ? aviso : detalle;
    }

    private String avisar(String texto) {
        aviso = texto;
        avisoHasta = SystemClock.uptimeMillis() + AVISO_MS;
        return texto;
    }

    // ------------------------------------------------------------------ frame (hilo del GL)

    /**
     * Un frame: la vista para los toques, la medida en la retícula (el plano de ARCore bajo ella
     * primero, el estimado por profundidad y nube si no) y los anclajes pendientes.
     * {@code M} es la pose de la cámara (cámara→mundo), {@code planos} los de ARCore.
     */
    synchronized void frame(float[] P, float[] M, int w, int h, boolean tracking, int eventos, long tNs,
                            CuadroProf prof, boolean hayProf, NubeVentana nube, List<Dibujo.PlanoDet> planos,
                            Anclas anclas) {
        vista = new Ramales.Vista(P.clone(), M.clone(), w, h);
        this.planos = planos;
        if ((eventos & ArTracking.EV_PERDIDA_FIN) != 0)
            for (Ramales.Ramal r : ramales) for (Ramales.Pt p : r.puntos) cola.encolar(p);
        cola.procesar(tracking, tNs, p -> (p.ancla = anclas.anclar(p)) != null);
        hit = null;
        ajuste = null;
        if (!tracking) {
            estado = detalle = "";
            return;
        }
        PlanoProfundidad.Entrada e = entrada;
        e.hayProf = hayProf;
        if (hayProf) {
            e.mm = prof.mm; e.w = prof.w; e.h = prof.h; e.k = prof.k;
            e.conf = prof.conf.length == 0 ? null : prof.conf;
            System.arraycopy(prof.cam, 0, e.cam, 0, 16);
        }
        e.nNube = nube.copiarA(e.nube);
        e.semilla = tNs;
        e.ojo = new float[]{M[12], M[13], M[14]};
        e.dir = new float[]{-M[8], -M[9], -M[10]};
        PlanoProfundidad.Salida s = PlanoProfundidad.calcular(e);
        ajuste = s.fusion.ajuste != null && s.fusion.ajuste.ok ? s.fusion.ajuste : null;
        double[] rayo = {e.ojo[0], e.ojo[1], e.ojo[2], e.dir[0], e.dir[1], e.dir[2]};
        Dibujo.Plano pl = Dibujo.elegirPlano(rayo, planos, null, null);
        double[] g = pl == null ? null : Dibujo.rayoPlano(rayo, pl.p0, pl.n);
        boolean arcore = g != null;
        if (arcore) {
            hit = new float[]{(float) g[0], (float) g[1], (float) g[2]};
            normal = new float[]{(float) pl.n[0], (float) pl.n[1], (float) pl.n[2]};
            origen = "arcore";
        } else if (s.hit != null) {
            hit = s.hit;
            normal = s.fusion.ajuste.n;
            origen = s.fusion.ajuste.origen;
        }
        estado = PlanoFit.estado(arcore, s.fusion.ajuste);
        detalle = arcore ? "" : s.fusion.motivo;
    }

    // ------------------------------------------------------------------ colocar

    /** Un punto en el golpe de la retícula, al final del ramal actual; se ancla en el frame. */
    synchronized String colocar() {
        if (hit == null) return avisar("Sin superficie en la retícula: apunta a suelo, pared o techo.");
        Ramales.Ramal r = actual();
        if (!Ramales.puedeAnadirPunto(r)) return avisar("El ramal ya tiene " + Ramales.MAX_PUNTOS + " puntos.");
        Ramales.Pt p = punto(new double[]{hit[0], hit[1], hit[2]},
                new double[]{normal[0], normal[1], normal[2]}, origen);
        r.puntos.add(p);
        List<Ramales.Pt> nuevos = new ArrayList<>();
        nuevos.add(p);
        alta(r, nuevos);
        return avisar(String.format(Locale.US, "Punto %d en %s %s.", r.puntos.size(),
                Ramales.etiqueta(r), p.sup));
    }

    private Ramales.Pt punto(double[] x, double[] n, String origen) {
        Ramales.Pt p = new Ramales.Pt(x[0], x[1], x[2]);
        p.n = n;
        p.origen = origen;
        p.sup = Dibujo.claseNormal(n);
        p.q = PlanoFit.quatYaNormal(new float[]{(float) n[0], (float) n[1], (float) n[2]});
        cola.encolar(p);
        return p;
    }

    /** Cierra el historial anterior del ramal (nAdd) y recuerda lo añadido. */
    private void alta(Ramales.Ramal r, List<Ramales.Pt> nuevos) {
        r.nAdd++;
        altaRamal = r;
        alta = nuevos;
        altaT = SystemClock.uptimeMillis();
    }

    // ------------------------------------------------------------------ toques (hilo de la UI)

    /**
     * Un toque sobre la vista: sobre la selección la arrastra; si no, con dibujo nativo es un
     * trazo, y un toque corto selecciona. Devuelve lo que pasó, o null mientras sigue el gesto.
     */
    synchronized String tocar(MotionEvent ev) {
        Ramales.Vista v = vista;
        if (v == null) return null;
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x0 = ultX = x;
                y0 = ultY = y;
                t0 = ev.getEventTime();
                recorrido = 0;
                arrastrando = false;
                muestras.clear();
                sobreSel = Ramales.sobreSeleccion(ramales, v, x, y, sel, Ramales.TOQUE_DP * densidad);
                if (!sobreSel) muestra(v, x, y);
                return null;
            case MotionEvent.ACTION_MOVE:
                recorrido = Math.max(recorrido, Math.hypot(x - x0, y - y0));
                if (sobreSel) {
                    if (!arrastrando && recorrido >= Ramales.ARRASTRE_MIN_DP * densidad) empezarArrastre(v);
                    if (arrastrando) arrastrar(v, x, y);
                } else if (Math.hypot(x - ultX, y - ultY) >= Dibujo.MIN_PX && muestras.size() < Dibujo.MAX_MUESTRAS) {
                    muestra(v, x, y);
                }
                return null;
            case MotionEvent.ACTION_UP:
                if (arrastrando) return soltar(ev);
                if (Dibujo.esToque(recorrido, ev.getEventTime() - t0)) return seleccionar(v, x, y);
                if (sobreSel || !"nativo".equals(prefs.dibujoModo)) return null;
                if (Math.hypot(x - ultX, y - ultY) > 0) muestra(v, x, y);
                return trazar(v);
            default:
                // Un gesto cancelado deja lo arrastrado donde quedó, y se deshace igual.
                if (arrastrando) soltar(ev);
                return null;
        }
    }

    /** Fin de un arrastre: su registro va a la historia del ramal. */
    private String soltar(MotionEvent ev) {
        arrastrando = false;
        Ramales.Rec rec = new Ramales.Rec();
        rec.op = "move";
        rec.puntos = movidos;
        rec.desde = desde;
        Ramales.histPush(ramales.get(sel.r), rec, ev.getEventTime());
        return avisar("Movido.");
    }

    /** Una muestra del trazo; sin estabilidad todas llevan las matrices de la primera. */
    private void muestra(Ramales.Vista v, float x, float y) {
        Dibujo.Muestra m0 = muestras.isEmpty() || prefs.estabilidad ? null : muestras.get(0);
        muestras.add(new Dibujo.Muestra(x / v.w, y / v.h, m0 == null ? v.P : m0.P, m0 == null ? v.M : m0.M));
        ultX = x;
        ultY = y;
    }

    private String seleccionar(Ramales.Vista v, float x, float y) {
        sel = Ramales.seleccionar(ramales, v, x, y, ramales.indexOf(actual()), Ramales.TOQUE_DP * densidad);
        if (sel == null) return null;
        actual = ramales.get(sel.r);
        return avisar("Seleccionado: " + donde() + ".");
    }

    private void empezarArrastre(Ramales.Vista v) {
        double[] rr = Ramales.rayo(v.P, v.M, x0 / v.w, y0 / v.h);
        planoArr = Ramales.planoArrastre(ramales, sel, new double[]{rr[3], rr[4], rr[5]});
        h0 = planoArr == null ? null : Ramales.rayoPlano(rr, planoArr, new double[]{planoArr[3], planoArr[4], planoArr[5]});
        if (h0 == null) return;
        movidos = alcance == Ramales.MODO_TODO ? Ramales.conjuntoBloque(ramales, sel.r, true)
                : Ramales.conjuntoMovido(ramales, sel, alcance);
        desde = Ramales.instantanea(movidos);
        arrastrando = true;
    }

    private void arrastrar(Ramales.Vista v, float x, float y) {
        double[] h = Ramales.rayoPlano(Ramales.rayo(v.P, v.M, x / v.w, y / v.h), planoArr,
                new double[]{planoArr[3], planoArr[4], planoArr[5]});
        if (h == null) return;
        Ramales.aplicarDelta(movidos, desde, Ramales.limitarDelta(Ramales.sub(h, h0), Ramales.MAX_GESTO_M));
    }

    /** El trazo terminado: plano, limpieza, vuelta al mundo y unión al ramal actual. */
    private String trazar(Ramales.Vista v) {
        Dibujo.Muestra m0 = muestras.get(0);
        double[] rayo = Dibujo.rayo(m0.P, m0.M, m0.u, m0.v);
        // Forzado: el plano que mide la retícula; último: el del trazo anterior.
        double[] forzado = ajuste == null ? null : new double[]{ajuste.c[0], ajuste.c[1], ajuste.c[2],
                ajuste.n[0], ajuste.n[1], ajuste.n[2]};
        Dibujo.Plano pl = Dibujo.elegirPlano(rayo, planos, forzado, ultimoPlano);
        if (pl == null) return avisar("Trazo descartado: no hay superficie bajo el dedo.");
        pl.salaAng = salaAng;
        Dibujo.ejesPlano(pl, new double[]{-m0.M[8], -m0.M[9], -m0.M[10]});
        Dibujo.Proyeccion pr = Dibujo.proyectarMuestras(muestras, pl);
        if (!pr.ok) return avisar("Trazo descartado: se sale de la superficie.");
        Dibujo.Trazo t = Dibujo.construirTrazo(pr.pts, pl);
        if (!t.ok) return avisar("Trazo descartado: " + ("corto".equals(t.motivo) ? "demasiado corto." : t.motivo));
        boolean limpio = t.limpio.ok;
        List<double[]> uv = limpio ? t.limpio.pts : t.simplificado;
        boolean[] diag = limpio ? t.limpio.diag : t.simplificadoDiag;
        if (limpio && !pl.pared) salaAng = t.limpio.theta;
        List<double[]> mundo = new ArrayList<>();
        for (int i = 0; i < uv.size(); i++) {
            double[] w = Dibujo.aMundo(uv.get(i), pl.p0, pl.e1, pl.e2);
            mundo.add(new double[]{w[0], w[1], w[2], diag[i] ? 1 : 0});
        }
        Ramales.Ramal r = actual();
        Ramales.Pt fin = r.puntos.isEmpty() ? null : r.puntos.get(r.puntos.size() - 1);
        Dibujo.Union u = Dibujo.unir(mundo, fin == null ? null : fin.xyz());
        if (r.puntos.size() + u.vertices.size() > Ramales.MAX_PUNTOS)
            return avisar("Trazo descartado: el ramal llegaría a más de " + Ramales.MAX_PUNTOS + " puntos.");
        // Unido: el tramo que sale del final anterior es el primero del trazo.
        if (u.fusion) fin.diag = mundo.get(0)[3] != 0;
        String org = "plano".equals(pl.tipo) ? "arcore" : "forzado".equals(pl.tipo) ? ajuste.origen : ultimoOrigen;
        List<Ramales.Pt> nuevos = new ArrayList<>();
        for (double[] w : u.vertices) {
            Ramales.Pt p = punto(w, pl.n.clone(), org);
            p.diag = w[3] != 0;
            nuevos.add(p);
        }
        r.puntos.addAll(nuevos);
        alta(r, nuevos);
        ultimoPlano = new double[]{pl.p0[0], pl.p0[1], pl.p0[2], pl.n[0], pl.n[1], pl.n[2]};
        ultimoOrigen = org;
        return avisar(String.format(Locale.US, "Trazo de %.2f m: %d puntos%s.", t.longitudM, nuevos.size(),
                u.fusion ? ", unido al anterior" : ""));
    }

    // ------------------------------------------------------------------ edición (rueda, ficha)

    /** ±2 cm en vertical de la selección, por el alcance elegido. */
    synchronized String ajustar(int signo) {
        if (sel == null) return avisar("Selecciona un punto o un tramo.");
        double[] d = {0, signo * Ramales.PASO_M, 0};
        Ramales.Rec rec = alcance == Ramales.MODO_TODO ? Ramales.moverBloque(ramales, sel.r, true, d)
                : Ramales.mover(ramales, sel, d, alcance);
        if (rec == null) return null;
        Ramales.histPush(ramales.get(sel.r), rec, SystemClock.uptimeMillis());
        return avisar((signo > 0 ? "+2 cm" : "−2 cm") + " (" + ALCANCES[alcance] + ").");
    }

    /** Un punto nuevo en el tramo seleccionado, donde se tocó. */
    synchronized String insertar() {
        if (sel == null || sel.tipo != Ramales.SEL_TRAMO) return avisar("Selecciona un tramo.");
        Ramales.Res res = Ramales.insertarPunto(ramales, sel.r, sel.i, sel.t3);
        if (!res.ok) return avisar("No se puede insertar (" + res.motivo + ").");
        Ramales.Rec rec = new Ramales.Rec();
        rec.op = "ins";
        rec.p = res.p;
        Ramales.histPush(ramales.get(sel.r), rec, SystemClock.uptimeMillis());
        sel = new Ramales.Sel(Ramales.SEL_PUNTO, sel.r, res.i, 0);
        return avisar("Punto insertado.");
    }

    /** Tipo de render del material de un ramal (lo fija la parte de materiales; null = por defecto). */
    Function<Ramales.Ramal, String> tipoRender = r -> null;

    /** Piezas de unión que admite un ramal nuevo colgado de la selección. */
    synchronized String[] piezas() {
        return Ramales.piezasPosibles(sel == null ? null : tipoRender.apply(ramales.get(sel.r)));
    }

    /**
     * Un ramal hijo desde el punto seleccionado, o desde el tramo (en su extremo si la unión cae
     * cerca, si no en un punto nuevo que queda aunque se deshaga el ramal), con su pieza de unión.
     * Pasa a ser el ramal actual.
     */
    synchronized String nuevoRamal(String pieza) {
        if (sel == null) return avisar("Selecciona un punto o un tramo.");
        Ramales.Ramal padre = ramales.get(sel.r);
        int idx = sel.i;
        if (!Ramales.puedeCrear(ramales)) return avisar("Ya hay " + Ramales.MAX_RAMALES + " ramales.");
        if (sel.tipo == Ramales.SEL_TRAMO) {
            double[] u = Ramales.puntoDeUnionEnTramo(padre, sel.i, sel.t3);
            if (u[0] >= 0) idx = (int) u[0];
            else {
                Ramales.Res ins = Ramales.insertarPunto(ramales, sel.r, sel.i, u[2]);
                if (!ins.ok) return avisar("No se puede insertar la unión (" + ins.motivo + ").");
                idx = ins.i;
            }
        }
        Ramales.Res res = Ramales.crearRamal(ramales, sel.r, idx, tipoRender.apply(padre));
        if (!res.ok) return avisar("No se puede crear el ramal (" + res.motivo + ").");
        if (pieza != null) res.rr.pieza = pieza;
        actual = res.rr;
        sel = null;
        altaRamal = res.rr;
        alta = new ArrayList<>();
        altaT = SystemClock.uptimeMillis();
        return avisar(Ramales.etiqueta(res.rr) + " nace en " + Ramales.etiqueta(padre) + " con "
                + Ramales.piezaTexto(res.rr.pieza) + ".");
    }

    /** El ramal en que se colocarán y dibujarán los puntos. */
    synchronized void elegirRamal(String id) {
        Ramales.Ramal r = Ramales.porId(ramales, id);
        if (r == null) return;
        actual = r;
        sel = null;
    }

    /** Ramales que cuelgan del punto seleccionado (para preguntar qué hacer con ellos). */
    synchronized List<String> colgados() {
        List<String> out = new ArrayList<>();
        if (sel != null && sel.tipo == Ramales.SEL_PUNTO)
            for (Ramales.Ramal h : Ramales.hijos(ramales, ramales.get(sel.r).id))
                if (h.padrePunto == sel.i) out.add(Ramales.etiqueta(h));
        return out;
    }

    /** Borra el punto seleccionado; {@code hijos} ("borrar"/"mover") dice qué hacer con los ramales colgados. */
    synchronized String borrarPunto(String hijos) {
        if (sel == null || sel.tipo != Ramales.SEL_PUNTO) return avisar("Selecciona un punto.");
        Ramales.Ramal r = ramales.get(sel.r);
        Ramales.ResDel d = Ramales.borrarPunto(ramales, sel.r, sel.i, hijos);
        if (d.pregunta) return avisar("Del punto cuelgan ramales: elige borrarlos o colgarlos del anterior.");
        if (!d.ok) return avisar("arranque".equals(d.motivo) ? "El primer punto de un ramal hijo es del padre."
                : "No se puede borrar (" + d.motivo + ").");
        Ramales.Rec rec = new Ramales.Rec();
        rec.op = "del";
        rec.del = d.rec;
        Ramales.histPush(r, rec, SystemClock.uptimeMillis());
        sel = null;
        return avisar("Punto borrado.");
    }

    /** Borra el ramal hijo seleccionado con sus descendientes; el registro queda en su padre. */
    synchronized String borrarRamal() {
        if (sel == null || !ramales.get(sel.r).hijo()) return avisar("Selecciona un ramal hijo: el principal no se borra.");
        Ramales.Ramal padre = Ramales.porId(ramales, ramales.get(sel.r).padreRamal);
        Ramales.Res res = Ramales.borrarRamal(ramales, sel.r);
        Ramales.Rec rec = new Ramales.Rec();
        rec.op = "ramalDel";
        rec.guardados = res.guardados;
        Ramales.histPush(padre, rec, SystemClock.uptimeMillis());
        sel = null;
        return avisar(String.format(Locale.US, "Borrados %d ramales y %d puntos.", res.nRamales, res.nPuntos));
    }

    /** Invierte el sentido del ramal actual (solo un principal). */
    synchronized String invertir() {
        Ramales.Ramal r = actual();
        if (!Ramales.invertir(ramales, ramales.indexOf(r)))
            return avisar("Solo se invierte un ramal principal con tramo.");
        Ramales.Rec rec = new Ramales.Rec();
        rec.op = "invertir";
        Ramales.histPush(r, rec, SystemClock.uptimeMillis());
        sel = null;
        return avisar(Ramales.etiqueta(r) + " invertido.");
    }

    /** Deshace lo último: la edición más reciente de cualquier ramal, o lo último añadido. */
    synchronized String deshacer() {
        Ramales.Ramal ult = null;
        long t = -1;
        for (Ramales.Ramal r : ramales) {
            Ramales.Rec rec = Ramales.histTope(r);
            if (rec != null && rec.t >= t) { ult = r; t = rec.t; }
        }
        sel = null;
        if (ult != null && t >= altaT) {
            Ramales.Deshecho d = Ramales.deshacerEdicion(ramales, ramales.indexOf(ult));
            String[] ops = {"move", "movimiento", "ins", "punto insertado", "del", "punto borrado",
                    "invertir", "inversión", "ramalDel", "ramal borrado"};
            for (int i = 0; d.ok && i < ops.length; i += 2)
                if (ops[i].equals(d.op)) return avisar("Deshecho: " + ops[i + 1] + ".");
            return avisar("Nada que deshacer.");
        }
        if (altaRamal == null || !ramales.contains(altaRamal)) return avisar("Nada que deshacer.");
        Ramales.Ramal r = altaRamal;
        altaRamal = null;
        if (alta.isEmpty()) {
            Ramales.deshacerCreacion(ramales, ramales.indexOf(r));
            actual = ramales.get(0);
            return avisar("Deshecho el ramal nuevo.");
        }
        int desdeIdx = r.puntos.size() - alta.size();
        for (Ramales.Ramal h : Ramales.hijos(ramales, r.id))
            if (h.padrePunto >= desdeIdx) return avisar("No se deshace: de esos puntos cuelgan ramales.");
        r.puntos.removeAll(alta);
        for (Ramales.Pt p : alta) cola.quitar(p);
        return avisar("Deshechos " + alta.size() + " puntos.");
    }

    // ------------------------------------------------------------------ rueda

    /**
     * Los nodos de las rutas en la rueda (rueda.json): colocar y el nivel Editar con sus acciones,
     * el alcance y los resúmenes. {@code ficha} repinta la ficha cuando cambia el alcance.
     */
    void registrar(RuedaHost h, Runnable ficha) {
        h.accion("colocar", a -> { colocar(); return null; });
        h.resumen("editar", this::resumen);
        h.resumen("ramales", this::resumen);
        h.fuente("ramales", ctx -> {
            List<RuedaMenu.Opcion> out = new ArrayList<>();
            for (Ramales.Ramal r : ramales)
                out.add(new RuedaMenu.Opcion(r.id, "", Ramales.etiqueta(r)).activo(r == actual()).hoja(true)
                        .detalle(String.format(Locale.US, "%d puntos · %.2f m", r.puntos.size(), Ramales.longitud(r))));
            return out;
        });
        h.accion("ramal", a -> {
            elegirRamal(a);
            ficha.run();
            return "<";
        });
        h.accion("deshacer", a -> { deshacer(); return null; });
        h.resumen("alcance", () -> ALCANCES[alcance]);
        h.fuente("alcances", ctx -> {
            List<RuedaMenu.Opcion> out = new ArrayList<>();
            for (int i = 0; i < ALCANCES.length; i++)
                out.add(new RuedaMenu.Opcion(String.valueOf(i), "", ALCANCES[i]).activo(i == alcance).hoja(true));
            return out;
        });
        h.accion("alcance", a -> {
            alcance = Integer.parseInt(a);
            ficha.run();
            return "<";
        });
        h.accion("insertar", a -> { insertar(); return null; });
        h.resumen("ramales_nuevo", this::donde);
        h.fuente("piezas", ctx -> {
            List<RuedaMenu.Opcion> out = new ArrayList<>();
            for (String p : piezas()) out.add(new RuedaMenu.Opcion(p, "", Ramales.piezaTexto(p)).atenuado(sel == null).hoja(true));
            return out;
        });
        h.accion("ramales_nuevo", a -> { nuevoRamal(a); return null; });
        h.resumen("borrar_punto", this::donde);
        h.fuente("borrar_punto", ctx -> {
            List<RuedaMenu.Opcion> out = new ArrayList<>();
            List<String> hijos = colgados();
            boolean punto = sel != null && sel.tipo == Ramales.SEL_PUNTO;
            String nombres = String.join(", ", hijos);
            out.add(new RuedaMenu.Opcion("borrar", "", hijos.isEmpty() ? "Borrar el punto" : "Borrar el punto y " + nombres)
                    .atenuado(!punto).hoja(true));
            if (!hijos.isEmpty()) out.add(new RuedaMenu.Opcion("mover", "", "Colgar " + nombres + " del punto anterior").hoja(true));
            return out;
        });
        h.accion("borrar_punto", a -> { borrarPunto(a); return null; });
        h.mensaje("borrar_ramal", () -> sel == null ? "Selecciona un ramal hijo."
                : "Se borra " + donde().replaceFirst(" · .*", "") + " con los ramales que cuelgan de él.");
        h.accion("borrar_ramal", a -> { borrarRamal(); return null; });
        h.accion("invertir", a -> { invertir(); return null; });
    }

    // ------------------------------------------------------------------ textos

    /** Dónde está la selección (o el ramal actual), para la ficha. */
    synchronized String donde() {
        Ramales.Ramal r = sel == null ? actual() : ramales.get(sel.r);
        String base = Ramales.etiqueta(r) + (r.hijo() ? " (de R" + r.padreRamal.replaceFirst("^[rR]", "") + ")" : "");
        if (sel == null) return base + " · " + r.puntos.size() + " puntos";
        return base + (sel.tipo == Ramales.SEL_PUNTO ? " · punto " + (sel.i + 1)
                : " · tramo " + (sel.i + 1) + "–" + (sel.i + 2));
    }

    String alcanceTexto() { return "Alcance: " + ALCANCES[alcance]; }

    /** Resumen de las rutas: ramales, puntos y longitud total. */
    synchronized String resumen() {
        int n = 0;
        for (Ramales.Ramal r : ramales) n += r.puntos.size() - (r.hijo() ? 1 : 0);
        return String.format(Locale.US, "%d %s · %d puntos · %.2f m", ramales.size(),
                ramales.size() == 1 ? "ramal" : "ramales", n, Ramales.longitudTotal(ramales));
    }

    // ------------------------------------------------------------------ pintado (hilo del GL)

    private static final float[] COLOR_TRAMO = {0.13f, 0.6f, 0.95f}, COLOR_RETICULA = {1f, 1f, 1f};

    /** Los marcadores de las rutas: puntos, tramos, uniones, la selección y el punto de la retícula. */
    synchronized void dibujar(ArGeometry.MeshBuilder mb) {
        mb.reset();
        for (int ri = 0; ri < ramales.size(); ri++) {
            List<Ramales.Pt> ps = ramales.get(ri).puntos;
            float[][] pts = new float[ps.size()][];
            for (int i = 0; i < pts.length; i++) pts[i] = aFloat(ps.get(i).xyz());
            boolean esta = sel != null && sel.r == ri;
            ArGeometry.addPuntos(mb, pts, esta && sel.tipo == Ramales.SEL_PUNTO ? sel.i : -1);
            // Los tramos rodean los obstáculos confirmados del ramal.
            float[][] ruta = ArObstaculos.desviar(ramales.get(ri), pts, null).pts;
            for (int i = 0; i + 1 < ruta.length; i++) ArGeometry.addSegmento(mb, ruta[i], ruta[i + 1], COLOR_TRAMO, 0.008f, 0.9f);
            if (esta && sel.tipo == Ramales.SEL_TRAMO && sel.i + 1 < pts.length)
                ArGeometry.addTramoSeleccionado(mb, pts[sel.i], pts[sel.i + 1]);
        }
        for (Ramales.Union u : Ramales.uniones(ramales)) {
            Ramales.Ramal p = Ramales.porId(ramales, u.ramalPadre);
            if (p == null || u.punto < 0 || u.punto >= p.puntos.size()) continue;
            // La caja se orienta con la suma de las direcciones de salida de los hijos.
            double[] suma = new double[3];
            for (String id : u.hijos) {
                Ramales.Ramal h = Ramales.porId(ramales, id);
                double[] d = h == null || h.puntos.size() < 2 ? null
                        : Ramales.norm(Ramales.sub(h.puntos.get(1).xyz(), h.puntos.get(0).xyz()));
                if (d != null) for (int k = 0; k < 3; k++) suma[k] += d[k];
            }
            ArGeometry.addUnion(mb, u.pieza, aFloat(p.puntos.get(u.punto).xyz()), aFloat(suma));
        }
        if (hit != null) ArGeometry.addEsfera(mb, hit, 0.015f, COLOR_RETICULA, 0.8f);
    }

    private static float[] aFloat(double[] d) {
        return new float[]{(float) d[0], (float) d[1], (float) d[2]};
    }

    // ------------------------------------------------------------------ guardado

    /** Las rutas para la web: sin los hijos que no llegaron a tener tramo. */
    synchronized JSONArray guardar(RamalesJson.Ser ser) throws JSONException {
        List<Ramales.Ramal> g = Ramales.paraGuardar(ramales);
        if (g == null) {
            // Menos de 2 ramales: solo el principal.
            g = new ArrayList<>();
            for (Ramales.Ramal r : ramales) if (!r.hijo()) { g.add(r); break; }
        }
        return RamalesJson.aModelo(g, ser);
    }
}
