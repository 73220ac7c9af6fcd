package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser JSON del array de materiales → {@link ArCatalogo.Elem}. Vive aparte de {@link ArCatalogo}
 * para que la lógica pura de selección no dependa de {@code org.json}.
 *
 * <p>Lee {@code key, nombre, icono, anchos_mm[], diametros_mm[], variantes[], ancho_mm, montajes,
 * montajes_keys[], montaje_default, sep_colgado_mm}. Las filas sin {@code key} se saltan.
 */
final class ArCatalogoJson {

    private ArCatalogoJson() {}

    private static int[] ints(JSONArray a) {
        if (a == null) return new int[0];
        int[] r = new int[a.length()];
        // Decimal values are rounded, so 199.6 becomes 200. Non-numeric entries become 0.
        for (int i = 0; i < r.length; i++) r[i] = (int) Math.round(a.optDouble(i, 0));
        return r;
    }

    private static String[] strings(JSONArray a) {
        String[] r = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.optString(i, "");
        return r;
    }

    /** Parsea el array de materiales. JSON malformado → lo leído hasta el fallo (vacío si falla al inicio). */
    static List<ArCatalogo.Elem> parse(String json) {
        List<ArCatalogo.Elem> out = new ArrayList<>();
        // Elements are added one at a time, so if an exception occurs the ones already parsed are
        // kept.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object rows and rows with a missing or empty key are skipped, so every
                // parsed Elem has a non-empty key.
                if (o == null || o.optString("key", "").isEmpty()) continue; // sin identidad: se salta
                // ancho_mm and sep_colgado_mm are read as doubles and rounded, the same way as the arrays.
                out.add(new ArCatalogo.Elem(o.optString("key"), o.optString("nombre", ""), o.optString("icono", ""),
                        ints(o.optJSONArray("anchos_mm")), ints(o.optJSONArray("diametros_mm")),
                        strings(o.optJSONArray("variantes")), (int) Math.round(o.optDouble("ancho_mm", 0)),
                        o.optBoolean("montajes", false),
                        strings(o.optJSONArray("montajes_keys")), o.optString("montaje_default", ""),
                        (int) Math.round(o.optDouble("sep_colgado_mm", 0))));
            }
        } catch (Exception e) { /* JSON malformado: se devuelve lo leído */ }
        return out;
    }

}
