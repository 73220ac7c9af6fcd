package com.talbevan.alejandra.ar;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Panel de selección de material: texto PURO (sin android.*). El panel
 * busca y filtra por FAMILIA, deducida del nombre/key de cada elemento,
 * y cada fila es un tipo concreto del catálogo.
 */
final class ArMaterialPanel {

    /** Centinela: la familia/filtro de este valor (o null) no filtra. */
    static final String TODAS = "Todos";

    /** Familias en ORDEN ESTABLE de presentación (NO alfabético).
     *  {@link #familia} jamás devuelve otra cadena. */
    static final String[] FAMILIAS = {"Bandejas", "Tubos", "Canales", "Cables", "Soportes", "Otros"};

    private ArMaterialPanel() {}

    /** Normalización compartida por búsqueda y filtro: NFD →
     *  sin marcas combinantes → minúsculas → trim. Null = "". */
    static String norm(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus a combining mark, so stripping \p{M}
        // turns "Ménsula" into "mensula" before lowercasing.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /** ¿algún fragmento está en el texto normalizado? */
    private static boolean tiene(String norm, String... frags) {
        for (String f : frags) if (norm.contains(f)) return true;
        return false;
    }

    /**
     * Familia de un elemento, buscando por orden fijo y primera
     * coincidencia sobre "key nombre" normalizados:
     *  1. "canal" | "canaleta" | "moldura" | "minicanal" → Canales
     *  2. "bandeja" | "rejilla" | "rejiband" | "escalera" | "perforad" → Bandejas
     *  3. "tubo" | "corrug" | "conduit" | "coarrugado" | "flexible" → Tubos
     *  4. "cable" | "manguera" | "fibra" | "cableado" → Cables
     *  5. "soporte" | "abrazadera" | "varilla" | "perfil" | "carril"
     *     | "ménsula"/"mensula" | "pletina" → Soportes
     *  6. nada → "Otros".
     */
    static String familia(ArCatalogo.Elem e) {
        // Key and name are matched as one text, so a fragment in either counts; the space keeps
        // the end of the key from fusing with the start of the name.
        String n = norm(e.key + " " + e.nombre);
        // The order settles ties. "tubo para cable" is Tubos because Tubos is checked before
        // Cables, and anything containing "canal" is Canales whatever else it says.
        if (tiene(n, "canal", "canaleta", "moldura", "minicanal")) return "Canales";
        if (tiene(n, "bandeja", "rejilla", "rejiband", "escalera", "perforad")) return "Bandejas";
        if (tiene(n, "tubo", "corrug", "conduit", "coarrugado", "flexible")) return "Tubos";
        if (tiene(n, "cable", "manguera", "fibra", "cableado")) return "Cables";
        if (tiene(n, "soporte", "abrazadera", "varilla", "perfil", "carril", "ménsula", "mensula", "pletina")) {
            return "Soportes";
        }
        return "Otros";
    }

    /** Familias PRESENTES en la lista, en el orden fijo de FAMILIAS. */
    static List<String> familiasPresentes(List<ArCatalogo.Elem> elems) {
        List<String> out = new ArrayList<>();
        for (String f : FAMILIAS) {
            for (ArCatalogo.Elem e : elems) {
                // The break adds each family at most once, and families with no element are left
                // out.
                if (familia(e).equals(f)) { out.add(f); break; }
            }
        }
        return out;
    }

    /**
     * Filtro: si familia != null y != TODAS, conserva sólo elementos con
     * familia(e).equals(familia). Después exige que CADA palabra de la
     * búsqueda normalizada sea substring de norm(key + " " + nombre)
     * (AND de tokens). Búsqueda vacía tras normalizar = no filtra. Orden
     * y referencias conservados; no muta la entrada.
     */
    static List<ArCatalogo.Elem> filtrar(List<ArCatalogo.Elem> elems, String familia, String busqueda) {
        String q = norm(busqueda);
        // The query is already trimmed, so split never yields a leading empty token. An empty
        // query gives no tokens and every element passes the word test.
        String[] toks = q.isEmpty() ? new String[0] : q.split("\\s+");
        List<ArCatalogo.Elem> out = new ArrayList<>();
        for (ArCatalogo.Elem e : elems) {
            // Null or TODAS skips the family test entirely.
            if (familia != null && !TODAS.equals(familia) && !familia(e).equals(familia)) continue;
            // This uses the same normalisation as the query, so "BANDÉJA 100" matches a key
            // "bandeja_100".
            String blob = norm(e.key + " " + e.nombre);
            boolean conserva = true;
            for (String t : toks) if (!blob.contains(t)) { conserva = false; break; }
            if (conserva) out.add(e);
        }
        return out;
    }

    /** Línea de lista de un tipo: marca (si la hay) + nombre y, tras
     *  " · ", el rango de medidas. */
    static String filaTexto(ArCatalogo.Elem e) {
        StringBuilder sb = new StringBuilder();
        // icono must not be null. An empty one adds neither a mark nor a space.
        if (!e.icono.isEmpty()) sb.append(e.icono).append(' ');
        sb.append(e.nombre);
        String r = rango(e);
        if (!r.isEmpty()) sb.append("  ·  ").append(r);
        return sb.toString();
    }

    /** Marca de cada familia. */
    static String iconoFamilia(String familia) {
        // A null family throws, as with any switch on a String. "Otros" and unknown names get the
        // default mark.
        switch (familia) {
            case "Bandejas": return "▦";
            case "Tubos":    return "◯";
            case "Canales":  return "▬";
            case "Cables":   return "➰";
            case "Soportes": return "🔩";
            default:         return "▫";
        }
    }

    /** Rango de medidas del elemento (orientativo). */
    static String rangoTexto(ArCatalogo.Elem e) { return rango(e); }

    private static String rango(ArCatalogo.Elem e) {
        // Widths win over diameters, and diameters win over variants. Widths {100, 300, 200} give
        // "100–300 mm", a single {200} gives "200 mm", and three variants give "3 tipos".
        if (e.anchos.length > 0) {
            return min(e.anchos) + (min(e.anchos) != max(e.anchos) ? "–" + max(e.anchos) : "") + " mm";
        }
        if (e.diametros.length > 0) {
            return "Ø" + min(e.diametros) + (min(e.diametros) != max(e.diametros) ? "–" + max(e.diametros) : "")
                    + " mm";
        }
        if (e.variantes.length > 0) {
            return e.variantes.length + (e.variantes.length == 1 ? " tipo" : " tipos");
        }
        return "";
    }

    /**
     * These require a non-empty array; rango only calls them after checking length > 0.
     */
    private static int min(int[] a) { int m = a[0]; for (int v : a) m = Math.min(m, v); return m; }
    private static int max(int[] a) { int m = a[0]; for (int v : a) m = Math.max(m, v); return m; }

    /** Medidas disponibles para el elemento. */
    static List<ArCatalogo.Opcion> medidas(ArCatalogo.Elem e) {
        return ArCatalogo.medidas(e);
    }

    /** Texto de confirmación al fijar la selección. */
    static String toast(ArCatalogo.Elem e, ArCatalogo.Sel s) {
        return "✔ " + ArCatalogo.etiqueta(e, s);
    }
}
