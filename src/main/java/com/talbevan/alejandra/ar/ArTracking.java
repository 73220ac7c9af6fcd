package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Estado del tracking del aparato como hechos testeables, sin android.*:
 * pérdidas, degradado sostenido, recuperación y telemetría del resumen.
 * Incluye una cola acotada de re-anclaje con backoff.
 */
final class ArTracking {

    /** Degradado más largo que esto = "pérdida larga". */
    static final long PERDIDA_LARGA_NS = 2_000_000_000L;

    /** Degradado = llevar perdido de corrido ENTRAR_NS (0,35 s). Sale
     *  tras SALIR_NS (0,5 s) de tracking continuo. */
    static final long ENTRAR_NS = 350_000_000L;
    static final long SALIR_NS = 500_000_000L;

    /** Eventos que retorna frame() (máscara de bits). */
    static final int EV_NINGUNO = 0;
    static final int EV_PERDIDA_INICIO = 1 << 0; // nos quedamos SIN tracking ahora
    static final int EV_DEGRADADO = 1 << 1;      // cruzó el umbral de degradado
    static final int EV_PERDIDA_FIN = 1 << 2;    // volvió el tracking
    static final int EV_RECUPERADO = 1 << 3;     // salió del degradado

    private boolean vistoTracking = false;   // no contar pérdidas hasta ver tracking una vez
    private boolean enPerdida = false;
    private boolean degradado = false;
    private long perdidaDesdeNs = 0;
    private long trackingDesdeNs = -1;       // -1 = sin corrida sana abierta
    private long ultimoNs = 0;               // último timestamp visto
    private long frames = 0, framesSin = 0;
    private int perdidas = 0;                // conteo de tramos perdidos
    private long pausadoNs = 0;              // suma de tramos perdidos
    private long ultimaPerdidaNs = 0, ultimaDegradadoNs = 0;
    private long degradadoDesdeNs = 0;       // inicio del tramo que degradó
    private boolean ultimaLarga = false;

    /**
     * Un frame. {@code trackingOk} indica si hay tracking; {@code nowNs}
     * es el timestamp del frame en nanos. Devuelve la máscara de eventos.
     */
    int frame(boolean trackingOk, long nowNs) {
        frames++;
        if (!trackingOk) framesSin++;
        int ev = EV_NINGUNO;
        if (trackingOk) {
            if (!vistoTracking) vistoTracking = true;
            if (enPerdida) {
                enPerdida = false;
                long tramo = nowNs - perdidaDesdeNs;
                ultimaPerdidaNs = tramo;
                pausadoNs += tramo;
                ev |= EV_PERDIDA_FIN;
                trackingDesdeNs = nowNs; // la corrida sana vuelve a contar desde acá
            } else if (trackingDesdeNs < 0) {
                trackingDesdeNs = nowNs;
            }
            // recuperado: corrida sana continua de SALIR_NS
            if (degradado && nowNs - trackingDesdeNs >= SALIR_NS) {
                degradado = false;
                // This is measured from the start of the loss, not from when degradation fired.
                // Lost at 2.0 s, back at 3.0 s and recovered at 3.5 s gives 1.5 s, which is not a
                // long loss.
                ultimaDegradadoNs = nowNs - degradadoDesdeNs;
                ultimaLarga = ultimaDegradadoNs >= PERDIDA_LARGA_NS;
                ev |= EV_RECUPERADO;
            }
        } else {
            // This is cleared even before tracking was ever seen, so the first good frame opens a
            // fresh run.
            trackingDesdeNs = -1;
            if (vistoTracking) { // pérdida real = ya vimos tracking alguna vez
                if (!enPerdida) {
                    enPerdida = true;
                    // On the first lost frame the elapsed time is 0, so start and degradation
                    // never fire on the same frame while ENTRAR_NS > 0.
                    perdidaDesdeNs = nowNs;
                    perdidas++;
                    ev |= EV_PERDIDA_INICIO;
                }
                // perdido de corrido ENTRAR_NS = degradado
                if (!degradado && nowNs - perdidaDesdeNs >= ENTRAR_NS) {
                    degradado = true;
                    degradadoDesdeNs = perdidaDesdeNs;
                    ev |= EV_DEGRADADO;
                }
            }
        }
        ultimoNs = nowNs;
        return ev;
    }

