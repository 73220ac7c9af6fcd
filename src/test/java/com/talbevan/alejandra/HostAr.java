package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ar.core.Sala;
import com.talbevan.alejandra.ar.ArLog;
import com.talbevan.alejandra.ar.EscaneoAparatoActivity;
import com.talbevan.alejandra.ar.ReplanteoActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * La parte de Android y del aparato en las pantallas AR (replanteo y escaneo de aparatos): la abre
 * cuando la app lo pide, hace de hilo del GL (superficie nueva y frames sobre el sustituto de
 * ARCore), pone el dedo del usuario en lo que se ve y la cierra como el botón atrás, devolviendo el
 * resultado a quien la abrió (también cuando se cierra ella sola).
 */
final class HostAr {
    private static ActivityController<? extends Activity> ar;
    private static ShadowActivity.IntentForResult peticion;
    private static GLSurfaceView.Renderer render;
    private static MainActivity main;
    /** La respuesta a la web cuando la pantalla se cerró sola en los últimos frames; si no, null. */
    static JSONObject respuesta;

    private HostAr() {
    }

    /** Si la app pidió una pantalla AR, Android la abre (el permiso de cámara ya concedido); null si no. */
    static Activity abrirPendiente(MainActivity main) {
        ShadowActivity.IntentForResult i = shadowOf(main).peekNextStartedActivityForResult();
        String clase = i == null || i.intent.getComponent() == null ? "" : i.intent.getComponent().getClassName();
        Class<? extends Activity> pantalla = clase.equals(ReplanteoActivity.class.getName()) ? ReplanteoActivity.class
                : clase.equals(EscaneoAparatoActivity.class.getName()) ? EscaneoAparatoActivity.class : null;
        if (pantalla == null) return null;
        HostAr.main = main;
        peticion = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Sala.reiniciar();
        ar = Robolectric.buildActivity(pantalla, i.intent).setup();
        GLSurfaceView vista = buscar(ar.get().getWindow().getDecorView(), GLSurfaceView.class);
        render = ReflectionHelpers.getField(vista, "mRenderer");
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, ar.get().getResources().getDisplayMetrics().widthPixels,
                ar.get().getResources().getDisplayMetrics().heightPixels);
        return ar.get();
    }

    /**
     * n frames, como los pediría el hilo del GL; en el replanteo, el trabajo de fondo de cada uno
     * acaba dentro del frame. Si la pantalla se cierra sola, su resultado va a la app.
     */
    static void frames(int n) throws Exception {
        ExecutorService trabajo = ar.get() instanceof ReplanteoActivity ? ReflectionHelpers.getField(render, "trabajo") : null;
        for (int k = 0; k < n && !ar.get().isFinishing(); k++) {
            render.onDrawFrame(null);
            if (trabajo != null) trabajo.submit(() -> { }).get();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // El escaneo terminado deja ver su resumen un momento antes de cerrarse: el usuario lo lee.
        if (ar.get() instanceof EscaneoAparatoActivity && ReflectionHelpers.<Boolean>getField(ar.get(), "terminado"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EscaneoAparatoActivity.VER_RESUMEN_MS));
        respuesta = entregar(main);
    }

    /**
     * El dedo en la pantalla AR por los puntos dados (px), en línea recta de uno a otro
     * a 4 px y 16 ms por evento; un solo punto es un toque. Luego un frame, que pinta el estado.
     */
    static String dedo(float[][] puntos) throws Exception {
        View vista = ar.get().getWindow().getDecorView();
        long t0 = SystemClock.uptimeMillis(), t = t0;
        vista.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, puntos[0][0], puntos[0][1], 0));
        for (int k = 1; k < puntos.length; k++) {
            float[] a = puntos[k - 1], b = puntos[k];
            int n = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / 4));
            for (int i = 1; i <= n; i++)
                vista.dispatchTouchEvent(MotionEvent.obtain(t0, t += 16, MotionEvent.ACTION_MOVE,
                        a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n, 0));
        }
        float[] fin = puntos[puntos.length - 1];
        vista.dispatchTouchEvent(MotionEvent.obtain(t0, t + 16, MotionEvent.ACTION_UP, fin[0], fin[1], 0));
        frames(1);
        return estado();
    }

    /** El texto de la línea de estado (null si la pantalla no tiene). */
    static String estado() {
        TextView t = buscar(ar.get().getWindow().getDecorView(), TextView.class);
        return t == null ? null : t.getText().toString();
    }

    /** La cámara en pos, apuntando al punto (el usuario encara el móvil hacia él). */
    static void mirar(float[] pos, float[] punto) {
        float dx = punto[0] - pos[0], dy = punto[1] - pos[1], dz = punto[2] - pos[2];
        Sala.camara(pos[0], pos[1], pos[2], (float) Math.toDegrees(Math.atan2(-dx, -dz)),
                (float) Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /**
     * El dedo toca la pantalla en (x, y) px; el frame siguiente lo recoge y, si lanza la
     * segmentación del escaneo, se espera a su máscara (como mucho 10 s).
     */
    static void tocar(float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        ar.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ar.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        int antes = ArLog.snapshot().size();
        frames(1);
        boolean segmenta = false, hecha = false;
        for (int k = 0; k < 1000 && (!segmenta || !hecha); k++) {
            List<String> log = ArLog.snapshot();
            for (String l : log.subList(Math.min(antes, log.size()), log.size())) {
                segmenta |= l.contains("ESCANEO-APARATO toque");
                hecha |= l.contains("ESCANEO-APARATO mascara");
            }
            if (!segmenta) return;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** El usuario pulsa atrás: con la rueda cerrada la pantalla se cierra; devuelve lo que {@link #entregar} da. */
    static JSONObject cerrar(MainActivity main) throws Exception {
        ar.get().onBackPressed();
        return entregar(main);
    }

    /** El dedo del usuario en lo que lleva ese texto (o empieza por él), en el diálogo abierto si lo hay. */
    static View toca(String texto) {
        List<TextView> vs = textos(arriba(), new ArrayList<>());
        TextView t = null;
        for (TextView v : vs) if (t == null && v.getText().toString().equalsIgnoreCase(texto)) t = v;
        for (TextView v : vs) if (t == null && v.getText().toString().toLowerCase().startsWith(texto.toLowerCase())) t = v;
        if (t == null) throw new IllegalArgumentException("nada dice «" + texto + "» en " + pantalla());
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    /** Los textos que se ven, en orden: los del diálogo abierto si lo hay (tapa la pantalla AR), si no los de la pantalla. */
    static List<String> pantalla() {
        List<String> r = new ArrayList<>();
        for (TextView v : textos(arriba(), new ArrayList<>())) r.add(v.getText().toString());
        return r;
    }

    private static View arriba() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() ? d.getWindow() : ar.get().getWindow()).getDecorView();
    }

    private static List<TextView> textos(View v, List<TextView> acc) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) acc.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), acc);
        return acc;
    }

    /** Si la pantalla AR terminó, su resultado llega a la app y se devuelve la respuesta a la web; null si sigue abierta. */
    static JSONObject entregar(MainActivity main) throws Exception {
        if (!ar.get().isFinishing()) return null;
        ShadowActivity s = shadowOf(ar.get());
        shadowOf(main).callOnActivityResult(peticion.requestCode, s.getResultCode(), s.getResultIntent());
        ar.pause().stop().destroy();
        ar = null;
        return Web.ultima(main);
    }

    private static <T extends View> T buscar(View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return tipo.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = buscar(((ViewGroup) v).getChildAt(i), tipo);
            if (t != null) return t;
        }
        return null;
    }
}
