package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Controlador de la rueda de la pantalla de AR: navegación, filtro y
 * acciones leídas del árbol ({@link RuedaArbol}). Su estado es la pila de
 * niveles ({@link RuedaNav}), el filtro y las opciones de la lista mostrada.
 *
 * <p>No conoce Android: todo lo que el árbol no puede resolver en texto (leer y
 * aplicar un ajuste, saber si un interruptor está encendido, listar
 * opciones) se lo pide a {@link Host}.</p>
 */
final class RuedaMenu implements RuedaView.Oyente {

    interface Host {
        boolean estado(String clave);
        String resumen(String clave);
        String mensaje(String clave);
        String ejecutar(String accion, String arg);
        List<Opcion> lista(String fuente, String ctx);
        void alElegirItem();
        void aviso(String texto);
        void log(String texto);
        void alCerrar();
        void alAyuda();
        void alBuscar();
        void alCambiarEnfoque();
    }

    static final class Opcion {
        final String id, icono, nombre; String detalle = "";
        boolean activo, atenuado; boolean hoja;
        Opcion(String id, String icono, String nombre) { this.id = id; this.icono = icono == null ? "" : icono; this.nombre = nombre; }
        Opcion detalle(String d) { detalle = d == null ? "" : d; return this; }
        Opcion activo(boolean a) { activo = a; return this; }
        Opcion atenuado(boolean a) { atenuado = a; return this; }
        Opcion hoja(boolean h) { hoja = h; return this; }
    }

    private final RuedaArbol arbol;
    private final RuedaPantalla vista;
    private final Host host;
    private final RuedaNav nav;
    private String filtro = "";
    private List<Opcion> opciones = new ArrayList<>();

    RuedaMenu(RuedaArbol arbol, RuedaPantalla vista, Host host) {
        this.arbol = arbol; this.vista = vista; this.host = host;
        this.nav = new RuedaNav(arbol.raiz.id, arbol.raiz.nombre);
        vista.setOyente(this);
    }

    boolean abierta() { return vista.abierta(); }
    RuedaNav nav() { return nav; }

    void abrir() {
        filtro = "";
        nav.reiniciar();
        mostrar(1);
        vista.abrir();
        host.log("UI rueda nivel=" + nav.actual().id);
    }

    void cerrar() {
        if (!vista.abierta()) return;
        vista.cerrar();
        nav.reiniciar();
        host.alCerrar();
    }

    /** @return true si se regresó un nivel; false si ya estaba en el raíz (cierra). */
    boolean atras() {
        filtro = "";
        if (!nav.atras()) { cerrar(); return false; }
        mostrar(-1);
        // The log shows the level left after going back.
        host.log("UI rueda nivel=" + nav.actual().id);
        return true;
    }

    /** Repinta el nivel actual conservando ángulo y filtro (tras un ajuste). */
    void refrescar() {
        if (!vista.abierta()) return;
        vista.refrescar(construir());
    }

    private RuedaArbol.Nodo nodoActual() { return arbol.buscar(nav.actual().id); }

    /**
     * Monta y muestra el nivel actual. Una lista sin ángulo guardado arranca
     * en su primera opción activa; con 10 o más items se muestra con filtro.
     */
    private void mostrar(int direccion) {
        // The saved angle is read before construir() runs, because construir() rebuilds opciones
        // that the list check below depends on.
        RuedaNav.Nivel nv = nav.actual();
        List<RuedaView.Item> items = construir();
        float rot = nv.rot;
        RuedaArbol.Nodo nd = nodoActual();
        if (nd != null && "lista".equals(nd.tipo)) {
            boolean[] act = new boolean[opciones.size()];
            for (int i = 0; i < act.length; i++) act[i] = opciones.get(i).activo;
            // Only a saved angle of exactly 0 is replaced, so a list reopened at index 0 also
            // jumps to its first active option; for example, active flags {false,false,true} give
            // 2.
            if (nv.rot == 0f) rot = RuedaNav.rotInicial(act);
        }
        vista.setEnRaiz(nav.enRaiz());
        // The filter is offered when the list has 10 or more items (the count is taken after
        // filtering and includes the "vacio" placeholder), and always while a filter is set.
        vista.mostrarNivel(titulo(nv, nd), nav.migasTexto(), items, rot, direccion,
                nd != null && "lista".equals(nd.tipo) && (items.size() >= 10 || !filtro.isEmpty()));
    }

