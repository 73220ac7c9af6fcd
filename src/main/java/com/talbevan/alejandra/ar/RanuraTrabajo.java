package com.talbevan.alejandra.ar;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Ranura de trabajo única: a lo sumo UNA tarea en vuelo sobre el {@link Executor}
 * dado; los lanzamientos mientras está ocupada se descartan. El último resultado
 * no nulo queda guardado hasta que se toma.
 *
 * Telemetría sin locks: contadores atómicos de lanzadas/descartadas/completadas/fallos
 * y duración del último trabajo (ns).
 */
final class RanuraTrabajo<T> {

    private final Executor ex;
    private final AtomicBoolean ocupada = new AtomicBoolean(false);
    private final AtomicReference<T> listo = new AtomicReference<>(); // último resultado (o null), hasta la toma
    private final AtomicLong lanzadas = new AtomicLong(), descartadas = new AtomicLong(),
            completadas = new AtomicLong(), fallos = new AtomicLong();
    private volatile long ultimoNs = 0;               // duración del último trabajo terminado (o fallado)
    private volatile Throwable ultimoFallo = null;

    RanuraTrabajo(Executor ex) { this.ex = ex; }

    /** ¿Hay una tarea corriendo? Lectura sin lock. */
    boolean ocupada() { return ocupada.get(); }

    /** Atómico: lanza si (y solo si) no hay tarea en vuelo. Devuelve false = descartada o
     *  rechazada por el executor. Una excepción del trabajo se cuenta como fallo y libera la ranura. */
    boolean lanzar(Callable<T> trabajo) {
        // The compare-and-set claims the slot atomically, so two callers can never both launch.
        if (!ocupada.compareAndSet(false, true)) { descartadas.incrementAndGet(); return false; }
        lanzadas.incrementAndGet();
        try { ex.execute(() -> {
                  final long t0 = System.nanoTime();
                  try {
                      T r = trabajo.call();
                      // A null result leaves a pending untaken result in place.
                      if (r != null) listo.set(r);      // si no se tomó el anterior, se sobreescribe
                      completadas.incrementAndGet();
                  } catch (Throwable t) { fallos.incrementAndGet(); ultimoFallo = t; }
                  finally { ultimoNs = System.nanoTime() - t0; ocupada.set(false); }
              });
              return true;
        } catch (RuntimeException rechazo) { fallos.incrementAndGet(); ultimoFallo = rechazo;
            ocupada.set(false); return false; }
    }

    /** Toma y borra el último resultado (o null si no hay). */
    T tomar() { return listo.getAndSet(null); }

    long lanzadas() { return lanzadas.get(); }
    long descartadas() { return descartadas.get(); }
    long completadas() { return completadas.get(); }
    long fallos() { return fallos.get(); }
    double ultimoMs() { return ultimoNs / 1_000_000.0; }     // 0 si ninguna terminó
    Throwable ultimoFallo() { return ultimoFallo; }

    /** Línea compacta de telemetría: completadas/lanzadas/descartadas/fallos y duración. */
    String resumen() {
        // The order is completed/launched/discarded/failures, then the last duration. Locale.US
        // keeps the decimal point as '.'.
        return completadas.get() + "/" + lanzadas.get() + "/" + descartadas.get()
                + "/" + fallos.get() + " " + String.format(Locale.US, "%.1fms", ultimoMs());
    }
}
