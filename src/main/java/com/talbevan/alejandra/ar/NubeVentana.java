package com.talbevan.alejandra.ar;

import java.util.Arrays;

/** Ventana temporal de una nube de puntos: mapa id→punto con caducidad por tiempo. */
final class NubeVentana {

    static final int MAX = 600;
    /**
     * Must stay a power of two for the & (CAP - 1) mask. With 600 entries in 2048 slots the load
     * stays under 30%, so a free slot always exists and the probe loop in buscar() ends.
     */
    private static final int CAP = 2048; // potencia de 2 > 2×MAX (carga < 50%)

    /**
     * Parallel arrays, dense over 0..count-1.
     */
    private final int[] id = new int[MAX];
    private final float[] xyz = new float[MAX * 3];
    private final long[] tiempos = new long[MAX];
    private int count = 0;
    // Direccionamiento abierto: cada ranura guarda posición+1 (0 = vacía).
    private final int[] indice = new int[CAP];

    int size() {
        return count;
    }

    void clear() {
        count = 0;
        Arrays.fill(indice, 0);
    }

    /** Devuelve la posición del id o (-1 - primera ranura vacía del sondeo). */
    private int buscar(int pid) {
        int h = hash(pid);
        while (true) {
            int e = indice[h];
            if (e == 0) {
                // -1 - h keeps every miss negative, slot 0 included (-1), and encodes where to
                // insert.
                return -1 - h;
            }
            if (id[e - 1] == pid) {
                return e - 1;
            }
            h = (h + 1) & (CAP - 1);
        }
    }

    /** Alta o actualización de un punto; si la ventana está llena, se vacía antes del alta. */
    void poner(int pid, float x, float y, float z, long t) {
        int e = buscar(pid);
        if (e >= 0) {
            xyz[e * 3] = x;
            xyz[e * 3 + 1] = y;
            xyz[e * 3 + 2] = z;
            tiempos[e] = t;
            return;
        }
        // When full, the whole window is dropped, not only the oldest point. e is recomputed
        // because clear() emptied the index.
        if (count >= MAX) {
            clear();
            e = buscar(pid);
        }
        int r = -1 - e;
        id[count] = pid;
        xyz[count * 3] = x;
        xyz[count * 3 + 1] = y;
        xyz[count * 3 + 2] = z;
        tiempos[count] = t;
        count++;
        // Stored after the increment, so the slot holds position + 1.
        indice[r] = count;
    }

    /** Compacta y purga las entradas con edad {@code > ttl} respecto a {@code ahora}. */
    void expirar(long ahora, long ttl) {
        int w = 0;
        for (int i = 0; i < count; i++) {
            long t = tiempos[i];
            // Age exactly equal to ttl is kept. Compaction keeps order, and the index is rebuilt
            // only if something was removed, since positions moved.
            if (ahora - t <= ttl) {
                if (w != i) {
                    id[w] = id[i];
                    xyz[w * 3] = xyz[i * 3];
                    xyz[w * 3 + 1] = xyz[i * 3 + 1];
                    xyz[w * 3 + 2] = xyz[i * 3 + 2];
                    tiempos[w] = t;
                }
                w++;
            }
        }
        if (w != count) {
            count = w;
            Arrays.fill(indice, 0);
            for (int i = 0; i < count; i++) {
                int h = hash(id[i]);
                while (indice[h] != 0) {
                    h = (h + 1) & (CAP - 1);
                }
                indice[h] = i + 1;
            }
        }
    }

    /** Copia los puntos a {@code destino} (float[] stride 3, capacidad ≥ {@link #MAX} × 3). */
    int copiarA(float[] destino) {
        System.arraycopy(xyz, 0, destino, 0, count * 3);
        return count;
    }

    private static int hash(int pid) {
        // Multiply, fold the high bits down, then keep the low 11 bits.
        int h = pid * 0x9E3779B1;
        return (h ^ (h >>> 15)) & (CAP - 1);
    }
}
