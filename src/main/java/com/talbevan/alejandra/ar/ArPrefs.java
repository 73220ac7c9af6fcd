package com.talbevan.alejandra.ar;

import org.json.JSONObject;

/**
 * Preferencias AR leídas desde un texto JSON. Lógica pura sin android.*:
 * {@link #parse} sólo toma campos con tipo y rango válidos y el resto se
 * queda con el default, así un JSON corrupto nunca lanza.
 */
final class ArPrefs {

    /** Montajes válidos. */
    static final String[] MONTAJES = {"colgado", "techo_apoyado", "pared_plano", "pared_perp"};

    // ── Voz ───────────────────────────────────────────────────
    /** Encendido/apagado de la voz. */
    boolean sonido = true;
    /** Volumen 0–100; {@link #factorVolumen} lo convierte a 0–1. */
    int volumen = 100;

    // ── Vibración ─────────────────────────────────────────────
    /** Vibración: encendido/apagado. */
    boolean vibracion = true;

    // ── Acotados ──────────────────────────────────────────────
    /** Material preferido ([A-Za-z0-9_-]{1,60}) o null = sin preferencia. */
    String material = null;
    /** Medida preferida en mm (>0) o null = ninguna. */
    Integer medidaMm = null;
    /** Altura de techo en cm (0..300) o null = sin calibrar. */
    Integer alturaTechoCm = null;
    /** Montaje en [MONTAJES] o null = ninguno. */
    String montaje = null;

    // ── Guía de medición ──────────────────────────────────────
    /** Guía de pasos; default encendida. */
    boolean guiaPasos = true;
    /** Modo de dibujo: "nativo" | "web" | null = sin preferencia. */
    String dibujoModo = null;

    /** Dibujo estable al panear. Entra por la clave `estabilidad` o,
     *  si falta, por la inversa del alias `profundidad`. */
    boolean estabilidad = false;

    /** true si el JSON se pudo leer. */
    boolean hayPrefs = false;

    // ─────────────────────────────────────────────────────────

    /** Entero desde un campo JSON: el número debe ser finito, se
     *  redondea y se CLAMPA a [min,max]. Devuelve null si el campo no
     *  existe, es null, no numérico, o es NaN/±Infinito. */
    private static Integer entero(JSONObject j, String key, int min, int max) {
        if (!j.has(key) || j.isNull(key)) return null;
        double d = j.optDouble(key, Double.NaN);
        if (Double.isNaN(d) || Double.isInfinite(d)) return null;
        // Math.round gives a long, so the clamp happens before narrowing. 1e12 becomes max instead
        // of wrapping, and 99.6 rounds to 100.
        long r = Math.round(d);
        if (r < min) r = min;
        if (r > max) r = max;
        return (int) r;
    }

    /** Lee el JSON crudo y acota/valida cada campo. {@code raw} null o
     *  vacío = todos los defaults. Nunca lanza: un JSON roto devuelve
     *  los defaults con hayPrefs en false. */
    static ArPrefs parse(String raw) {
        ArPrefs p = new ArPrefs();
        // Blank input keeps hayPrefs false, the same as unreadable JSON.
        if (raw == null || raw.trim().isEmpty()) return p;

        JSONObject j;
        try { j = new JSONObject(raw); }
        catch (Exception e) { return p; }
        // This is set as soon as the text parses, even if no field turns out valid.
        p.hayPrefs = true;

        // Sonido: sólo un Boolean real cambia el default.
        if (j.has("sonido") && !j.isNull("sonido") && j.opt("sonido") instanceof Boolean) {
            // Only a JSON boolean counts; the string "false" or the number 0 keeps the default
            // true.
            p.sonido = j.optBoolean("sonido", true);
        }
        // Volumen: clamp 0..100; ausente/roto → 100.
        Integer vol = entero(j, "volumen", 0, 100);
        if (vol != null) p.volumen = vol;
        // Vibración: mismo criterio que sonido.
        if (j.has("vibracion") && j.opt("vibracion") instanceof Boolean) {
            p.vibracion = j.optBoolean("vibracion", true);
        }

        // Material: sólo identificadores [A-Za-z0-9_-]{1,60}.
        if (!j.isNull("material")) {
            String m = j.optString("material", "");
            if (m.matches("[A-Za-z0-9_\\-]{1,60}")) p.material = m;
        }

        // medida_mm: >0 y ≤ 5000; 0/ausente = ninguna.
        Integer medida = entero(j, "medida_mm", 0, 5000);
        // Negatives clamp to 0 and 0 means none, so -3 gives null and 9000 gives 5000.
        if (medida != null && medida > 0) p.medidaMm = medida;

        // altura_techo_cm: clamp 0..300; null = sin calibrar.
        p.alturaTechoCm = entero(j, "altura_techo_cm", 0, 300);

        // Montaje: debe estar en la lista; otro valor queda como ninguno.
        String montaje = j.isNull("montaje") ? "" : j.optString("montaje", "");
        // The match is exact and case-sensitive; "Colgado" leaves montaje null.
        for (String v : MONTAJES) if (v.equals(montaje)) p.montaje = v;

        // guia_pasos: sólo un Boolean real lo cambia.
        if (j.has("guia_pasos") && j.opt("guia_pasos") instanceof Boolean) {
            p.guiaPasos = j.optBoolean("guia_pasos", true);
        }
        // dibujo_modo: "nativo"/"web" válidos, si no null.
        String dm = j.isNull("dibujo_modo") ? "" : j.optString("dibujo_modo", "");
        if ("nativo".equals(dm) || "web".equals(dm)) p.dibujoModo = dm;

        // estabilidad: la clave propia gana; si falta, el alias
        // profundidad la define invertida.
        if (j.opt("estabilidad") instanceof Boolean) {
            p.estabilidad = j.optBoolean("estabilidad", false);
        } else if (j.opt("profundidad") instanceof Boolean) {
            p.estabilidad = !j.optBoolean("profundidad", true);
        }

        return p;
    }

    /** Volumen como 0.0–1.0. */
    float factorVolumen() { return volumen / 100f; }
}
