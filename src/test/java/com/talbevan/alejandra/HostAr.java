package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ar.core.Sala;
import com.talbevan.alejandra.ar.ReplanteoActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * La parte de Android y del aparato en la pantalla AR: la abre cuando la app lo pide, hace de
 * hilo del GL (superficie nueva y frames sobre el sustituto de ARCore), pone el dedo del usuario en
 * lo que se ve y la cierra como el botón atrás, devolviendo el resultado a quien la abrió.
 */
final class HostAr {
    private static ActivityController<ReplanteoActivity> ar;
    private static ShadowActivity.IntentForResult peticion;
    private static GLSurfaceView.Renderer render;

    private HostAr() {
    }

    /** Si la app pidió la pantalla AR, Android la abre (el permiso de cámara ya concedido); null si no. */
    static ReplanteoActivity abrirPendiente(MainActivity main) {
        ShadowActivity.IntentForResult i = shadowOf(main).peekNextStartedActivityForResult();
        if (i == null || i.intent.getComponent() == null
                || !ReplanteoActivity.class.getName().equals(i.intent.getComponent().getClassName())) return null;
        peticion = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Sala.reiniciar();
        ar = Robolectric.buildActivity(ReplanteoActivity.class, i.intent).setup();
        GLSurfaceView vista = buscar(ar.get().getWindow().getDecorView(), GLSurfaceView.class);
        render = ReflectionHelpers.getField(vista, "mRenderer");
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, ar.get().getResources().getDisplayMetrics().widthPixels,
                ar.get().getResources().getDisplayMetrics().heightPixels);
        return ar.get();
    }

    /** n frames, como los pediría el hilo del GL. */
    static void frames(int n) {
        for (int k = 0; k < n; k++) render.onDrawFrame(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** El texto de la línea de estado. */
    static String estado() {
        return buscar(ar.get().getWindow().getDecorView(), TextView.class).getText().toString();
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
