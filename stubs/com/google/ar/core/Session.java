/*
 * Sustituto (stubs/) de com.google.ar.core.Session de ARCore, con sus firmas: un aparato sin
 * ARCore ni cámara. Cada update() da un frame nuevo (33 ms después del anterior) de la Sala vista
 * desde la pose de cámara que fija la prueba; con tracking, los planos de las superficies cuyos
 * puntos se ven. El sensor va alineado con la pantalla (la pose orientada a la pantalla es la del
 * sensor). Solo los miembros que usa la app.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotTrackingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    /** La imagen de cámara (px, focal px) y el mapa de profundidad del sustituto. */
    static final int IMG_W = 640, IMG_H = 480, PROF_W = 160, PROF_H = 120;
    static final float FOCAL = 500f;
    static final long PERIODO_NS = 33_333_333L;
    /** Puntos vistos de una superficie para detectar su plano. */
    static final int PUNTOS_PLANO = 4;

    Config config = new Config(this);
    private boolean activa, cerrada;
    private int textura = -1;
    private long reloj = 1_000_000_000L;
    private int anchoVista = IMG_W, altoVista = IMG_H;
    private boolean geometriaCambiada = true;
    private Pose ultimaPose;
    private final Plane[] planos = new Plane[6];

    public Session(Context context) {
    }

    public void configure(Config config) {
        this.config = config;
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return true;
    }

    public void resume() throws CameraNotAvailableException {
        if (cerrada) throw new IllegalStateException("sesión cerrada");
        activa = true;
    }

    public void pause() {
        activa = false;
    }

    public void close() {
        activa = false;
        cerrada = true;
    }

    public void setCameraTextureName(int textureId) {
        textura = textureId;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        if (widthPx != anchoVista || heightPx != altoVista) geometriaCambiada = true;
        anchoVista = widthPx;
        altoVista = heightPx;
    }

    public synchronized Frame update() throws CameraNotAvailableException {
        if (!activa) throw new IllegalStateException("update() con la sesión en pausa");
        if (textura < 0) throw new IllegalStateException("update() sin textura de cámara (setCameraTextureName)");
        reloj += PERIODO_NS;
        boolean tracking = Sala.hayTracking();
        // Sin tracking la cámara se queda en la última pose conocida.
        if (tracking || ultimaPose == null) ultimaPose = Sala.pose();
        Frame f = new Frame(this, reloj, ultimaPose, tracking, geometriaCambiada);
        geometriaCambiada = false;
        for (int s = 0; s < planos.length; s++) {
            if (planos[s] == null && tracking && f.vistos[s] >= PUNTOS_PLANO && buscaPlano(s)) planos[s] = new Plane(s);
            if (planos[s] != null) planos[s].estado = tracking ? TrackingState.TRACKING : TrackingState.PAUSED;
        }
        return f;
    }

    private boolean buscaPlano(int superficie) {
        Config.PlaneFindingMode m = config.planeFindingMode;
        boolean horizontal = superficie == Sala.SUELO || superficie == Sala.TECHO;
        return m == Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                || (horizontal ? m == Config.PlaneFindingMode.HORIZONTAL : m == Config.PlaneFindingMode.VERTICAL);
    }

    /** Un ancla en la pose dada; como ARCore, sin tracking (o en pausa) no se puede. */
    public Anchor createAnchor(Pose pose) {
        if (!activa || !Sala.hayTracking()) throw new NotTrackingException("sin tracking no se ancla");
        return new Anchor(pose);
    }

    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> out = new ArrayList<>();
        for (Plane p : planos) if (p != null && filterType.isInstance(p)) out.add(filterType.cast(p));
        return out;
    }

    /** Parte de la imagen de cámara que llena la vista (recorte centrado): {ancho, alto} en px de imagen. */
    synchronized float[] visible() {
        float a = anchoVista / (float) Math.max(1, altoVista);
        return a > IMG_W / (float) IMG_H ? new float[]{IMG_W, IMG_W / a} : new float[]{IMG_H * a, IMG_H};
    }
}
