package com.talbevan.alejandra.ar;

import java.util.Arrays;
import java.util.Locale;

/**
 * Instrumentación acumulativa de los picos del bucle AR, sin ctx ni android:
 * registra cada frame lento con su desglose por fases y una causa probable
 * (GC, presión térmica, una fase concreta del trabajo, otro trabajo o fuera
 * del hilo).
 *
 * <p>Fases medidas:
 * <ul>
 *   <li><b>update</b>, <b>dibujo</b>, <b>rebuild</b>, <b>ui</b>, <b>fit</b>,
 *       <b>obst</b> — las suma el bucle con {@link #fase}.</li>
 *   <li><b>otro</b> — derivado: trabajo total menos la suma de las fases.</li>
 * </ul>
 *
 * <p>Formatos de las líneas:
 * <pre>
 *   PICO 87ms upd=75 dib=11 reb=62 ui=3 fit=0 obs=0 otro=2 fuera=12 gc=2/1 t=2 gc
 *   PICOS n60=49 n100=26 n250=3 max=87ms causa=gc(30) gc=2/40ms term=2 f=610
 *   PICOS causas: update=12 rebuild=4 otro=1 gc=30 fuera=2
 * </pre>
 * Las líneas PICO y PICOS se truncan a 110 caracteres.
 *
 * <p>{@link #reanudar()} borra solo el "¿hubo inicio antes?"; los contadores
 * se conservan.
 */
final class PicosAr {

    /** Umbral de pico muy grave (también el de las líneas graves extra). */
    static final long MUY_GRAVE_NS = 250_000_000L;
    /** Tope de líneas graves de PICO una vez agotadas las normales. */
    static final int MAX_LINEAS_GRAVES = 20;
    /** Paro = gap entre inicios de frame >= 5 s; por debajo, frame normal. */
    static final long IGNORAR_DESDE_NS = 5_000_000_000L;
    /** Gaps a partir de aquí no se cuentan como paro. */
    static final long PARON_MAX_NS = 120_000_000_000L;
    /** Máximo de líneas PARON emitidas. */
    static final int MAX_PAROS = 5;

    /**
     * Phase indices 0..5 double as cause indices, so a dominant phase can be returned directly as
     * a cause and counted in causas[].
     */
    static final int F_UPDATE = 0;
    static final int F_DIBUJO = 1;
    static final int F_REBUILD = 2;
    static final int F_UI = 3;
    static final int F_FIT = 4;
    static final int F_OBST = 5;
    static final int N_FASES = 6;
    static final String[] NOM_FASE = {"upd", "dib", "reb", "ui", "fit", "obs"};

    static final int C_GC = 7;

    /**
     * C_OTRO equals N_FASES, so the starting "best" in causa() already means "otro" when no phase
     * has time.
     */
    static final int C_OTRO = 6, C_FUERA = 9;
    /** Tope de líneas normales de PICO. */
    static final int MAX_LINEAS = 40;
    /** Coste mínimo de un frame para contarlo como pico. */
    static final long PICO_NS = 60_000_000; // 60 ms

    static final int N_CAUSAS = 10;
    static final int C_TERMICO = 8;
    /**
     * Order must match the C_* constants; each name sits at its constant's index.
     */
    static final String[] NOM_CAUSA = {
            "update", "dibujo", "rebuild", "ui", "fit", "obst", "otro", "gc", "termico", "fuera"};

    /** Umbrales del resumen. */
    static final long GRAVE_NS = 100_000_000;

    // Acumuladores del frame en curso; fin() los copia a faseAnt[] para que
    // el siguiente inicio() analice el frame cerrado.
    private final long[] fase = new long[N_FASES];
    private final long[] faseAnt = new long[N_FASES];
    private long inicioAnt;
    private long trabajoAnt;
    private boolean hayInicio;

    // Acumuladores de la sesión. Los contadores de GC llegan acumulados en
    // cada vuelta; de ellos salen los deltas entre frames.
    private int lineas, lineasGraves;
    /**
     * -1 means no reading yet, so the first inicio() yields zero GC deltas instead of the whole
     * accumulated count.
     */
    private long gcCountAnt = -1, gcMsAnt = -1, gcBlkCountAnt = -1, gcBlkMsAnt = -1;
    private long frames, n60, n100, n250, maxDt, sumDt;
    private final int[] causas = new int[N_CAUSAS];
    private long gcTotCount, gcTotMs; // la línea PICO lleva deltas; la PICOS, acumulados
    private int termicoMax;
    private int paros;
    private long maxParoNs;