    boolean degradado() { return degradado; }
    boolean enPerdida() { return enPerdida; }
    long ultimaPerdidaNs() { return ultimaPerdidaNs; }
    boolean ultimaFueLarga() { return ultimaLarga; }

    int perdidas() { return perdidas; }

    /** Tiempo total sin tracking al instante {@code nowNs}
     *  (el tramo en curso cuenta hasta ahora). */
    long pausadoNs(long nowNs) {
        // An ongoing loss is counted up to nowNs, so the total grows between frames.
        return pausadoNs + (enPerdida ? nowNs - perdidaDesdeNs : 0);
    }

    long frames() { return frames; }
    long framesSinTracking() { return framesSin; }

    double pctSinTracking() {
        // With no frames this gives 0 rather than dividing by zero.
        return frames == 0 ? 0 : 100.0 * framesSin / frames;
    }

    /** "RESUMEN TRACK …" para el reporte final. */
    String resumen(long nowNs) {
        // Locale.US keeps the decimal separator a '.' whatever the device locale.
        return String.format(Locale.US,
            "RESUMEN TRACK perd=%d paused=%.1fs sinTrk=%.1f%% frames=%d",
            perdidas, pausadoNs(nowNs) / 1e9, pctSinTracking(), frames);
    }

    /**
     * Cola acotada de re-anclaje: reintenta cada elemento con backoff
     * lineal hasta MAX_INTENTOS; vaciar() la limpia.
     */
    static final class ColaReancla<T> {
        static final int MAX_INTENTOS = 5;
        static final long ESPERA_BASE_NS = 250_000_000L;

        interface Intento<T> { boolean intentar(T t); }

        private static final class Item<T> {
            final T t; int intentos; long proximoNs;
            Item(T t) { this.t = t; }
        }

        private final List<Item<T>> items = new ArrayList<>();
        private int exitos = 0;
        /** Elementos descartados tras agotar los intentos. */
        private int abandonados = 0;

        /** Encola/reprograma: pedir de nuevo resetea intentos y plazo. */
        void encolar(T t) {
            for (Item<T> it : items) {
                // Matching is by identity, not equals. A requeued element is due again at the next
                // turn.
                if (it.t == t) { it.intentos = 0; it.proximoNs = 0; return; }
            }
            items.add(new Item<>(t));
        }

        void quitar(T t) {
            // The loop walks backwards so removals do not skip entries, and every copy of the
            // element is removed.
            for (int i = items.size() - 1; i >= 0; i--)
                if (items.get(i).t == t) items.remove(i);
        }

        void vaciar() { items.clear(); }

        int pendientes() { return items.size(); }
        int exitos() { return exitos; }
        int abandonados() { return abandonados; }

        /**
         * Un turno: intenta los vencidos ({@code ahoraNs >= proximoNs}).
         * Tras un fallo espera intentos·ESPERA_BASE_NS; al llegar a
         * MAX_INTENTOS el elemento se abandona. Una excepción del intento
         * cuenta como fallo. Devuelve cuántos re-anclaron en este turno.
         */
        int procesar(boolean listo, long ahoraNs, Intento<T> intentar) {
            // When not ready, nothing is attempted and no counter or deadline changes.
            if (!listo || items.isEmpty()) return 0;
            int re = 0;
            for (int i = 0; i < items.size(); i++) {
                Item<T> it = items.get(i);
                if (ahoraNs < it.proximoNs) continue;
                // The attempt is counted before the call, so the waits after failures are 250,
                // 500, 750 and 1000 ms, and the fifth failure drops the element.
                it.intentos++;
                boolean ok = false;
                // This catches Throwable, so even an Error from the attempt counts as a plain
                // failure.
                try { ok = intentar.intentar(it.t); } catch (Throwable t) { ok = false; }
                // i-- keeps the loop on the element that slid into slot i.
                if (ok) { items.remove(i); i--; exitos++; re++; continue; }
                if (it.intentos >= MAX_INTENTOS) {
                    items.remove(i); i--; abandonados++;
                } else {
                    it.proximoNs = ahoraNs + it.intentos * ESPERA_BASE_NS;
                }
            }
            return re;
        }
    }
}
