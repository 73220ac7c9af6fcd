/*
 * Keeps a running count, sum and maximum over every finite sample, but stores only the first
 * samples up to the buffer's capacity for percentiles, so later samples still move the mean and
 * maximum. reset zeroes the counters, and stored values are then overwritten by new adds.
 */
package com.talbevan.alejandra.ar;

import java.util.Arrays;
import java.util.Locale;

/** Estadística de latencia con percentiles. Thread-safe. */
public final class LatenciaStats {

    /**
     * Fixed at construction; a capacity below 1 becomes 1.
     */
    private final double[] datos;
    private int stored = 0;
    private long total = 0;
    private double suma = 0;
    private double max = 0;

    public LatenciaStats(int capacidad) {
        datos = new double[Math.max(1, capacidad)];
    }

    public synchronized void add(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return;
        }
        total++;
        suma += v;
        if (v > max) {
            max = v;
        }
        if (stored < datos.length) {
            datos[stored++] = v;
        }
    }

    public synchronized int count() {
        return stored;
    }

    public synchronized long total() {
        return total;
    }

    public synchronized double media() {
        return total == 0 ? 0 : suma / total;
    }

    public synchronized double max() {
        return max;
    }

    public synchronized double percentil(double p) {
        if (stored == 0) {
            return 0;
        }
        double[] c = Arrays.copyOf(datos, stored);
        Arrays.sort(c);
        // Nearest rank: with 10 stored, p=95 gives ceil(9.5)-1 = 9, the largest; p=50 gives
        // ceil(5)-1 = 4, the fifth smallest.
        int idx = (int) Math.ceil(p / 100.0 * stored) - 1;
        idx = Math.min(stored - 1, Math.max(0, idx));
        return c[idx];
    }

    public synchronized void reset() {
        stored = 0;
        total = 0;
        suma = 0;
        max = 0;
    }

    /** Percentiles 50 y 95 como "p50/p95", con un decimal. */
    public String p50p95() {
        // Each percentile call takes the lock separately, so an add between them can change the
        // second value.
        return String.format(Locale.US, "%.1f/%.1f", percentil(50), percentil(95));
    }
}
