package com.talbevan.alejandra.ar;

import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Debug;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * El bucle de la pantalla de replanteo, en el hilo del GL: cada frame actualiza la sesión ARCore,
 * sigue el tracking, deja las entradas del frame (matrices, profundidad, nube de puntos, planos),
 * pinta la cámara y los overlays, y mide el frame (PicosAr, LatenciaStats).
 */
final class ReplanteoRender implements GLSurfaceView.Renderer {

    static final float CERCA = 0.05f, LEJOS = 100f;
    /** Edad máxima de un punto de la nube sin volver a verse. */
    static final long NUBE_TTL_NS = 2_000_000_000L;
    /** Muestras de latencia que entran en los percentiles: 2 min a 30 fps. */
    static final int MUESTRAS_LATENCIA = 3600;

    private final ReplanteoActivity pantalla;
    volatile Session sesion;
    /** Si la sesión tiene la profundidad activada (lo decide la pantalla al configurarla). */
    volatile boolean conProfundidad;

    final FondoCamara fondo = new FondoCamara();
    final GlOverlayRenderer overlay = new GlOverlayRenderer();
    final ArTracking tracking = new ArTracking();
    final PicosAr picos = new PicosAr();
    final LatenciaStats latencias = new LatenciaStats(MUESTRAS_LATENCIA);