    /** Suma tiempo a una fase del frame en curso. */
    void fase(int f, long ns) {
        if (f >= 0 && f < N_FASES && ns > 0) fase[f] += ns;
    }

    /** Pausa/reanuda: el primer dt tras reanudar no se mide. */
    void reanudar() { hayInicio = false; }

    /**
     * Empieza un frame AR. Cierra la vuelta anterior y devuelve su línea de
     * PICO si supera el umbral, o la línea de PARON si el gap desde el inicio
     * anterior es un paro; si no, null. Los contadores de GC llegan
     * acumulados.
     */
    String inicio(long frameNs, long gcCount, long gcMsAcum, long gcBloqCount, long gcBloqMs, int termicoNivel) {
        // Math.max keeps a delta at 0 if a counter goes backwards.
        long n = gcCountAnt < 0 ? 0 : Math.max(0, gcCount - gcCountAnt);
        long gcMs = gcMsAnt < 0 ? 0 : Math.max(0, gcMsAcum - gcMsAnt);
        long nBlk = gcBlkCountAnt < 0 ? 0 : Math.max(0, gcBloqCount - gcBlkCountAnt);
        long gcBlk = gcBlkMsAnt < 0 ? 0 : Math.max(0, gcBloqMs - gcBlkMsAnt);
        gcCountAnt = gcCount; gcMsAnt = gcMsAcum;
        gcBlkCountAnt = gcBloqCount; gcBlkMsAnt = gcBloqMs;
        this.gcTotCount += n;
        this.gcTotMs += gcMs;
        if (termicoNivel > termicoMax) termicoMax = termicoNivel;
        String salida = null;
        if (hayInicio) {
            long dt = frameNs - inicioAnt;
            // Both branches are disjoint; a gap of 120 s or more, or a dt <= 0, is counted as
            // neither a pause nor a frame.
            if (dt >= IGNORAR_DESDE_NS && dt < PARON_MAX_NS) {
                // Pauses are counted and their maximum kept even after MAX_PAROS lines have been
                // emitted.
                paros++;
                if (dt > maxParoNs) maxParoNs = dt;
                // Misma línea que PICO con el prefijo cambiado a PARON.
                if (paros <= MAX_PAROS)
                    salida = "PARON" + formatear(dt, n, gcBlk > 0 ? gcBlk : gcMs,
                            termicoNivel, causa(dt, n, gcBlk, gcMs, termicoNivel)).substring(4);
            }
            if (dt > 0 && dt < IGNORAR_DESDE_NS) {
                frames++;
                sumDt += dt;
                if (dt > maxDt) maxDt = dt;
                if (dt >= PICO_NS) {
                    n60++;
                    if (dt >= GRAVE_NS) n100++;
                    if (dt >= MUY_GRAVE_NS) n250++;
                    // Must run before faseAnt and trabajoAnt are overwritten; they still describe
                    // the closed frame.
                    int causa = causa(dt, n, gcBlk, gcMs, termicoNivel);
                    causas[causa]++;
                    // After 40 normal lines only frames of 250 ms or more get a line, at most 20
                    // more, so 60 in all; counters keep updating regardless.
                    if (lineas < MAX_LINEAS || (dt >= MUY_GRAVE_NS && lineasGraves < MAX_LINEAS_GRAVES)) {
                        if (lineas >= MAX_LINEAS) lineasGraves++;
                        lineas++;
                        // Se prefiere el GC bloqueante si lo hubo.
                        salida = formatear(dt, n, gcBlk > 0 ? gcBlk : gcMs, termicoNivel, causa);
                    }
                }
            }
        }
        inicioAnt = frameNs;
        hayInicio = true;
        // Cleared only after the closed frame is analysed, so fase() calls until fin() belong to
        // the new frame.
        Arrays.fill(fase, 0L);
        return salida;
    }

    /** La vuelta acaba: su trabajo pasa a trabajoAnt y sus fases a faseAnt[]. */
    void fin(long frameNs) {
        // A negative work time is clamped to 0, which sends the frame to termico/fuera.
        trabajoAnt = Math.max(0, frameNs);
        System.arraycopy(fase, 0, faseAnt, 0, N_FASES);
    }

