package com.talbevan.alejandra.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ar.core.Config;
import com.google.ar.core.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla nativa de replanteo AR. La abre la web con las preferencias (ArPrefs), el catálogo de
 * materiales y las rutas guardadas, en extras de texto JSON; al cerrarse devuelve las rutas
 * (RamalesJson.aModelo) y las líneas del log de la sesión. Las vistas se hacen en código: la
 * superficie GL (cámara y overlays, ver {@link ReplanteoRender}), la línea de estado encima y la
 * rueda de herramientas ({@link RuedaHost}) con el botón que la abre.
 */
public class ReplanteoActivity extends Activity {

    public static final String EXTRA_PREFS = "prefs", EXTRA_CATALOGO = "catalogo", EXTRA_RAMALES = "ramales",
            EXTRA_VERTICES = "vertices", EXTRA_LOG = "log", EXTRA_ERROR = "error";
    private static final int PERMISO_CAMARA = 1;

    ArPrefs prefs;
    List<ArCatalogo.Elem> catalogo;
    List<Ramales.Ramal> ramales;
    /** Las rutas: medida, puntos, dibujo, edición y guardado. */
    ArRutas rutas;
    /** Material de cada ramal, su malla y los complementos. */
    ArMaterialesControl materiales;
    ArObstaculos obstaculos;
    final ReplanteoRender render = new ReplanteoRender(this);
    FrameLayout raiz;
    GLSurfaceView vista;
    TextView estado;
    RuedaHost rueda;
    RuedaView ruedaVista;
    private PowerManager energia;
    private Session sesion;
    /** Último texto de estado enviado a la vista (hilo del GL). */
    private String ultimoEstado = "";
    private boolean cerrando;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        ArLog.instalarHandlerCrash(this);
        ArLog.iniciarSesion();
        Intent i = getIntent();
        prefs = ArPrefs.parse(i.getStringExtra(EXTRA_PREFS));
        catalogo = ArCatalogoJson.parse(i.getStringExtra(EXTRA_CATALOGO));
        JSONArray guardadas = arreglo(i.getStringExtra(EXTRA_RAMALES));
        ramales = RamalesJson.deModelo(guardadas, arreglo(i.getStringExtra(EXTRA_VERTICES)));
        ArMaterialesControl.restaurar(guardadas, ramales);
        ArObstaculos.restaurar(guardadas, ramales);
        ArLog.d("AR abre prefs=" + prefs.hayPrefs + " catalogo=" + catalogo.size() + " ramales=" + ramales.size());
        rutas = new ArRutas(ramales, prefs, getResources().getDisplayMetrics().density);
        materiales = new ArMaterialesControl(catalogo, prefs, new ArMaterialesControl.Pantalla() {
            @Override public List<Ramales.Ramal> ramales() { return ramales; }
            @Override public Ramales.Ramal actual() { return ramalFicha(); }
            @Override public float[] reticula() { return rutas.reticula(); }
            @Override public void aviso(String texto) { rueda.aviso(texto); }
        });
        materiales.cerrojo = rutas;
        rutas.tipoRender = r -> {
            ArMateriales.Cfg c = materiales.cfg(r);
            return c == null ? null : c.tipo;
        };
        obstaculos = new ArObstaculos(ramales, rutas, render.ranura());
        energia = (PowerManager) getSystemService(POWER_SERVICE);