    /** Un solo hilo para el trabajo de fondo de las ranuras (ObstaculosDetector exige uno). */
    final ExecutorService trabajo = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ReplAR-trabajo");
        t.setDaemon(true);
        return t;
    });
    private final List<RanuraTrabajo<?>> ranuras = new ArrayList<>();

    // Entradas del último frame, del hilo del GL. P proyección, V vista (mundo→cámara), M pose de
    // la cámara orientada a la pantalla (cámara→mundo), mvp = P·V; luz = hacia el observador.
    final float[] P = new float[16], V = new float[16], M = new float[16], mvp = new float[16];
    final float[] luz = new float[3];
    final CuadroProf prof = new CuadroProf();
    boolean hayProf;
    final NubeVentana nube = new NubeVentana();
    /** Los planos de ARCore con tracking, como los lee Dibujo. */
    List<Dibujo.PlanoDet> planos = new ArrayList<>();
    /** Los marcadores de las rutas, encima de todo. */
    final ArGeometry.MeshBuilder marcas = new ArGeometry.MeshBuilder();
    long ultimoNs;
    /** Los complementos colocados, de cada frame. */
    final ArGeometry.MeshBuilder complementos = new ArGeometry.MeshBuilder();

    private int ancho, alto, rotacion;
    private boolean geometriaPendiente;
    private Session conTextura;

    ReplanteoRender(ReplanteoActivity pantalla) {
        this.pantalla = pantalla;
    }

    /** Una ranura de trabajo de fondo sobre el hilo de trabajo; su resumen sale al log al cerrar. */
    <T> RanuraTrabajo<T> ranura() {
        RanuraTrabajo<T> r = new RanuraTrabajo<>(trabajo);
        ranuras.add(r);
        return r;
    }

    @Override
    public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl,
                                 javax.microedition.khronos.egl.EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        fondo.createOnGlThread();
        overlay.createOnGlThread();
        conTextura = null;
    }

    @Override
    public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        ancho = w;
        alto = h;
        rotacion = pantalla.getWindowManager().getDefaultDisplay().getRotation();
        geometriaPendiente = true;
    }

    @Override
    public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
        long t0 = System.nanoTime();
        String pico = picos.inicio(t0, stat("art.gc.gc-count"), stat("art.gc.gc-time"),
                stat("art.gc.blocking-gc-count"), stat("art.gc.blocking-gc-time"), pantalla.termico());
        if (pico != null) ArLog.d(pico);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session s = sesion;
        if (s == null) return;
        if (s != conTextura) {
            s.setCameraTextureName(fondo.textura());
            conTextura = s;
            geometriaPendiente = true;
        }
        if (geometriaPendiente) {
            s.setDisplayGeometry(rotacion, ancho, alto);
            geometriaPendiente = false;
        }
        Frame f;
        try {
            f = s.update();
        } catch (CameraNotAvailableException e) {
            ArLog.e("update", e);
            return;
        }
        Camera cam = f.getCamera();
        boolean ok = cam.getTrackingState() == TrackingState.TRACKING;
        double pulsoMs = (f.getTimestamp() - ultimoNs) / 1e6;
        ultimoNs = f.getTimestamp();
        int ev = tracking.frame(ok, ultimoNs);
        eventos(ev);
        cam.getProjectionMatrix(P, 0, CERCA, LEJOS);
        cam.getViewMatrix(V, 0);
        cam.getDisplayOrientedPose().toMatrix(M, 0);
        Matrix.multiplyMM(mvp, 0, P, 0, V, 0);
        System.arraycopy(M, 8, luz, 0, 3);
        hayProf = ok && conProfundidad && profundidad(f, cam);
        if (ok) nube(f);
        planos(s);
        // La fase update lleva el frame y sus entradas.
        long t1 = System.nanoTime();
        picos.fase(PicosAr.F_UPDATE, t1 - t0);
        // Medida en la retícula y anclajes de las rutas.
        pantalla.rutas.frame(P, M, ancho, alto, ok, ev, ultimoNs, prof, hayProf, nube, planos, this::anclar);
        long t2 = System.nanoTime();
        picos.fase(PicosAr.F_FIT, t2 - t1);
        // Cada profundidad nueva va al detector de obstáculos, en la ranura de trabajo, con la
        // separación del material del ramal de la ficha.
        if (hayProf) pantalla.obstaculos.frame(prof, ultimoNs, pantalla.materiales.cfg(pantalla.ramalFicha()));
        long tObs = System.nanoTime();
        picos.fase(PicosAr.F_OBST, tObs - t2);

        // La malla de los materiales (se reconstruye cuando hace falta) y los complementos.
        synchronized (pantalla.rutas) {
            pantalla.materiales.frame(overlay, new float[]{M[12], M[13], M[14]}, ultimoNs, pulsoMs, false);
            complementos.reset();
            pantalla.materiales.dibujarComplementos(complementos);
        }
        long tMalla = System.nanoTime();
        picos.fase(PicosAr.F_REBUILD, tMalla - tObs);

        fondo.draw(f);
        pantalla.rutas.dibujar(marcas);
        pantalla.obstaculos.dibujar(marcas);
        overlay.draw(mvp, luz, null, null, complementos, marcas);
        long t3 = System.nanoTime();
        picos.fase(PicosAr.F_DIBUJO, t3 - tMalla);

        pantalla.mostrarEstado(estado(ok), detalle(ok));
        picos.fase(PicosAr.F_UI, System.nanoTime() - t3);
        long trabajoNs = System.nanoTime() - t0;
        picos.fin(trabajoNs);
        latencias.add(trabajoNs / 1e6);
    }

    /** Eventos del tracking al log. */
    private void eventos(int ev) {
        if ((ev & ArTracking.EV_PERDIDA_INICIO) != 0) ArLog.d("TRACK perdido");
        if ((ev & ArTracking.EV_DEGRADADO) != 0) ArLog.d("TRACK degradado");
        if ((ev & ArTracking.EV_PERDIDA_FIN) != 0)
            ArLog.d("TRACK vuelve tras " + tracking.ultimaPerdidaNs() / 1_000_000 + " ms");
        if ((ev & ArTracking.EV_RECUPERADO) != 0)
            ArLog.d("TRACK recuperado" + (tracking.ultimaFueLarga() ? " (perdida larga)" : ""));
    }

    /** Con tracking, el estado de la superficie en la retícula. */
    private String estado(boolean ok) {
        if (!ok) return "Sin seguimiento: mueve el móvil despacio.";
        return pantalla.rutas.estado();
    }

    private String detalle(boolean ok) {
        if (!ok) return "Apunta a zonas con textura y buena luz.";
        if (tracking.degradado()) return "Recuperando el seguimiento…";
        String o = pantalla.obstaculos.oferta();
        return o != null ? o : pantalla.rutas.detalle();
    }

    /** Ancla un punto de las rutas en la sesión (la cola de re-anclaje reintenta si falla). */
    private Object anclar(Ramales.Pt p) {
        Anchor nueva = sesion.createAnchor(new Pose(new float[]{(float) p.x, (float) p.y, (float) p.z},
                p.q != null ? p.q : new float[]{0, 0, 0, 1}));
        if (p.ancla instanceof Anchor) ((Anchor) p.ancla).detach();
        return nueva;
    }

    /** Profundidad cruda y su confianza a {@link #prof}; false si este frame no la trae. */
    private boolean profundidad(Frame f, Camera cam) {
        try (Image d = f.acquireRawDepthImage16Bits(); Image c = f.acquireRawDepthConfidenceImage()) {
            int w = d.getWidth(), h = d.getHeight();
            prof.asegurar(w, h);
            Image.Plane pd = d.getPlanes()[0], pc = c.getPlanes()[0];
            ShortBuffer mm = pd.getBuffer().order(ByteOrder.nativeOrder()).asShortBuffer();
            ByteBuffer conf = pc.getBuffer();
            for (int v = 0; v < h; v++) {
                ((Buffer) mm).position(v * pd.getRowStride() / 2);
                mm.get(prof.mm, v * w, w);
                ((Buffer) conf).position(v * pc.getRowStride());
                conf.get(prof.conf, v * w, w);
            }
            CameraIntrinsics k = cam.getImageIntrinsics();
            float[] fl = k.getFocalLength(), pp = k.getPrincipalPoint();
            int[] dim = k.getImageDimensions();
            prof.k = PlanoProfundidad.Intr.escalar(fl[0], fl[1], pp[0], pp[1], dim[0], dim[1], w, h);
            cam.getPose().toMatrix(prof.cam, 0);
            prof.raw = true;
            return true;
        } catch (NotYetAvailableException e) {
            return false;
        }
    }

    /** Puntos característicos del frame a la ventana de la nube. */
    private void nube(Frame f) {
        PointCloud pc = f.acquirePointCloud();
        FloatBuffer p = pc.getPoints();
        IntBuffer ids = pc.getIds();
        for (int i = 0; i < ids.limit(); i++)
            nube.poner(ids.get(i), p.get(i * 4), p.get(i * 4 + 1), p.get(i * 4 + 2), ultimoNs);
        pc.release();
        nube.expirar(ultimoNs, NUBE_TTL_NS);
    }

    /** Los planos con tracking: centro, normal (el eje Y de su pose) y radio. Lista nueva: la leen los toques. */
    private void planos(Session s) {
        List<Dibujo.PlanoDet> out = new ArrayList<>();
        float[] m = new float[16];
        for (Plane p : s.getAllTrackables(Plane.class)) {
            if (p.getTrackingState() != TrackingState.TRACKING) continue;
            p.getCenterPose().toMatrix(m, 0);
            out.add(new Dibujo.PlanoDet(new double[]{m[12], m[13], m[14]}, new double[]{m[4], m[5], m[6]},
                    Math.hypot(p.getExtentX(), p.getExtentZ()) / 2, false));
        }
        planos = out;
    }

    /** Contador acumulado del runtime (art.gc.*), 0 si no lo hay. */
    private static long stat(String clave) {
        try {
            return Long.parseLong(Debug.getRuntimeStat(clave));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Resumen de la sesión al log; con el hilo del GL en pausa. */
    void resumen() {
        ArLog.d(tracking.resumen(ultimoNs));
        ArLog.d(picos.resumen());
        ArLog.d(picos.repartoCausas());
        ArLog.d("LATENCIA frame p50/p95=" + latencias.p50p95() + "ms max="
                + Math.round(latencias.max()) + "ms n=" + latencias.total());
        for (int i = 0; i < ranuras.size(); i++) ArLog.d("RANURA " + i + " " + ranuras.get(i).resumen());
    }
}