    /** Título del nivel: nombre del nodo, seguido del contexto si lo hay. */
    private static String titulo(RuedaNav.Nivel nivel, RuedaArbol.Nodo nodo) {
        if (nodo == null) return nivel.titulo;
        if (nivel.ctx.isEmpty()) return nodo.nombre;
        return nodo.nombre + " · " + nivel.ctx;
    }

    /** Construye los items del nivel actual y rellena las opciones de la lista. */
    private List<RuedaView.Item> construir() {
        RuedaNav.Nivel nv = nav.actual();
        RuedaArbol.Nodo nd = nodoActual();
        List<RuedaView.Item> items = new ArrayList<>();
        // opciones is replaced on every build, and alElegir resolves option ids against this list,
        // so it always matches the items last shown.
        opciones = new ArrayList<>();
        if (nd == null) return items;
        if ("menu".equals(nd.tipo)) {
            for (RuedaArbol.Nodo h : arbol.hijos(nd)) {
                String det = h.nombre;
                boolean activo = false;
                if ("interruptor".equals(h.tipo)) {
                    activo = host.estado(h.estado);
                    det = h.nombre + ": " + (activo ? "sí" : "no");
                }
                RuedaView.Item it = new RuedaView.Item(h.id, h.icono, det, h.color)
                        .atenuado(h.proximamente)
                        .entra(h.tieneNivel())
                        .activo(activo && "interruptor".equals(h.tipo));
                // Items that open a level carry the host summary as detail, except confirmations.
                if (h.tieneNivel() && !"confirmar".equals(h.tipo)) it.detalle(host.resumen(h.id));
                items.add(it);
            }
        } else if ("lista".equals(nd.tipo)) {
            opciones = filtrar(host.lista(nd.fuente, nv.ctx), filtro);
            // The placeholder is dimmed, so choosing it only shows "No disponible ahora." and
            // never reaches the host.
            if (opciones.isEmpty()) opciones.add(new Opcion("vacio", "⚠️", filtro.isEmpty() ? "Sin opciones" : "Nada coincide").atenuado(true));
            for (Opcion op : opciones) {
                // Item ids are "node:option". alElegir splits them at the first ':', so node ids
                // must not contain ':' while option ids may.
                items.add(new RuedaView.Item(nd.id + ":" + op.id, op.icono, op.nombre, nd.color)
                        .detalle(op.detalle).activo(op.activo).atenuado(op.atenuado)
                        .entra(nd.sub != null && !op.hoja));
            }
        } else if ("confirmar".equals(nd.tipo)) {
            String det = host.mensaje(nd.mensaje);
            // These ids end in ":no" and ":si", which alElegir reads for confirm nodes.
            items.add(new RuedaView.Item(nd.id + ":no", "↩", "No, volver", "#64748b").detalle(det));
            items.add(new RuedaView.Item(nd.id + ":si", "✔", "Sí, " + nd.nombre.toLowerCase(Locale.ROOT), "#16a34a").detalle(det));
        }
        return items;
    }

    /** Coincidencia por AND de palabras normalizadas sobre nombre y detalle. */
    static List<Opcion> filtrar(List<Opcion> opciones, String filtro) {
        List<Opcion> out = new ArrayList<>();
        // A null or blank filter yields no tokens, so every option passes. For example, "rojo
        // mate" becomes ["rojo","mate"] and both must appear in the name or the detail.
        String[] toks = (filtro == null || filtro.trim().isEmpty()) ? new String[0] : ArMaterialPanel.norm(filtro).split(" +");
        for (Opcion o : opciones) {
            String h = ArMaterialPanel.norm(o.nombre + " " + o.detalle);
            boolean ok = true;
            for (String t : toks) if (!h.contains(t)) { ok = false; break; }
            if (ok) out.add(o);
        }
        return out;
    }

    void setFiltro(String q) {
        String norm = ArMaterialPanel.norm(q);
        // An unchanged filter returns without repainting or resetting the angle.
        if (norm.equals(filtro)) return;
        filtro = norm;
        // The angle is reset to 0 so that mostrar() recomputes the starting position for the
        // filtered list.
        nav.actual().rot = 0f;
        if (vista.abierta()) mostrar(1);
    }

    private void entrar(RuedaArbol.Nodo destino, String ctx) {
        entrar(destino, ctx, vista.getRot());
    }

