package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lógica PURA (sin android.*) de la altura de montaje a techo: validación del campo libre,
 * chips y pasos del slider, textos de estado y parámetros (montaje, altura) a guardar.
 */
final class ArAltura {

    static final int MIN_CM = 0;      // 0 = pegada al techo
    static final int MAX_CM = 300;
    static final int PASO_CM = 5;

    // Chips rápidos (cm): 0 = pegada al techo + alturas típicas.
    static final int[] CHIPS_CM = {0, 10, 20, 30, 50, 75, 100};

    static final String COLGADO = "colgado";
    static final String PEGADA = "techo_apoyado";

    static final int DEFECTO_CM = 50; // preselección del slider sin separación conocida

    private ArAltura() {}

    /**
     * Valida el CAMPO LIBRE de altura: acepta SOLO un numero puro en centimetros (punto/coma
     * decimal), en 0..{@link #MAX_CM} (0 = pegada al techo), REDONDEADO al entero CM MAS CERCANO
     * ({@code 4.6} -> 5, {@code 4.4} -> 4). Devuelve los CM enteros, o null si no es un numero valido.
     */
    static Integer valida(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        double cm;
        try {
            cm = Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
        // Double.parseDouble also accepts "NaN", "Infinity" and exponents like "1e2", so
        // non-finite values are rejected here. The range check runs before rounding: 300.4 is
        // rejected, while 299.6 becomes 300.
        if (Double.isNaN(cm) || Double.isInfinite(cm) || cm < 0d || cm > MAX_CM) return null;
        return (int) Math.round(cm); // redondeo al cm mas cercano, sin decimales
    }

    /** Siguiente altura: actual ± {@link #PASO_CM}, acotada a MIN_CM..MAX_CM; sin valor parte de {@link #DEFECTO_CM}. */
    static int paso(Integer actualCm, int direccion) {
        int base = actualCm == null ? DEFECTO_CM : actualCm;
        // Any non-negative direccion moves up. With no value it starts from 50 and gives 55 or 45.
        // At the ends, 0 − 5 stays 0 and 300 + 5 stays 300.
        return Math.max(MIN_CM, Math.min(MAX_CM, base + (direccion < 0 ? -PASO_CM : PASO_CM)));
    }

    /** Chips a mostrar: sin 0 (techo-apoyo) cuando el producto no lo admite. */
    static int[] chips(boolean admiteAltura) {
        List<Integer> out = new ArrayList<>();
        // Without admiteAltura the 0 chip is dropped, leaving {10, 20, 30, 50, 75, 100}.
        for (int c : CHIPS_CM) if (c > 0 || admiteAltura) out.add(c);
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /** Etiqueta humana de una altura en cm: 0 → "Pegada", resto "N cm". */
    static String texto(int cm) {
        return cm == 0 ? "Pegada" : cm + " cm";
    }

    /** Estado compacto para el botón del slider: "Techo ↕ 50 cm" / "Techo ↕ pegada". */
    static String estado(int cm) {
        return "Techo \u2195 " + (cm == 0 ? "pegada" : cm + " cm");
    }

    /** ¿El producto admite este montaje? Sin claves de montaje, admite colgado y techo apoyado. */
    static boolean admite(ArCatalogo.Elem el, String montaje) {
        if (el == null || !el.montajes) return false;
        // With no explicit keys, only the two ceiling mountings are accepted.
        if (el.montajesKeys.length == 0) return COLGADO.equals(montaje) || PEGADA.equals(montaje);
        for (String k : el.montajesKeys) if (k.equals(montaje)) return true;
        return false;
    }

    /** Montaje vigente: el guardado si no está vacío; si no, el por defecto del producto o colgado. */
    static String montajeVigente(ArCatalogo.Elem el, String montajeGuardado) {
        if (montajeGuardado != null && !montajeGuardado.isEmpty()) return montajeGuardado;
        return (el != null && !el.montajeDefault.isEmpty()) ? el.montajeDefault : COLGADO;
    }

    /**
     * Por qué la altura NO aplica a esta pieza, en castellano para la UI: producto sin montajes,
     * montaje vigente que no es a techo, o material que no se cuelga. Vacío = sí aplica.
     */
    static String motivoNoAplica(ArCatalogo.Elem el, String montajeGuardado) {
        if (el == null || !el.montajes) return "Solo para bandejas con montaje a techo.";
        String v = montajeVigente(el, montajeGuardado);
        if (!COLGADO.equals(v) && !PEGADA.equals(v))
            return "Esta bandeja va a pared: cambia el montaje en Avanzado para colgarla del techo.";
        // This tests colgado even when the current mounting is techo_apoyado. A product that
        // admits only techo_apoyado therefore gets the not-hung text.
        return admite(el, COLGADO) ? "" : "Este material no se cuelga con varillas.";
    }

    /** Preselección del slider: separación del montaje (mm) ÷ 10 (→ cm), con tope MAX_CM; sin dato, DEFECTO_CM. */
    static int defectoCm(int sepColgadoMm) {
        // Example: 455 mm → 45.5f → 46 cm, and 3500 mm → 350 → capped to 300. A zero or negative
        // separation falls back to DEFECTO_CM.
        return sepColgadoMm > 0 ? Math.min(MAX_CM, Math.round(sepColgadoMm / 10f)) : DEFECTO_CM;
    }

    /** Cm para PRECARGAR el slider: 0 si va pegada al techo; si no, la altura guardada o la de por defecto por separación. */
    static int cmActual(ArCatalogo.Elem el, String montajeGuardado, double alturaM) {
        if (PEGADA.equals(montajeVigente(el, montajeGuardado))) return 0; // pegada al techo
        // A stored height is capped at 3 m, which matches MAX_CM. For example, 1.234 m gives 123
        // cm and 4 m gives 300 cm.
        return alturaM > 0 ? (int) Math.round(Math.min(3d, alturaM) * 100.0)   // ya guardada (máx. 3 m)
                : defectoCm(el == null ? 0 : el.sepColgadoMm);                  // sin altura: por separación
    }

    /** Parámetros (montaje, altura en metros) a guardar. */
    static final class Params {
        final String montaje; final double alturaM;
        Params(String montaje, double alturaM) { this.montaje = montaje; this.alturaM = alturaM; }
    }

    /**
     * Aplica el estado del slider al ítem:
     * <ul>
     *   <li>cm = 0 → {techo_apoyado, 0} si el producto lo admite.</li>
     *   <li>cm = N → {colgado, N/100} si el producto admite colgado.</li>
     *   <li>inválido/nulo o montaje no admitido → null.</li>
     * </ul>
     */
    static Params aplicar(Integer cmUsuario, ArCatalogo.Elem el) {
        if (cmUsuario == null || cmUsuario < MIN_CM || cmUsuario > MAX_CM) return null; // fuera de rango
        // Zero changes the mounting rather than setting a height. By contrast, 75 cm gives
        // {colgado, 0.75}.
        if (cmUsuario == 0) return admite(el, PEGADA) ? new Params(PEGADA, 0d) : null; // pegada al techo (si el producto lo admite)
        return admite(el, COLGADO) ? new Params(COLGADO, cmUsuario / 100.0) : null;
    }

    /** Metros → texto: sin ceros sobrantes ("1.50" → "1,5"), con coma decimal. */
    private static String fmtM(double m) {
        // Locale.US forces a '.' separator whatever the device locale, so the trailing-zero trim
        // below can rely on it. 2.0 gives "2.00" → "2." → "2", and 1.5 gives "1,5".
        String s = String.format(Locale.US, "%.2f", m);
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s.replace('.', ',');
    }

    /**
     * Las dos líneas del resumen de varillas para una altura en cm: tipo, cantidad y separación,
     * y la longitud de varilla por soporte (cantidad × altura).
     */
    static String[] varillas(ArMateriales.Varilla v, int cm) {
        if (cm <= 0) return new String[]{"Sin varillas: bandeja apoyada sobre soportes bajos", ""};
        // There is always at least one rod per support, even if v.n is 0 or negative. Example: cm
        // = 80 and n = 2 give "2 × 0,8 m = 1,6 m". Without v, the text shows M10 every 1,5 m.
        int n = Math.max(1, v == null ? 1 : v.n);
        double tramoM = cm / 100.0;
        double varillaPorSoporteM = n * tramoM;
        return new String[]{"Varillas: " + (v == null ? "M10" : v.nombre) + " · " + n + " · cada " + fmtM(v == null ? 1.5 : v.cadaM) + " m",
                "Varilla por soporte: " + n + " × " + fmtM(tramoM) + " m = " + fmtM(varillaPorSoporteM) + " m"};
    }
}
