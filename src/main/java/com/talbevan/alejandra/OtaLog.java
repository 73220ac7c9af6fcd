package com.talbevan.alejandra;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registro de actividad de la actualización propia de la app. Dos anillos independientes en
 * SharedPreferences:
 *  - "ring": los últimos MAX_RING eventos.
 *  - "unsent": los últimos MAX_UNSENT eventos aún no extraídos con takeUnsent().
 */
final class OtaLog {
    static final String TAG = "AlejandraOTA";

    static final int MAX_RING = 80;
    static final int MAX_UNSENT = 60;
    static final int MAX_LINE = 180;
    // SimpleDateFormat no es thread-safe; se sincroniza al formatear.
    private static final SimpleDateFormat HORA =
        new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    private final SharedPreferences prefs;

    OtaLog(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Añade un evento a ambos anillos y lo espeja a logcat. */
    synchronized void i(String msg) {
        String linea;
        synchronized (HORA) { linea = HORA.format(new Date()) + " " + clean(msg); }
        Log.i(TAG, linea);
        // Storage errors are swallowed; the event has already gone to logcat above.
        try {
            prefs.edit()
                .putString("ring", push(prefs.getString("ring", ""), linea, MAX_RING))
                .putString("unsent", push(prefs.getString("unsent", ""), linea, MAX_UNSENT))
                .apply();
        } catch (Exception ignored) {}
    }

    /** Extrae y vacía el anillo de no enviados. */
    synchronized List<String> takeUnsent() {
        List<String> out = split(prefs.getString("unsent", ""));
        // An empty take skips the write, so nothing is committed when there is nothing to send.
        if (!out.isEmpty()) prefs.edit().remove("unsent").apply();
        return out;
    }

    /** Anillo completo. */
    synchronized List<String> ring() {
        return split(prefs.getString("ring", ""));
    }

    static String clean(String s) {
        if (s == null) return "null";
        // Events are stored joined by '\n', so a line break inside a message would split one event
        // into several.
        String r = s.replace('\n', ' ').replace('\r', ' ');
        // A 200-char message keeps 179 chars plus '~', so no line exceeds MAX_LINE.
        return r.length() > MAX_LINE ? r.substring(0, MAX_LINE - 1) + '~' : r;
    }

    /** Apila una línea manteniendo las últimas `max`. */
    static String push(String stored, String line, int max) {
        List<String> l = split(stored);
        l.add(line);
        int from = l.size() - max;
        // With max 80 and 81 lines, from is 1 and only the oldest line is dropped.
        if (from > 0) l = new ArrayList<>(l.subList(from, l.size()));
        return String.join("\n", l);
    }

    static List<String> split(String stored) {
        List<String> out = new ArrayList<>();
        if (stored == null || stored.isEmpty()) return out;
        for (String linea : stored.split("\n")) {
            // Empty segments are skipped, so an empty or null store gives an empty list.
            if (!linea.isEmpty()) out.add(linea);
        }
        return out;
    }
}
