package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;

/**
 * Navegación por el árbol de la rueda: pila de niveles recorridos y el ángulo
 * recordado de cada uno, para que regresar restaure la rotación del padre.
 *
 * <p>No depende de Android. El controlador ({@link RuedaMenu}) le delega el
 * estado; las migas se pintan a partir de esta misma pila.</p>
 */
final class RuedaNav {

    /**
     * Un nivel navegado. {@code rot} es el ángulo guardado de la rueda en el
     * nivel, y {@code ctx} el valor elegido al entrar en él (vacío si no hay).
     */
    static final class Nivel {
        final String id, ctx, titulo;
        float rot;
        Nivel(String id, String ctx, String titulo, float rot) {
            this.id = id;
            this.ctx = ctx == null ? "" : ctx;
            this.titulo = titulo;
            this.rot = rot;
        }
    }

    private final String idRaiz;
    private final String tituloRaiz;
    private final List<Nivel> pila = new ArrayList<>();

    RuedaNav(String idRaiz, String tituloRaiz) {
        this.idRaiz = idRaiz;
        this.tituloRaiz = tituloRaiz;
        reiniciar();
    }

    /** Vacía la pila dejando solo el raíz (el ángulo del raíz se conserva). */
    void reiniciar() {
        // The first call from the constructor finds an empty stack and starts at 0. Later calls
        // keep the root's angle.
        float rot = pila.isEmpty() ? 0f : pila.get(0).rot;
        pila.clear();
        pila.add(new Nivel(idRaiz, "", tituloRaiz, rot));
    }

    /**
     * The stack is never empty: reiniciar always adds the root, and atras and subirHasta never
     * remove it.
     */
    Nivel actual() { return pila.get(pila.size() - 1); }

    /** Cuántos niveles se ha bajado (0 = raíz). */
    int profundidad() { return pila.size() - 1; }

    boolean enRaiz() { return pila.size() == 1; }

    /** Guarda el ángulo del nivel actual. */
    void guardarRot(float rot) { actual().rot = rot; }

    /** Baja un nivel, guardando antes el ángulo actual de la rueda. */
    void entrar(String id, String ctx, String titulo, float rotActual, float rotNuevo) {
        // The angle must be saved before pushing, since actual() changes afterwards.
        guardarRot(rotActual);
        pila.add(new Nivel(id, ctx, titulo, rotNuevo));
    }

    /** Regresa un nivel. @return true si subió; false si ya estaba en el raíz. */
    boolean atras() {
        if (pila.size() <= 1) return false;
        pila.remove(pila.size() - 1);
        return true;
    }

    /**
     * Si el nivel indicado está en la pila, quita todos los que tiene encima;
     * si no está, la pila no cambia.
     * @return true si el nivel estaba y se truncó por ahí
     */
    boolean subirHasta(String idPadre) {
        // The search goes from the top, so if an id appears twice, the nearest occurrence is kept.
        for (int i = pila.size() - 1; i >= 0; i--) {
            if (pila.get(i).id.equals(idPadre)) {
                while (pila.size() > i + 1) pila.remove(pila.size() - 1);
                return true;
            }
        }
        return false;
    }

    /** Títulos de migas del raíz al nivel actual, en orden. */
    List<String> migas() {
        List<String> out = new ArrayList<>();
        for (Nivel n : pila) out.add(n.titulo);
        return out;
    }

    /** Migas unidas con « › » para pintarlas. */
    String migasTexto() {
        StringBuilder sb = new StringBuilder();
        for (String t : migas()) {
            if (sb.length() > 0) sb.append(" › ");
            sb.append(t);
        }
        return sb.toString();
    }

    /** Posición inicial de una lista: índice de la primera opción activa, o 0. */
    static float rotInicial(boolean[] activos) {
        if (activos == null) return 0f;
        // The index itself is returned as the angle value; for example, {false,true,true} gives
        // 1f.
        for (int i = 0; i < activos.length; i++) if (activos[i]) return i;
        return 0f;
    }
}