    /**
     * Causa probable de un frame lento, en este orden:
     * <ul>
     *   <li><b>gc</b> si el GC bloqueante pasó de 10 ms, o si hubo GC y su
     *       tiempo llega a 3/10 del frame.</li>
     *   <li><b>termico</b> / <b>fuera</b> si el trabajo no cubre la mitad del
     *       frame (térmico con nivel >= 2).</li>
     *   <li><b>otro</b> si el trabajo no asignado a fases supera a la mayor
     *       fase.</li>
     *   <li>si no, <b>la fase dominante</b>.</li>
     * </ul>
     */
    private int causa(long frameNs, long gcFrameCount, long gcBloqMsFrame, long gcFrameMs, int termicoNivel) {
        // Work capped by the interval; e.g. 40 ms of work in an 87 ms frame gives trabajo=40 and
        // fuera=47.
        long trabajo = Math.min(trabajoAnt, frameNs);

        // GC ms is scaled to ns; for an 87 ms frame 3/10 is 26.1 ms, so 27 ms of GC with at least
        // one collection counts.
        if (gcBloqMsFrame >= 10 || (gcFrameCount > 0
                && gcFrameMs * 1_000_000 >= frameNs * 3 / 10))
            return C_GC;
        // E.g. 40 ms of work in an 87 ms frame: 80 < 87, so the time went outside the loop's work.
        if (2 * trabajo < frameNs)
            return termicoNivel >= 2 ? C_TERMICO : C_FUERA;
        int best = N_FASES;
        long bestNs = 0;
        long suma = 0;
        for (int i = 0; i < N_FASES; i++) {
            long v = faseAnt[i]; // el frame cerrado (fase[] ya es de esta vuelta)
            suma += v;
            if (v > bestNs) { bestNs = v; best = i; }
        }
        long otro = Math.max(0, trabajo - suma);
        // On a tie the phase wins over otro.
        return otro > bestNs ? C_OTRO : best;
    }

    /** Línea PICO del frame cerrado, truncada a 110 caracteres. */
    private String formatear(long dt, long dCount, long dMs, int term, int causa) {
        // Same trabajo and otro as causa(), so the printed breakdown agrees with the chosen cause.
        long trabajo = Math.min(trabajoAnt, dt);
        long suma = 0;
        for (int i = 0; i < N_FASES; i++) suma += faseAnt[i]; // el frame cerrado
        long otro = Math.max(0, trabajo - suma);
        StringBuilder b = new StringBuilder(112);
        b.append("PICO ").append(dt / 1_000_000).append("ms");
        for (int i = 0; i < N_FASES; i++)
            b.append(' ').append(NOM_FASE[i]).append('=').append(faseAnt[i] / 1_000_000);
        // trabajo never exceeds dt, so fuera is never negative.
        b.append(" otro=").append(otro / 1_000_000).append(" fuera=").append((dt - trabajo) / 1_000_000);
        b.append(" gc=").append(dCount).append('/').append(dMs)
                .append(" t=").append(term).append(' ').append(NOM_CAUSA[causa]);
        String out = b.toString();
        return out.length() > 110 ? out.substring(0, 110) : out;
    }

    long picos60() { return n60; }
    long picos100() { return n100; }
    long picos250() { return n250; }
    long frames() { return frames; }
    long maxMs() { return maxDt / 1_000_000; }
    int termicoMax() { return termicoMax; }
    int paros() { return paros; }
    long maxParoMs() { return maxParoNs / 1_000_000; }

    /** La causa que más picos se llevó en la sesión, o "-" si no hubo picos. */
    String causaDominante() {
        // Ties go to the lower index; with no picos bestN stays 0 and "-" is returned.
        int best = -1, bestN = 0;
        for (int i = 0; i < N_CAUSAS; i++)
            if (causas[i] > bestN) { best = i; bestN = causas[i]; }
        return best < 0 ? "-" : NOM_CAUSA[best] + "(" + bestN + ")";
    }

    /** Línea PICOS con los acumulados de la sesión, truncada a 110 caracteres. */
    String resumen() {
        String r = String.format(Locale.US,
                "PICOS n60=%d n100=%d n250=%d max=%dms causa=%s gc=%d/%dms term=%d f=%d",
                n60, n100, n250, maxDt / 1_000_000, causaDominante(),
                gcTotCount, gcTotMs, termicoMax, frames);
        // The format contains " f=" once; inserting before it can push f= past the 110-character
        // cut.
        if (paros > 0) r = r.replace(" f=", " paros=" + paros + "/" + (maxParoNs / 1_000_000) + "ms f=");
        return r.length() > 110 ? r.substring(0, 110) : r;
    }

    /** Todo el reparto de causas en una línea. */
    String repartoCausas() {
        StringBuilder b = new StringBuilder("PICOS causas:");
        for (int i = 0; i < N_CAUSAS; i++) if (causas[i] > 0)
            b.append(' ').append(NOM_CAUSA[i]).append('=').append(causas[i]);
        // Only the prefix means no cause was counted.
        if (b.length() == "PICOS causas:".length()) b.append(" ninguna");
        return b.toString();
    }
}
