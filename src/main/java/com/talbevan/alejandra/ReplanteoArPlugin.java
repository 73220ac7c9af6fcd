package com.talbevan.alejandra;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.talbevan.alejandra.ar.ArLog;
import com.talbevan.alejandra.ar.EscaneoAparatoActivity;
import com.talbevan.alejandra.ar.ReplanteoActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * «ReplanteoAR»: la pantalla nativa de replanteo AR para la web.
 * <ul>
 *   <li>{@code abrir({prefs, catalogo, ramales, vertices})}: abre la pantalla (texto JSON u objeto
 *       en cada campo) y, al cerrarse, resuelve con {@code {ramales, log[], error?}}.</li>
 *   <li>{@code logPendiente()}: {@code {log[]}}, las líneas que dejó sin entregar una sesión
 *       anterior (p. ej. al caerse); se borran al leerlas.</li>
 *   <li>{@code escanearAparato()}: abre el escaneo de un aparato y, cuando hay fotos bastantes,
 *       resuelve con {@code {fotos[] (rutas de los JPEG), resumen, consejo}}.</li>
 * </ul>
 */
@CapacitorPlugin(name = "ReplanteoAR")
public class ReplanteoArPlugin extends Plugin {

    @PluginMethod
    public void abrir(PluginCall call) {
        Intent i = new Intent(getContext(), ReplanteoActivity.class);
        for (String k : new String[]{ReplanteoActivity.EXTRA_PREFS, ReplanteoActivity.EXTRA_CATALOGO,
                ReplanteoActivity.EXTRA_RAMALES, ReplanteoActivity.EXTRA_VERTICES}) {
            Object v = call.getData().opt(k);
            if (v != null && v != JSObject.NULL) i.putExtra(k, v.toString());
        }
        startActivityForResult(call, i, "alCerrar");
    }

    @ActivityCallback
    private void alCerrar(PluginCall call, ActivityResult resultado) {
        if (call == null) return;
        Intent d = resultado.getData();
        if (d == null) {
            call.reject("la pantalla AR se cerró sin resultado");
            return;
        }
        JSObject r = new JSObject();
        try {
            String ramales = d.getStringExtra(ReplanteoActivity.EXTRA_RAMALES);
            if (ramales != null) r.put("ramales", new JSONArray(ramales));
        } catch (JSONException e) {
            call.reject("rutas ilegibles", e);
            return;
        }
        r.put("log", new JSArray(d.getStringArrayListExtra(ReplanteoActivity.EXTRA_LOG)));
        if (d.hasExtra(ReplanteoActivity.EXTRA_ERROR)) r.put("error", d.getStringExtra(ReplanteoActivity.EXTRA_ERROR));
        call.resolve(r);
    }

    @PluginMethod
    public void logPendiente(PluginCall call) {
        ArLog.init(getContext());
        JSObject r = new JSObject();
        r.put("log", new JSArray(ArLog.leerPendienteYBorrar()));
        call.resolve(r);
    }

    @PluginMethod
    public void escanearAparato(PluginCall call) {
        startActivityForResult(call, new Intent(getContext(), EscaneoAparatoActivity.class), "alEscanear");
    }

    @ActivityCallback
    private void alEscanear(PluginCall call, ActivityResult resultado) {
        if (call == null) return;
        Intent d = resultado.getData();
        if (d == null || d.hasExtra(EscaneoAparatoActivity.EXTRA_ERROR)) {
            call.reject(d == null ? "escaneo cancelado" : d.getStringExtra(EscaneoAparatoActivity.EXTRA_ERROR));
            return;
        }
        JSObject r = new JSObject();
        r.put("fotos", new JSArray(d.getStringArrayListExtra(EscaneoAparatoActivity.EXTRA_FOTOS)));
        r.put("resumen", d.getStringExtra(EscaneoAparatoActivity.EXTRA_RESUMEN));
        r.put("consejo", d.getStringExtra(EscaneoAparatoActivity.EXTRA_CONSEJO));
        call.resolve(r);
    }
}
