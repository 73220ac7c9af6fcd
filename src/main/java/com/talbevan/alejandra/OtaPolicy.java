package com.talbevan.alejandra;

/**
 * Reglas puras de la actualización propia de la app, sin Context ni red: consulta, elección de
 * fuente, reintentos, descargas pendientes y cuándo ofrecer la actualización.
 */
final class OtaPolicy {
    private OtaPolicy() {}

    static final long MIN = 60_000L;
    // Ventana mínima para repetir la consulta tras una consulta correcta.
    static final long CHECK_OK_MS = 15 * MIN;
    // Ventana mínima entre intentos de consulta.
    static final long MIN_ATTEMPT_MS = MIN;

    static boolean shouldCheck(long now, long lastCheck, long lastAttempt, boolean force) {
        if (force) return true;
        // Both windows must pass: a check 20 min ago with an attempt 30 s ago still returns false.
        return elapsed(now, lastCheck) >= CHECK_OK_MS
            && elapsed(now, lastAttempt) >= MIN_ATTEMPT_MS;
    }

    /** Igualdad con la versión actual no descarga. Empate exacto entre fuentes prefiere R2. */
    static Decision choose(long current, long r2, long github) {
        long expected = Math.max(r2, github);
        // Non-positive versions mean a source reported nothing; if both do, there is no source.
        if (expected <= 0) return Decision.NO_SOURCE;
        if (expected <= current) return Decision.UP_TO_DATE;
        // Example: current 10, r2 12, github 12 gives DOWNLOAD_R2; r2 11, github 12 gives
        // DOWNLOAD_GITHUB.
        return r2 > 0 && r2 >= github ? Decision.DOWNLOAD_R2 : Decision.DOWNLOAD_GITHUB;
    }

    /** Tiempo transcurrido (ms) desde 'since' hasta 'now'; Long.MAX_VALUE si 'since' no es válido. */
    static long elapsed(long now, long since) {
        // A zero, negative or future 'since' counts as endlessly old, so an unset mark never
        // blocks.
        return since > 0 && since <= now ? now - since : Long.MAX_VALUE;
    }

    /** Backoff tras fallo: 5 min tras el 1.º, 15 tras el 2.º, 60 tras el 3.º, 3 h tras el 4.º y 6 h después. */
    static boolean retryAllowed(long now, long lastFailure, int failures) {
        // With no failures it is always allowed; after 2 failures it needs 15 min since
        // lastFailure.
        return failures <= 0 || elapsed(now, lastFailure) >= retryDelay(failures);
    }

    /** Qué hacer con una descarga pendiente.
     *  - READY cuando terminó bien: se instala.
     *  - WAIT mientras sigue en cola o en curso dentro de su ventana.
     *  - FORGET_RETRY si falló o superó su ventana (cuenta como fallo).
     *  - FORGET si la descarga ya no existe: se desecha sin contar como fallo. */
    enum Pending { READY, WAIT, FORGET_RETRY, FORGET }

    /** Estado efectivo de una descarga. */
    enum DlState { WAITING, RUNNING, DONE, FAILED, GONE }

    // Antigüedad máxima de una descarga en curso antes de darla por fallida.
    static final long RUNNING_STALE_MS = 3 * 60 * MIN;
    // Antigüedad máxima de una descarga en cola antes de darla por fallida.
    static final long WAITING_STALE_MS = 24 * 60 * MIN;

    /** Clasifica una descarga pendiente. 'since' es la marca de referencia; si no es válida,
     *  la antigüedad cuenta como cero. */
    static Pending pending(DlState state, long since, long now) {
        // Unlike elapsed(), an invalid mark gives age zero, so the download waits instead of
        // expiring.
        long age = since > 0 && since <= now ? now - since : 0L;
        switch (state) {
            case DONE:    return Pending.READY;
            case FAILED:  return Pending.FORGET_RETRY;
            case GONE:    return Pending.FORGET;
            // A running download 2 h old still waits; past 3 h it counts as failed.
            case RUNNING: return age > RUNNING_STALE_MS ? Pending.FORGET_RETRY : Pending.WAIT;
            default:      return age > WAITING_STALE_MS ? Pending.FORGET_RETRY : Pending.WAIT;
        }
    }

    static long retryDelay(int failures) {
        if (failures <= 0) return 0L;
        switch (failures) {
            case 1: return 5L * MIN;
            case 2: return 15L * MIN;
            case 3: return 60L * MIN;
            case 4: return 180L * MIN;
            default: return 360L * MIN;
        }
    }

    /** Espera mínima entre dos ofertas de actualización. */
    static final long OFFER_COOLDOWN_MS = 20 * MIN;
    /** Intervalo de comprobación en primer plano. */
    static final long FOREGROUND_TICK_MS = 15 * MIN;

    static boolean shouldOffer(long now, long shownAt, boolean setupDone, boolean force) {
        // Unfinished setup blocks the offer even when forced.
        if (!setupDone) return false;
        if (force) return true;
        return elapsed(now, shownAt) >= OFFER_COOLDOWN_MS;
    }

    enum Decision { NO_SOURCE, UP_TO_DATE, DOWNLOAD_R2, DOWNLOAD_GITHUB }
}