    private void entrar(RuedaArbol.Nodo destino, String ctx, float rotPadre) {
        filtro = "";
        // rotPadre is saved into the level being left, and the new level starts at 0. Its title
        // is the context when there is one.
        nav.entrar(destino.id, ctx, ctx.isEmpty() ? destino.nombre : ctx, rotPadre, 0f);
        mostrar(1);
        host.log("UI rueda nivel=" + destino.id);
    }

    @Override
    public void alElegir(RuedaView.Item item) {
        host.alElegirItem();
        host.log("UI rueda item=" + item.id);
        // Menu items use the node id itself, so a direct lookup is tried first. List and confirm
        // items fall through to the "node:option" form.
        RuedaArbol.Nodo directo = arbol.buscar(item.id);
        if (directo != null) { elegirNodo(directo); return; }
        int i = item.id.indexOf(':');
        // An id that is neither a node nor "node:option" is ignored.
        if (i < 0) return;
        RuedaArbol.Nodo contenedor = arbol.buscar(item.id.substring(0, i));
        String opId = item.id.substring(i + 1);
        if (contenedor == null) return;
        if ("confirmar".equals(contenedor.tipo)) {
            // The menu closes before the action runs, and the action's result is discarded. Any
            // answer other than "si" goes back one level.
            if ("si".equals(opId)) { cerrar(); host.ejecutar(contenedor.accion, "ok"); }
            else atras();
            return;
        }
        Opcion op = null;
        for (Opcion o : opciones) {
            if (o.id.equals(opId)) { op = o; break; }
        }
        // op stays null when the id is not in the current opciones; in that case the option is
        // still treated as opening its sub level.
        if (op != null && op.atenuado) { host.aviso("No disponible ahora."); return; }
        if (contenedor.sub != null && (op == null || !op.hoja)) {
            // elige runs before entering the sub level, and a reply of "@id" jumps to that node
            // instead.
            String r = host.ejecutar(contenedor.elige, opId);
            if (r != null && r.startsWith("@")) { ir(r.substring(1)); return; }
            entrar(contenedor.sub, opId);
        } else {
            procesar(host.ejecutar(contenedor.elige, opId));
        }
    }

    private void elegirNodo(RuedaArbol.Nodo nd) {
        if (nd.proximamente) { host.aviso("Próximamente: " + nd.nombre + "."); return; }
        if (nd.tieneNivel()) { entrar(nd, ""); return; }
        // Switches keep the menu open depending on the reply; see procesar.
        if ("interruptor".equals(nd.tipo)) { procesar(host.ejecutar(nd.accion, "")); return; }
        // Plain actions close the menu first and ignore the result.
        cerrar();
        host.ejecutar(nd.accion, "");
    }

    /** Convención de devoluciones de Host.ejecutar: null=cerrar, "="=repintar, "<"=volver, "@id"=ir. */
    private void procesar(String r) {
        // Any string other than "=", "<" or "@id" closes the menu, the same as null.
        if (r == null) cerrar();
        else if ("=".equals(r)) refrescar();
        else if ("<".equals(r)) atras();
        else if (r.startsWith("@")) ir(r.substring(1));
        else cerrar();
    }

    /** Salta al nodo indicado, subiendo antes la pila hasta su padre si está en ella. */
    private void ir(String id) {
        RuedaArbol.Nodo destino = arbol.buscar(id);
        if (destino == null) { cerrar(); return; }
        RuedaArbol.Nodo padre = padreDe(arbol.raiz, destino);
        // If the parent is not on the stack, the stack is left unchanged and the destination is
        // pushed on top of the current level.
        int antes = nav.profundidad();
        if (padre != null) nav.subirHasta(padre.id);
        // When levels were popped, the view shows a deeper level: the parent keeps its own angle.
        entrar(destino, "", nav.profundidad() < antes ? nav.actual().rot : vista.getRot());
    }

    /**
     * This is a depth-first search from the given node that compares by reference. It returns null
     * when the node is the root or is not in the tree.
     */
    private RuedaArbol.Nodo padreDe(RuedaArbol.Nodo actual, RuedaArbol.Nodo buscado) {
        for (RuedaArbol.Nodo h : actual.hijos) {
            if (h == buscado) return actual;
            RuedaArbol.Nodo p = padreDe(h, buscado);
            if (p != null) return p;
        }
        return null;
    }

    @Override public void alAtras() { atras(); }
    @Override public void alCerrar() { cerrar(); }
    @Override public void alAyuda() { host.alAyuda(); }
    @Override public void alBuscar() { host.alBuscar(); }
    @Override public void alCambiarEnfoque() { host.alCambiarEnfoque(); }
}
