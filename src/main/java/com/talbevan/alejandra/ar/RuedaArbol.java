package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Árbol del menú leído de JSON, con los pasos de la tarjeta de ayuda. Los hijos
 * se filtran a la plataforma APK.
 */
final class RuedaArbol {

    /** Qué plataforma filtramos del árbol: esto es APK. */
    static final String PLATAFORMA = "apk";

    final Nodo raiz;
    final List<Paso> pasos;
    /**
     * Filled only by indexar during construction, and it covers sub nodes as well as children.
     */
    private final Map<String, Nodo> porId = new HashMap<>();

    private RuedaArbol(Nodo raiz, List<Paso> pasos) {
        this.raiz = raiz;
        this.pasos = pasos;
        indexar(raiz);
    }

    private void indexar(Nodo n) {
        // On a duplicate id, the node visited later replaces the earlier one in the map.
        porId.put(n.id, n);
        for (Nodo h : n.hijos) indexar(h);
        if (n.sub != null) indexar(n.sub);
    }

    static RuedaArbol parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing "raiz" object, or any node without "id", makes parsing fail with
        // JSONException. Help steps are optional, and an absent block yields an empty list.
        Nodo raiz = nodo(o.getJSONObject("raiz"));
        List<Paso> pasos = new ArrayList<>();
        JSONObject ayuda = o.optJSONObject("ayuda");
        JSONArray p = ayuda == null ? null : ayuda.optJSONArray("pasos");
        for (int i = 0; p != null && i < p.length(); i++) {
            JSONObject q = p.getJSONObject(i);
            pasos.add(new Paso(q.optString("id"), q.optString("icono"),
                    q.optString("titulo"), q.optString("texto")));
        }
        return new RuedaArbol(raiz, pasos);
    }

    private static Nodo nodo(JSONObject o) throws JSONException {
        Nodo n = new Nodo();
        n.id = o.getString("id");
        n.nombre = o.optString("nombre", "");
        n.icono = o.optString("icono", "");
        // Passing the field's current value keeps its built-in default color when "color" is
        // absent.
        n.color = o.optString("color", n.color);
        n.tipo = o.optString("tipo", "accion");
        n.accion = o.optString("accion", "");
        n.estado = o.optString("estado", "");
        n.fuente = o.optString("fuente", "");
        n.elige = o.optString("elige", "");
        n.mensaje = o.optString("mensaje", "");
        n.proximamente = o.optBoolean("proximamente", false);
        JSONArray plat = o.optJSONArray("plataformas");
        for (int i = 0; plat != null && i < plat.length(); i++) n.plataformas.add(plat.getString(i));
        JSONArray hijos = o.optJSONArray("hijos");
        for (int i = 0; hijos != null && i < hijos.length(); i++) {
            // Recursion depth follows the JSON nesting of children and sub nodes alike.
            n.hijos.add(nodo(hijos.getJSONObject(i)));
        }
        JSONObject sub = o.optJSONObject("sub");
        if (sub != null) n.sub = nodo(sub);
        return n;
    }

    Nodo buscar(String id) {
        return porId.get(id);
    }

    /** Los hijos del nodo, filtrados a APK. */
    List<Nodo> hijos(Nodo padre) {
        List<Nodo> r = new ArrayList<>();
        // Returns a fresh list on each call and filters one level only, so each child's own
        // children are filtered when hijos is called on that child.
        for (Nodo h : padre.hijos) if (h.esDe(PLATAFORMA)) r.add(h);
        return r;
    }

    /**
     * Includes nodes for every platform, in the same order the index is built; nodes sharing an id
     * all appear here.
     */
    List<Nodo> todos() {
        List<Nodo> r = new ArrayList<>();
        recoger(raiz, r);
        return r;
    }

    private void recoger(Nodo n, List<Nodo> acc) {
        acc.add(n);
        for (Nodo h : n.hijos) recoger(h, acc);
        if (n.sub != null) recoger(n.sub, acc);
    }

    static final class Nodo {
        String id = "", nombre = "", icono = "", color = "#475569", tipo = "accion";
        String accion = "";
        String estado = "";
        String fuente = "";
        String elige = "";
        String mensaje = "";
        boolean proximamente;
        final List<String> plataformas = new ArrayList<>();
        final List<Nodo> hijos = new ArrayList<>();
        /** Nodo anidado bajo este. */
        Nodo sub;

        /** Sin plataformas declaradas, el nodo vale para todas. */
        boolean esDe(String p) {
            return plataformas.isEmpty() || plataformas.contains(p);
        }

        /** Los tipos que abren un nivel propio. */
        boolean tieneNivel() {
            return "menu".equals(tipo) || "lista".equals(tipo) || "confirmar".equals(tipo);
        }
    }

    static final class Paso {
        final String id, icono, titulo, texto;

        Paso(String id, String icono, String titulo, String texto) {
            this.id = id;
            this.icono = icono;
            this.titulo = titulo;
            this.texto = texto;
        }
    }
}
