package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.talbevan.alejandra.stubs.AlmacenClavesAndroid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Orden de arranque (./arrancar): crea MainActivity con Robolectric, que aquí hace de Android,
 * imprime la URL que carga el WebView y los plugins registrados, y publica en el puente los
 * mensajes de la web (un JSON por línea: pluginId, methodName, options), imprimiendo cada
 * respuesta. Una línea {"host": ...} hace la parte del dispositivo o del usuario.
 * No es una prueba: surefire la excluye salvo con -Dtest=Arranque.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        AlmacenClavesAndroid.instalar(); // la AndroidKeyStore la pone el dispositivo
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = a.getBridge();
        System.out.println("URL: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        Field f = Bridge.class.getDeclaredField("plugins");
        f.setAccessible(true);
        System.out.println("Plugins: " + ((Map<?, ?>) f.get(bridge)).keySet());
        String entrada = System.getProperty("arranque.entrada");
        if (entrada == null) return;
        int n = 1;
        for (String linea : Files.readAllLines(Paths.get(entrada), StandardCharsets.UTF_8)) {
            if (linea.trim().isEmpty()) continue;
            JSONObject m = new JSONObject(linea);
            System.out.println("> " + linea);
            JSONObject r;
            if (m.has("host")) {
                r = host(a, m);
            } else {
                if (!m.has("callbackId")) m.put("callbackId", "w" + n++);
                if (!m.has("options")) m.put("options", new JSONObject());
                r = Web.publicar(a, m.toString());
            }
            System.out.println("< " + (r == null ? "(sin respuesta todavía)" : r.toString()));
        }
    }

    /** La parte del host (usuario, dispositivo): cada acción la añade el trabajo que la necesita. */
    private JSONObject host(MainActivity a, JSONObject m) throws Exception {
        String antes = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        switch (m.getString("host")) {
            case "huella": // el usuario pone el dedo y el diálogo biométrico lo reconoce
                Huella.reconocida(a);
                break;
            case "cancelar": // el usuario cierra el diálogo biométrico
                Huella.cancelada();
                break;
            default:
                throw new IllegalArgumentException("acción de host desconocida: " + m.getString("host"));
        }
        Web.drenar(a.getBridge());
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null || js.equals(antes) ? null : Web.respuesta(js);
    }
}
