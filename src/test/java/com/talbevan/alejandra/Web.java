package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

import java.lang.reflect.Field;

/** El papel de la web (que no está en este repo): publica mensajes en el puente como lo haría ella. */
final class Web {
    private static int siguienteId = 1;

    private Web() {
    }

    /** Publica {pluginId, methodName, options} y devuelve la respuesta del nativo (o null si aún no hay). */
    static JSONObject llamar(BridgeActivity actividad, String pluginId, String metodo, JSONObject opciones)
            throws Exception {
        JSONObject m = new JSONObject()
                .put("callbackId", String.valueOf(siguienteId++))
                .put("pluginId", pluginId)
                .put("methodName", metodo)
                .put("options", opciones == null ? new JSONObject() : opciones);
        return publicar(actividad, m.toString());
    }

    /** Publica el mensaje tal cual lo envía la web y devuelve la respuesta del nativo (o null). */
    static JSONObject publicar(BridgeActivity actividad, String json) throws Exception {
        WebView wv = actividad.getBridge().getWebView();
        String antes = shadowOf(wv).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(json);
        drenar(actividad.getBridge());
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        return js == null || js.equals(antes) ? null : respuesta(js);
    }

    /** La última respuesta que el nativo envió a la web. */
    static JSONObject ultima(BridgeActivity actividad) throws Exception {
        drenar(actividad.getBridge());
        return respuesta(shadowOf(actividad.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    static JSONObject respuesta(String js) throws Exception {
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
        return new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    /** Deja correr el hilo de tareas del puente y el hilo principal. */
    static void drenar(Bridge bridge) throws Exception {
        Field f = Bridge.class.getDeclaredField("taskHandler");
        f.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            shadowOf(((Handler) f.get(bridge)).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
