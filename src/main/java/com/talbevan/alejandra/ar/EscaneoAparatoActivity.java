package com.talbevan.alejandra.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Pantalla del escaneo de un aparato: fotos desde todo su alrededor para reconstruirlo. La abre la
 * web; la superficie GL pinta la cámara y, con GlOverlayRenderer, la caja, los anillos de celdas y
 * la nube de puntos; encima va el EscaneoAparatoHud. Paso 1: el usuario apunta y toca el aparato;
 * EscaneoSegmentador da su silueta y la caja se apoya en el suelo o la pared de debajo. Pasos 2 y 3
 * (rodear, desde arriba): cada frame decide si dispara (EscaneoAparatoGuia). Con puedeTerminar
 * muestra el resumen y devuelve las rutas de las fotos (JPEG en los archivos de la app) y el resumen.
 */
public class EscaneoAparatoActivity extends Activity implements GLSurfaceView.Renderer {

    public static final String EXTRA_FOTOS = "fotos", EXTRA_RESUMEN = "resumen", EXTRA_CONSEJO = "consejo",
            EXTRA_ERROR = "error";
    /** Lo que se deja ver el resumen antes de cerrar. */
    public static final long VER_RESUMEN_MS = 2500;
    private static final String LOG = "ESCANEO-APARATO ";
    private static final int PERMISO_CAMARA = 1;
    private static final float CERCA = 0.05f, LEJOS = 100f;
    /** Lado de los cuadrados de la nube de puntos y cuántos se pintan como mucho. */
    private static final float LADO_PUNTO_M = 0.012f;
    private static final int MAX_PUNTOS = 400;
    /** Color de la silueta del aparato en el HUD. */
    private static final int COLOR_SILUETA = 0x8022D3EE;

    private final EscaneoSegmentador segmentador = new EscaneoSegmentador();
    private final FondoCamara fondo = new FondoCamara();
    private final GlOverlayRenderer overlay = new GlOverlayRenderer();
    private GLSurfaceView vista;
    private EscaneoAparatoHud hud;
    private Session sesion;
    private boolean cerrando;

    // Toque del paso 1 (hilo UI): inicio del gesto y el toque pendiente en 0..1 de la vista.
    private float xDedo, yDedo;
    private long tDedo;
    private volatile float[] toque;
    /** La caja del aparato; la pone el hilo UI cuando llega la máscara. */
    private volatile EscaneoAparatoDibujo.Caja caja;

    // Hilo del GL.
    private volatile Session sesionGl;
    private Session conTextura;
    private int ancho, alto;
    private boolean geometriaPendiente;
    private final float[] P = new float[16], V = new float[16], M = new float[16], mvp = new float[16];
    private final float[] luz = new float[3];
    private final ArGeometry.MeshBuilder tris = new ArGeometry.MeshBuilder(), aristas = new ArGeometry.MeshBuilder(),
            anillos = new ArGeometry.MeshBuilder(), puntos = new ArGeometry.MeshBuilder();
    private EscaneoAparatoDibujo.Caja cajaSubida;
    private int generacionSubida;
    private final boolean[] tomadas = new boolean[EscaneoAparatoGuia.CELDAS_TOTAL];
    private final ArrayList<String> fotos = new ArrayList<>();
    private File carpeta;
    private byte[] luma = new byte[0];
    private float[] adelantePrevio;
    private long tPrevio, tUltima, tInicio = -1;
    private boolean terminado;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        ArLog.init(this);
        segmentador.preparar(this);
        FrameLayout raiz = new FrameLayout(this);
        vista = ReplanteoActivity.superficieGl(this, this);
        raiz.addView(vista, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        hud = new EscaneoAparatoHud(this);
        hud.setInstruccion(instruccion(EscaneoAparatoGuia.PASO_APUNTA));
        hud.setOnTouchListener((v, e) -> tocar(e));
        raiz.addView(hud, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(raiz);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISO_CAMARA);
    }

