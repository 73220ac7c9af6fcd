package com.talbevan.alejandra.ar;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Sonidos sintetizados de la rueda: no se empaquetan archivos de audio, se
 * calculan PCM al arrancar y se reproducen con {@link AudioTrack}.
 *
 * <p>La forma del tono (las muestras) está separada de su reproducción
 * ({@link #tono}, función pura).</p>
 */
final class RuedaSonidos {

    static final int HZ = 22050;

    /**
     * PCM de tonos seguidos, uno por frecuencia, cada uno de {@code ms}
     * milisegundos con amplitud {@code volumen} (0..1 del fondo de escala),
     * envolvente de ataque (8%) y caída cuadrática para no chasquear.
     */
    static short[] tono(float[] frecuencias, int ms, float volumen, int tasa) {
        // This is the number of samples per tone, with a minimum of 1. For example, 22 ms at 22050
        // Hz gives 485 samples.
        int n = Math.max(1, ms * tasa / 1000);
        short[] pcm = new short[n * frecuencias.length];
        float vol = Math.max(0f, Math.min(1f, volumen));
        for (int f = 0; f < frecuencias.length; f++) {
            for (int i = 0; i < n; i++) {
                float t = (float) i / n;
                // The envelope rises linearly over the first 8%, then falls as (1-t)²; at t=0.08
                // it is about 0.85.
                float env = Math.min(1f, t / 0.08f) * (1f - t) * (1f - t);
                // The phase restarts at 0 for each tone.
                double v = Math.sin(frecuencias[f] * 2 * Math.PI * i / tasa);
                // vol and env are both at most 1, so the value stays within the short range.
                pcm[f * n + i] = (short) Math.round(v * env * vol * 32767.0);
            }
        }
        return pcm;
    }

    private static AudioTrack crear(short[] pcm) {
        try {
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(HZ)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2).build();
            // In static mode the whole buffer, at 2 bytes per sample, is written before any
            // play().
            t.write(pcm, 0, pcm.length);
            return t;
        } catch (Throwable e) {
            // A null track makes sonar() do nothing.
            return null;          // sin sonido antes que sin menú
        }
    }

    private AudioTrack tic, ok;
    private final float factor;

    RuedaSonidos() { this(1f); }

    /** @param factor 0..1, aplicado sobre el volumen fijo de cada tono. */
    RuedaSonidos(float factor) {
        this.factor = Math.max(0f, Math.min(1f, factor));
        tic = crear(tono(new float[]{1900f}, 22, 0.28f * this.factor, HZ));
        // Each note lasts 55 ms, so the buffer holds 2 × 1212 samples.
        ok = crear(tono(new float[]{880f, 1320f}, 55, this.factor * 0.4f, HZ));            // al elegir (dos notas)
    }

    private static void sonar(AudioTrack t) {
        if (t == null) return;
        // A static track is stopped and rewound so that each call plays from the start, even while
        // it is still sounding.
        try { t.stop(); t.setPlaybackHeadPosition(0); t.play(); } catch (Throwable ignored) {}
    }

    void tic() { sonar(tic); }

    void elegir() { sonar(ok); }

    void liberar() {
        try { if (tic != null) tic.release(); } catch (Throwable ignored) {}
        try { if (ok != null) ok.release(); } catch (Throwable ignored) {}
        // After this, tic() and elegir() do nothing.
        tic = ok = null;
    }
}
