package com.talbevan.alejandra.ar;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Elige un {@link EGLConfig} RGBA de 8 bits por canal con buffer de profundidad
 * y, si se pide, muestreo múltiple (MSAA) para la superficie AR, degradando:
 * 24/16 bits de profundidad con 4 muestras -> 2 -> sin suavizado.
 */
class MsaaConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * EGL10 does not define EGL_OPENGL_ES2_BIT, so its value is declared here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final boolean msaa;

    MsaaConfigChooser() {
        this(true);
    }

    /** Con {@code msaa == false} solo se prueba profundidad 16 sin muestreo. */
    MsaaConfigChooser(boolean msaa) {
        this.msaa = msaa;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // The sample count falls before depth does: 24 and 16 bits are both tried with 4 samples
        // before any attempt with 2.
        int[][] intentos = msaa
                ? new int[][]{{24, 4}, {16, 4}, {24, 2}, {16, 2}, {24, 0}, {16, 0}}
                : new int[][]{{16, 0}};
        for (int[] intento : intentos) {
            EGLConfig cfg = elegir(egl, display, intento[0], intento[1]);
            if (cfg != null) {
                ArLog.d("EGL config elegido profundidad=" + intento[0]
                        + " muestras=" + intento[1] + (msaa ? "" : " (MSAA apagado por preferencia)"));
                return cfg;
            }
        }
        throw new IllegalArgumentException("Sin EGLConfig compatible para la superficie AR");
    }

    /**
     * Primer config con al menos {@code depth} bits de profundidad, rojo de 8 bits
     * y al menos {@code samples} muestras. Sin MSAA (samples == 0) no se piden
     * los atributos de muestreo.
     */
    private static EGLConfig elegir(EGL10 egl, EGLDisplay disp, int depth, int samples) {
        // Both lists are identical except for the sample attributes. Leaving them out when samples
        // == 0 lets configs with any sample count match.
        int[] attrs = samples == 0
                ? new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}
                : new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_NONE};
        int[] num = new int[1];
        // The first call only reports how many configs match; the second fills the array.
        if (!egl.eglChooseConfig(disp, attrs, null, 0, num) || num[0] <= 0) {
            return null;
        }
        EGLConfig[] cfgs = new EGLConfig[num[0]];
        if (!egl.eglChooseConfig(disp, attrs, cfgs, cfgs.length, num)) {
            return null;
        }
        int[] v = new int[1];
        for (EGLConfig cfg : cfgs) {
            if (cfg == null) {
                continue;
            }
            // Checked again here: depth must be at least the requested size, red exactly 8 (wider
            // channels are rejected), and samples at least the requested count. With samples == 0
            // a multisampled config may be returned.
            egl.eglGetConfigAttrib(disp, cfg, EGL10.EGL_DEPTH_SIZE, v);
            if (v[0] < depth) {
                continue;
            }
            egl.eglGetConfigAttrib(disp, cfg, EGL10.EGL_RED_SIZE, v);
            if (v[0] != 8) {
                continue;
            }
            egl.eglGetConfigAttrib(disp, cfg, EGL10.EGL_SAMPLES, v);
            if (samples > 0 && v[0] < samples) {
                continue;
            }
            return cfg;
        }
        return null;
    }
}
