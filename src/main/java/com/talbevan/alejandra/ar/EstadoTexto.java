package com.talbevan.alejandra.ar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Estado + detalle sin recortes a media frase: se acorta en el límite de la
 * frase (puntuación o separador tipo {@code · — –}) y, si no lo hay, en el
 * último espacio antes de MAX. Lo que no necesita acortarse queda entero.
 */
final class EstadoTexto {

    /**
     * Tope corto: el umbral de acorte. Lo que lo pasa se recorta en el
     * límite de frase.
     */
    static final int MAX = 96;

    /**
     * Puntuación de fin seguida de espacio, o un separador tipo {@code · — –}
     * (con espacios a ambos lados), o fin de línea. El guion simple dentro
     * de palabras y los paréntesis no cuentan.
     */
    private static final Pattern FIN_FRASE = Pattern.compile(
            "(?<=[.!?:;])\\s+|\\s+[·—–]\\s+|\\n");

    private EstadoTexto() {
    }

    /**
     * El texto acortado. Lo que ya cabe entero vuelve igual. Lo que no:
     * corta en el último límite de frase dentro de MAX y, si no hay límite
     * antes, en el último espacio (o en MAX si ese espacio queda antes de
     * la mitad), terminando en punto.
     */
    static String acortar(String texto) {
        if (texto == null) {
            // Null becomes empty, and dosLineas then leaves that line out.
            return "";
        }
        String t = texto.trim();
        if (t.length() <= MAX) {
            return t;
        }
        int corte = -1;
        Matcher m = FIN_FRASE.matcher(t);
        while (m.find()) {
            // The last boundary at or before MAX wins. Because the punctuation sits in a
            // lookbehind, the cut at m.start() keeps the "." or "?" in the text.
            if (m.start() > 0 && m.start() <= MAX) {
                corte = m.start();
            } else if (m.start() > MAX) {
                break;
            }
        }
        if (corte > 0) {
            // Frase completa, sin separador pendiente al final.
            return t.substring(0, corte).replaceAll("[\\s:;·—–]+$", "");
        }
        // Sin límite de frase a tiro: último espacio, salvo que quede
        // demasiado cerca del inicio; entonces se corta en MAX.
        int esp = t.lastIndexOf(' ', MAX);
        String base = t.substring(0, esp >= MAX / 2 ? esp : MAX)
                .replaceAll("[\\s,;:·—–]+$", "");
        return base.endsWith(".") ? base : base + ".";
    }

    /**
     * ¿Lo acortado perdió algo? Si no perdió nada no hay detalle extra que
     * mostrar.
     */
    static boolean hayDetalle(String texto) {
        // Compared against the trimmed text, so leading or trailing whitespace alone never counts
        // as detail.
        return texto != null && !acortar(texto).equals(texto.trim());
    }

    /**
     * Estado + detalle, cada uno acortado y en su propia línea; si uno queda
     * vacío sale sólo el otro.
     */
    static String dosLineas(String estado, String detalle) {
        String e = acortar(estado);
        String d = acortar(detalle);
        // An empty detail gives just the state, with no trailing newline.
        if (d.isEmpty()) {
            return e;
        }
        if (e.isEmpty()) {
            return d;
        }
        // El estado arriba y el detalle abajo, no en el mismo renglón.
        return e + "\n" + d;
    }
}