        raiz = new FrameLayout(this);
        vista = superficieGl(this, render);
        raiz.addView(vista, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Toques: seleccionar, arrastrar y dibujar (en la UI, con las matrices del último frame).
        vista.setOnTouchListener((v, e) -> {
            rutas.tocar(e);
            return true;
        });
        estado = new TextView(this);
        estado.setTextColor(RuedaView.TEXTO);
        estado.setBackgroundColor(0xB3171D21);
        estado.setTextSize(15);
        int p = Math.round(12 * getResources().getDisplayMetrics().density);
        estado.setPadding(p, p, p, p);
        raiz.addView(estado, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        Button colocar = new Button(this);
        colocar.setText("Colocar");
        colocar.setOnClickListener(v -> rutas.colocar());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        lp.setMargins(p, p, p, p);
        raiz.addView(colocar, lp);
        // La rueda de herramientas, sobre todo lo demás; el botón la abre.
        Button herramientas = new Button(this);
        herramientas.setText("Herramientas");
        herramientas.setAllCaps(false);
        herramientas.setOnClickListener(b -> {
            ficha();
            rueda.menu.abrir();
        });
        raiz.addView(herramientas, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        RuedaView r = ruedaVista = new RuedaView(this);
        raiz.addView(r, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Entre la línea de estado y el botón.
        raiz.addOnLayoutChangeListener((v, izq, arriba, der, abajo, izqAnt, arribaAnt, derAnt, abajoAnt) -> r.setEspacio(estado.getBottom(), herramientas.getTop()));
        rueda = new RuedaHost(this, prefs, RuedaHost.cargarArbol(this), r, () -> terminar(null));
        rutas.registrar(rueda, this::ficha);
        materiales.registrar(rueda, this::ficha);
        r.setAjustes(() -> ajustar(-1), () -> ajustar(1));
        // Obstáculos: los candidatos y los confirmados; cada uno abre lo que se puede hacer con él.
        rueda.fuente("obstaculos", ctx -> obstaculos.lista());
        rueda.resumen("obstaculos", obstaculos::resumen);
        rueda.accion("obstaculo_ver", arg -> "");
        rueda.fuente("obstaculo", obstaculos::acciones);
        rueda.accion("obstaculo", arg -> { rueda.aviso(obstaculos.elegir(arg)); return null; });
        setContentView(raiz);
        if (prefs.guiaPasos) rueda.alAyuda();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISO_CAMARA);
    }

    /** Superficie GL de las pantallas AR: GLES 2 con MSAA, contexto conservado en pausa, render continuo. */
    static GLSurfaceView superficieGl(Activity a, GLSurfaceView.Renderer render) {
        GLSurfaceView v = new GLSurfaceView(a);
        v.setPreserveEGLContextOnPause(true);
        v.setEGLContextClientVersion(2);
        v.setEGLConfigChooser(new MsaaConfigChooser());
        v.setRenderer(render);
        v.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        return v;
    }

    private static JSONArray arreglo(String json) {
        if (json == null) return null;
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            ArLog.d("AR rutas ilegibles: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int peticion, String[] permisos, int[] concedidos) {
        // Concedido: onResume vuelve a correr al cerrarse el diálogo y arranca la sesión.
        if (peticion == PERMISO_CAMARA && (concedidos.length == 0 || concedidos[0] != PackageManager.PERMISSION_GRANTED))
            terminar("sin permiso de cámara");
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
                // Sin profundidad, ARCore no da sus imágenes: el render no las pide.
                render.conProfundidad = sesion.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if (render.conProfundidad) c.setDepthMode(Config.DepthMode.AUTOMATIC);
                sesion.configure(c);
            }
            sesion.resume();
        } catch (Exception e) {
            // ARCore ausente, aparato no compatible o cámara ocupada.
            ArLog.e("AR sesion", e);
            terminar("ARCore no disponible: " + e);
            return;
        }
        render.sesion = sesion;
        // El hilo del GL sigue en pausa hasta vista.onResume().
        render.picos.reanudar();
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
        render.sesion = null;
        if (sesion != null) sesion.close();
        render.trabajo.shutdownNow();
        rueda.liberar();
    }

    @Override
    public void onBackPressed() {
        // Con la rueda abierta, atrás sube un nivel y en la raíz la cierra.
        if (rueda.menu.abierta()) rueda.menu.atras();
        else terminar(null);
    }

    /**
     * Cierra la pantalla y devuelve a la web las rutas y el log (el archivo del log se borra: ya
     * está entregado). {@code error}: por qué se cierra sin que lo pida el usuario, o null.
     */
    void terminar(String error) {
        if (cerrando) return;
        cerrando = true;
        // Con el hilo del GL en pausa se leen sus contadores.
        vista.onPause();
        render.resumen();
        Intent datos = new Intent();
        try {
            datos.putExtra(EXTRA_RAMALES, rutas.guardar(materiales).toString());
        } catch (JSONException e) {
            ArLog.e("AR rutas", e);
        }
        if (error != null) datos.putExtra(EXTRA_ERROR, error);
        ArLog.d("AR cierra" + (error != null ? ": " + error : ""));
        datos.putStringArrayListExtra(EXTRA_LOG, new ArrayList<>(ArLog.snapshot()));
        ArLog.borrarArchivo();
        setResult(RESULT_OK, datos);
        finish();
    }

    /** La ficha de la rueda: dónde está la selección, el material y el alcance; ±2 cm con selección. */
    void ficha() {
        String mat = materiales.etiqueta(ramalFicha());
        ruedaVista.setFicha(rutas.donde(), mat.isEmpty() ? "Material pendiente" : mat, rutas.alcanceTexto(), rutas.sel != null);
    }

    /** El ramal de la ficha, al que va el material elegido: el de la selección, o el actual. */
    Ramales.Ramal ramalFicha() {
        synchronized (rutas) {
            return rutas.sel != null ? ramales.get(rutas.sel.r) : rutas.actual();
        }
    }

    private void ajustar(int signo) {
        rutas.ajustar(signo);
        ficha();
    }

    /** Línea de estado (EstadoTexto.dosLineas); se llama en cada frame desde el hilo del GL. */
    void mostrarEstado(String estado, String detalle) {
        String t = EstadoTexto.dosLineas(estado, detalle);
        if (t.equals(ultimoEstado)) return;
        ultimoEstado = t;
        runOnUiThread(() -> this.estado.setText(t));
    }

    /** Estado térmico (PowerManager.THERMAL_STATUS_*), 0 antes de Android 10. */
    int termico() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? energia.getCurrentThermalStatus() : 0;
    }
}