    @Override
    public void onRequestPermissionsResult(int peticion, String[] permisos, int[] concedidos) {
        if (peticion == PERMISO_CAMARA && (concedidos.length == 0 || concedidos[0] != PackageManager.PERMISSION_GRANTED))
            cerrarConError("sin permiso de cámara");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cerrando || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            if (sesion == null) {
                sesion = new Session(this);
                Config c = new Config(sesion);
                c.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
                sesion.configure(c);
            }
            sesion.resume();
        } catch (Exception e) {
            ArLog.e(LOG + "sesion", e);
            cerrarConError("ARCore no disponible: " + e);
            return;
        }
        sesionGl = sesion;
        vista.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        vista.onPause();
        if (sesion != null) sesion.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sesionGl = null;
        if (sesion != null) sesion.close();
        segmentador.cerrar();
    }

    /** Paso 1 (y hasta la primera foto, para corregirlo): un toque sobre el aparato. */
    private boolean tocar(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            xDedo = e.getX();
            yDedo = e.getY();
            tDedo = e.getEventTime();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                && Dibujo.esToque(Math.hypot(e.getX() - xDedo, e.getY() - yDedo), e.getEventTime() - tDedo)) {
            toque = new float[]{e.getX() / hud.getWidth(), e.getY() / hud.getHeight()};
        }
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        fondo.createOnGlThread();
        overlay.createOnGlThread();
        conTextura = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        ancho = w;
        alto = h;
        geometriaPendiente = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session s = sesionGl;
        if (s == null || terminado) return;
        if (s != conTextura) {
            s.setCameraTextureName(fondo.textura());
            conTextura = s;
            geometriaPendiente = true;
        }
        if (geometriaPendiente) {
            s.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(), ancho, alto);
            geometriaPendiente = false;
        }
        Frame f;
        try {
            f = s.update();
        } catch (CameraNotAvailableException e) {
            ArLog.e(LOG + "update", e);
            return;
        }
        Camera cam = f.getCamera();
        boolean tracking = cam.getTrackingState() == TrackingState.TRACKING;
        long t = f.getTimestamp();
        if (tInicio < 0) tInicio = t;
        cam.getProjectionMatrix(P, 0, CERCA, LEJOS);
        cam.getViewMatrix(V, 0);
        cam.getDisplayOrientedPose().toMatrix(M, 0);
        android.opengl.Matrix.multiplyMM(mvp, 0, P, 0, V, 0);
        System.arraycopy(M, 8, luz, 0, 3);

        float[] tq = toque;
        if (tq != null) {
            toque = null;
            if (tracking && fotos.isEmpty()) segmentar(f, s, tq);
        }
        EscaneoAparatoDibujo.Caja c = caja;
        int celda = -1, siguiente = -1, paso = EscaneoAparatoGuia.PASO_APUNTA;
        if (c != null) {
            float[] pos = {M[12], M[13], M[14]}, adelante = {-M[8], -M[9], -M[10]};
            float giro = adelantePrevio == null ? 0f
                    : (float) (Math.toDegrees(Math.acos(Math.min(1f, ArGeometry.dot(adelantePrevio, adelante))))
                    / Math.max(1e-3, (t - tPrevio) / 1e9));
            adelantePrevio = adelante;
            tPrevio = t;
            if (tracking) celda = EscaneoAparatoGuia.celda(pos, c.c);
            String motivo = tracking && celda < 0 ? EscaneoAparatoGuia.motivoSinCelda(pos, c.c) : null;
            if (motivo == null) {
                try (Image img = f.acquireCameraImage()) {
                    motivo = EscaneoAparatoGuia.motivoNoDisparar(tracking, celda >= 0 && tomadas[celda],
                            (float) EscaneoAparatoGuia.anguloAlObjetivo(pos, adelante, c.c),
                            ArGeometry.len(new float[]{c.c[0] - pos[0], c.c[1] - pos[1], c.c[2] - pos[2]}),
                            fotos.isEmpty() ? Long.MAX_VALUE : (t - tUltima) / 1_000_000,
                            (float) nitidez(img), giro);
                    if (motivo == null) disparar(img, celda, t);
                } catch (NotYetAvailableException e) {
                    motivo = "tracking";
                }
            }
            int vistas = 0, arriba = 0;
            for (int i = 0; i < tomadas.length; i++) if (tomadas[i]) {
                vistas++;
                if (i >= 2 * EscaneoAparatoGuia.SECTORES) arriba++;
            }
            paso = EscaneoAparatoGuia.paso(tracking, vistas, arriba);
            float cobertura = EscaneoAparatoGuia.cobertura(vistas);
            siguiente = siguienteSector(pos, c, celda, paso);
            int flecha = flecha(pos, c, siguiente, paso);
            String error = motivo == null ? null : error(motivo);
            int nivel = "tracking".equals(motivo) ? EscaneoAparatoHud.ERROR_GRAVE : EscaneoAparatoHud.ERROR_AVISO;
            int pasoHud = paso, n = fotos.size();
            float progreso = EscaneoAparatoGuia.progreso(cobertura, n);
            runOnUiThread(() -> {
                hud.setPaso(pasoHud);
                hud.setInstruccion(instruccion(pasoHud));
                hud.setError(error, nivel);
                hud.setFlecha(flecha);
                hud.setContador(true, n, EscaneoAparatoGuia.FOTOS_SUFICIENTES, progreso);
            });
            if (EscaneoAparatoGuia.puedeTerminar(cobertura, n)) terminar(vistas, t);
        }

        fondo.draw(f);
        dibujar(f, c, celda, siguiente, paso, t);
    }

    /**
     * Copia de la vista (la parte de la imagen de cámara que se ve, girada como la pantalla) al
     * segmentador, con el toque en sus píxeles.
     */
    private void segmentar(Frame f, Session s, float[] tq) {
        // Esquinas de arriba-izquierda, abajo-derecha y arriba-derecha de la vista en la imagen de CPU.
        float[] esquinas = new float[6];
        f.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, new float[]{-1, 1, 1, -1, 1, 1},
                Coordinates2d.IMAGE_NORMALIZED, esquinas);
        Bitmap copia;
        try (Image img = f.acquireCameraImage()) {
            int w = img.getWidth(), h = img.getHeight();
            for (int i = 0; i < esquinas.length; i++) esquinas[i] *= i % 2 == 0 ? w : h;
            int ix = Math.round(Math.min(esquinas[0], esquinas[2])), iy = Math.round(Math.min(esquinas[1], esquinas[3]));
            int iw = Math.round(Math.max(esquinas[0], esquinas[2])) - ix, ih = Math.round(Math.max(esquinas[1], esquinas[3])) - iy;
            // La imagen puede ir girada respecto a la pantalla: el recorte gira hasta dejar arriba el borde de arriba de la vista.
            Matrix giro = new Matrix();
            giro.setRotate(-90 * Math.round(Math.toDegrees(Math.atan2(esquinas[5] - esquinas[1], esquinas[4] - esquinas[0])) / 90));
            copia = Bitmap.createBitmap(rgb(img, ix, iy, iw, ih), 0, 0, iw, ih, giro, true);
        } catch (NotYetAvailableException e) {
            return;
        }
        // Planos y matrices de este frame: la caja se apoya con ellos cuando llegue la máscara.
        List<double[]> planos = new ArrayList<>();
        float[] pose = new float[16];
        for (Plane p : s.getAllTrackables(Plane.class)) {
            if (p.getTrackingState() != TrackingState.TRACKING) continue;
            p.getCenterPose().toMatrix(pose, 0);
            planos.add(new double[]{pose[12], pose[13], pose[14], pose[4], pose[5], pose[6]});
        }
        float[] p = P.clone(), m = M.clone();
        ArLog.d(LOG + "toque " + String.format(Locale.US, "%.2f,%.2f", tq[0], tq[1]) + " planos=" + planos.size());
        segmentador.segmentar(copia, tq[0] * copia.getWidth(), tq[1] * copia.getHeight(),
                (mascara, mw, mh, ms, error) -> runOnUiThread(() -> alSegmentar(mascara, mw, mh, ms, error, p, m, planos)));
    }

    /** Hilo UI: la silueta al HUD y la caja apoyada donde se apuntó. */
    private void alSegmentar(float[] mascara, int mw, int mh, long ms, String error, float[] p, float[] m,
                             List<double[]> planos) {
        int[] px = new int[mw * mh];
        int x0 = mw, y0 = mh, x1 = -1, y1 = -1;
        for (int i = 0; mascara != null && i < px.length; i++) {
            if (mascara[i] < 0.5f) continue;
            px[i] = COLOR_SILUETA;
            x0 = Math.min(x0, i % mw);
            x1 = Math.max(x1, i % mw);
            y0 = Math.min(y0, i / mw);
            y1 = Math.max(y1, i / mw);
        }
        ArLog.d(LOG + "mascara " + mw + "x" + mh + " en " + ms + " ms" + (error != null ? ": " + error : ""));
        if (x1 < 0) {
            hud.setError("No he podido separar el aparato: vuelve a tocarlo.", EscaneoAparatoHud.ERROR_AVISO);
            return;
        }
        Matrix escala = new Matrix();
        escala.setScale(hud.getWidth() / (float) mw, hud.getHeight() / (float) mh);
        hud.setSilueta(Bitmap.createBitmap(px, mw, mh, Bitmap.Config.ARGB_8888), escala);
        // Ancho al pie: el de las filas de abajo de la silueta (las de arriba, más cerca, salen más anchas).
        int a0 = mw, a1 = -1;
        for (int y = y1 - (y1 - y0) / 10; y <= y1; y++) for (int x = 0; x < mw; x++) if (mascara[y * mw + x] >= 0.5f) {
            a0 = Math.min(a0, x);
            a1 = Math.max(a1, x);
        }
        EscaneoAparatoDibujo.Caja c = apoyar(p, m, planos, a0 / (float) mw, (a1 + 1) / (float) mw,
                y0 / (float) mh, (y1 + 1) / (float) mh);
        if (c == null) {
            hud.setError("No veo el suelo ni la pared del aparato: muévete despacio y vuelve a tocarlo.",
                    EscaneoAparatoHud.ERROR_AVISO);
            return;
        }
        hud.setError(null, EscaneoAparatoHud.ERROR_NINGUNO);
        ArLog.d(LOG + String.format(Locale.US, "caja en %.2f,%.2f,%.2f de %.2fx%.2fx%.2f m",
                c.c[0], c.c[1], c.c[2], c.ancho, c.alto, c.fondo));
        caja = c;
    }

    /**
     * La caja del aparato cuya silueta va de v0 a v1 en vertical (0..1 de la vista) y de u0 a u1 al
     * pie: el rayo por el pie da el suelo (o la pared) donde está; el ancho sale del de la silueta a
     * esa distancia, el alto del rayo por su borde de arriba y el fondo, que no se ve, se toma igual
     * al ancho. Null si el rayo no da en ningún plano.
     */
    static EscaneoAparatoDibujo.Caja apoyar(float[] p, float[] m, List<double[]> planos,
                                            float u0, float u1, float v0, float v1) {
        float um = (u0 + u1) / 2;
        double[] pie = Ramales.rayo(p, m, um, v1), hit = null, n = null;
        for (double[] pl : planos) {
            double[] nrm = {pl[3], pl[4], pl[5]};
            if (nrm[1] < -0.7) continue;
            double[] h = Ramales.rayoPlano(pie, pl, nrm);
            if (h != null && (hit == null || dist(h, pie) < dist(hit, pie))) {
                hit = h;
                n = nrm;
            }
        }
        if (hit == null) return null;
        boolean pared = n[1] <= 0.7;
        if (pared) {
            hit = Ramales.rayoPlano(Ramales.rayo(p, m, um, (v0 + v1) / 2), hit, n);
            if (hit == null) return null;
        }
        float[] ojo = {m[12], m[13], m[14]};
        float[] base = {(float) hit[0], (float) hit[1], (float) hit[2]};
        float z = -((base[0] - ojo[0]) * m[8] + (base[1] - ojo[1]) * m[9] + (base[2] - ojo[2]) * m[10]);
        float ancho = (u1 - u0) * 2 * z / p[0];
        float fondo = ancho;
        float[] nf = {(float) n[0], (float) n[1], (float) n[2]};
        float[] lado = ArGeometry.norm(new float[]{base[0] - ojo[0], 0, base[2] - ojo[2]});
        float alto;
        if (pared) {
            alto = (v1 - v0) * 2 * z / p[5];
        } else {
            base = new float[]{base[0] + lado[0] * fondo / 2, base[1], base[2] + lado[2] * fondo / 2};
            double[] arriba = Ramales.rayoPlano(Ramales.rayo(p, m, um, v0),
                    new double[]{base[0], base[1], base[2]}, new double[]{lado[0], lado[1], lado[2]});
            if (arriba == null) return null;
            alto = (float) arriba[1] - base[1];
        }
        return EscaneoAparatoDibujo.cajaApoyada(base, nf, lado, 0, ancho, alto, fondo);
    }

    private static double dist(double[] a, double[] rayo) {
        return Math.hypot(Math.hypot(a[0] - rayo[0], a[1] - rayo[1]), a[2] - rayo[2]);
    }

    /** La foto: la imagen de cámara entera, a escalaFoto, en JPEG a los archivos de la app. */
    private void disparar(Image img, int celda, long t) {
        Bitmap foto = rgb(img, 0, 0, img.getWidth(), img.getHeight());
        float e = EscaneoAparatoGuia.escalaFoto(foto.getWidth(), foto.getHeight());
        if (e < 1f) foto = Bitmap.createScaledBitmap(foto, Math.round(foto.getWidth() * e),
                Math.round(foto.getHeight() * e), true);
        if (carpeta == null) carpeta = new File(getFilesDir(), "escaneo/" + System.currentTimeMillis());
        File archivo = new File(carpeta, String.format(Locale.US, "foto_%02d_%s.jpg", fotos.size() + 1,
                EscaneoAparatoGuia.idCelda(celda)));
        carpeta.mkdirs();
        try (FileOutputStream o = new FileOutputStream(archivo)) {
            foto.compress(Bitmap.CompressFormat.JPEG, EscaneoAparatoGuia.CALIDAD_JPEG, o);
        } catch (IOException ex) {
            ArLog.e(LOG + "foto", ex);
            return;
        }
        tomadas[celda] = true;
        fotos.add(archivo.getAbsolutePath());
        tUltima = t;
        ArLog.d(LOG + "foto " + fotos.size() + " celda " + EscaneoAparatoGuia.idCelda(celda) + " "
                + foto.getWidth() + "x" + foto.getHeight());
        runOnUiThread(() -> {
            if (fotos.size() == 1) hud.setSilueta(null, null);
            hud.destello();
        });
    }

    /** Nitidez (EscaneoAparatoGuia.nitidez) de la luma de la imagen de cámara. */
    private double nitidez(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        Image.Plane y = img.getPlanes()[0];
        if (luma.length < w * h) luma = new byte[w * h];
        ByteBuffer b = y.getBuffer();
        for (int f = 0; f < h; f++) for (int x = 0; x < w; x++)
            luma[f * w + x] = b.get(f * y.getRowStride() + x * y.getPixelStride());
        return EscaneoAparatoGuia.nitidez(luma, w, h);
    }

    /** El recorte (x, y, w, h) de una imagen YUV_420_888 en ARGB. */
    static Bitmap rgb(Image img, int x, int y, int w, int h) {
        Image.Plane[] pl = img.getPlanes();
        ByteBuffer by = pl[0].getBuffer(), bu = pl[1].getBuffer(), bv = pl[2].getBuffer();
        int[] px = new int[w * h];
        for (int f = 0; f < h; f++) for (int c = 0; c < w; c++) {
            int sx = x + c, sy = y + f;
            float l = by.get(sy * pl[0].getRowStride() + sx * pl[0].getPixelStride()) & 0xFF;
            float u = (bu.get(sy / 2 * pl[1].getRowStride() + sx / 2 * pl[1].getPixelStride()) & 0xFF) - 128;
            float v = (bv.get(sy / 2 * pl[2].getRowStride() + sx / 2 * pl[2].getPixelStride()) & 0xFF) - 128;
            px[f * w + c] = 0xFF000000 | canal(l + 1.402f * v) << 16 | canal(l - 0.344f * u - 0.714f * v) << 8
                    | canal(l + 1.772f * u);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int canal(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /** El sector vacío más cercano del anillo que toca: el de arriba en el paso 3, si no el de la cámara. */
    private int siguienteSector(float[] pos, EscaneoAparatoDibujo.Caja c, int celda, int paso) {
        int n = EscaneoAparatoGuia.SECTORES;
        int anillo = paso == EscaneoAparatoGuia.PASO_ARRIBA ? 2 : celda >= 0 && celda < 2 * n ? celda / n : 1;
        boolean[] ocupado = new boolean[n];
        System.arraycopy(tomadas, anillo * n, ocupado, 0, n);
        return EscaneoAparatoGuia.siguienteSectorVacio(sector(pos, c), ocupado);
    }

    /** Sector (como en los anillos) donde está la cámara alrededor de la caja. */
    private static int sector(float[] pos, EscaneoAparatoDibujo.Caja c) {
        double azim = Math.toDegrees(Math.atan2(pos[2] - c.c[2], pos[0] - c.c[0]));
        return (int) Math.floor((azim + 360) % 360 / (360.0 / EscaneoAparatoGuia.SECTORES));
    }

    /** Hacia qué lado de la pantalla queda el sector que sigue: -1 izquierda, +1 derecha, 0 ya está ahí. */
    private int flecha(float[] pos, EscaneoAparatoDibujo.Caja c, int sector, int paso) {
        if (sector < 0 || paso == EscaneoAparatoGuia.PASO_APUNTA || sector == sector(pos, c)) return 0;
        float[] meta = EscaneoAparatoDibujo.punto(c.c, pos[1], c.radio() + 1f,
                (sector + 0.5) * 2 * Math.PI / EscaneoAparatoGuia.SECTORES);
        float lado = (meta[0] - pos[0]) * M[0] + (meta[1] - pos[1]) * M[1] + (meta[2] - pos[2]) * M[2];
        return lado < 0 ? -1 : 1;
    }

    /** Cámara, caja (malla estática), anillos sobre el suelo y nube de puntos encima. */
    private void dibujar(Frame f, EscaneoAparatoDibujo.Caja c, int celda, int siguiente, int paso, long t) {
        anillos.reset();
        if (c != null) {
            if (c != cajaSubida || overlay.generacion() != generacionSubida) {
                tris.reset();
                aristas.reset();
                EscaneoAparatoDibujo.caja(tris, aristas, c, EscaneoAparatoDibujo.AZUL, true);
                overlay.subirMaterial(tris, aristas);
                cajaSubida = c;
                generacionSubida = overlay.generacion();
            }
            float fase = 0.5f + 0.5f * (float) Math.sin(t / 1e9 * Math.PI * 2);
            EscaneoAparatoDibujo.anillos(anillos, c, c.yBase(), tomadas, celda, siguiente, fase, paso);
        }
        puntos.reset();
        PointCloud pc = f.acquirePointCloud();
        FloatBuffer b = pc.getPoints();
        float[] xyzc = new float[b.remaining()];
        b.get(xyzc);
        pc.release();
        EscaneoAparatoDibujo.nube(puntos, xyzc, xyzc.length / 4, new float[]{M[0], M[1], M[2]},
                new float[]{M[4], M[5], M[6]}, LADO_PUNTO_M, MAX_PUNTOS);
        overlay.draw(mvp, luz, anillos, null, null, puntos);
    }

    /** Hay bastante: el resumen al HUD, un momento, y a la web las fotos y el resumen. */
    private void terminar(int sitios, long t) {
        terminado = true;
        String[] r = EscaneoAparatoGuia.resumenListo(fotos.size(), sitios, EscaneoAparatoGuia.CELDAS_TOTAL, "zonas",
                (t - tInicio) / 1_000_000_000L, false);
        ArLog.d(LOG + "listo: " + r[0]);
        Intent datos = new Intent().putStringArrayListExtra(EXTRA_FOTOS, new ArrayList<>(fotos))
                .putExtra(EXTRA_RESUMEN, r[0]).putExtra(EXTRA_CONSEJO, r[1]);
        runOnUiThread(() -> {
            hud.setPaso(EscaneoAparatoGuia.PASO_LISTO);
            hud.setFlecha(0);
            hud.setError(null, EscaneoAparatoHud.ERROR_NINGUNO);
            hud.setInstruccion(r[1].isEmpty() ? r[0] : r[0] + "\n" + r[1]);
            cerrando = true;
            setResult(RESULT_OK, datos);
            hud.postDelayed(this::finish, VER_RESUMEN_MS);
        });
    }

    private void cerrarConError(String error) {
        if (cerrando) return;
        cerrando = true;
        ArLog.d(LOG + "cierra: " + error);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ERROR, error));
        finish();
    }

    private static String instruccion(int paso) {
        switch (paso) {
            case EscaneoAparatoGuia.PASO_RODEA: return "Rodea el aparato despacio, sin dejar de apuntarlo.";
            case EscaneoAparatoGuia.PASO_ARRIBA: return "Ahora desde arriba: levanta el móvil y míralo desde encima.";
            case EscaneoAparatoGuia.PASO_LISTO: return "Casi está: unas fotos más desde donde falte.";
            default: return "Apunta al aparato con la retícula y tócalo.";
        }
    }

    /** Texto para el usuario de un motivo de no disparar (null: sólo hay que esperar). */
    private static String error(String motivo) {
        switch (motivo) {
            case "tracking": return "Se ha perdido el seguimiento: mueve el móvil despacio.";
            case "celda_ocupada": return "Desde aquí ya hay foto: sigue la flecha.";
            case "objetivo_fuera_de_centro": return "Centra el aparato en la retícula.";
            case "muy_cerca": return "Demasiado cerca: aléjate un poco.";
            case "muy_lejos": return "Demasiado lejos: acércate.";
            case "giro_rapido": return "Gira más despacio.";
            case "borrosa": return "La imagen sale movida: sujeta el móvil quieto.";
            case "demasiado_arriba": return "Demasiado arriba: baja un poco el móvil.";
            case "fuera_de_la_semiesfera": return "Demasiado bajo: sube el móvil por encima del aparato.";
            default: return null;
        }
    }
}
