package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.google.ar.core.Sala;
import com.talbevan.alejandra.ar.ArLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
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
                if (HostAr.abrirPendiente(a) != null) System.out.println("  (Android abre la pantalla AR)");
            }
            System.out.println("< " + (r == null ? "(sin respuesta todavía)" : r.toString()));
        }
    }

    /** La parte del host (usuario, dispositivo): cada acción la añade el trabajo que la necesita. */
    private JSONObject host(MainActivity a, JSONObject m) throws Exception {
        switch (m.getString("host")) {
            case "camara": { // pose de la cámara en la sala del sustituto de ARCore
                JSONArray p = m.getJSONArray("pos");
                Sala.camara((float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2),
                        (float) m.optDouble("yaw", 0), (float) m.optDouble("pitch", 0));
                return new JSONObject().put("ok", true);
            }
            case "tracking": // el aparato pierde (false) o recupera (true) el tracking
                Sala.tracking(m.getBoolean("ok"));
                return new JSONObject().put("ok", true);
            case "frames": { // n frames del hilo del GL: la línea de estado y lo que llegó al log
                int antes = ArLog.snapshot().size();
                HostAr.frames(m.getInt("n"));
                List<String> log = ArLog.snapshot();
                return new JSONObject().put("estado", HostAr.estado())
                        .put("log", new JSONArray(log.subList(Math.min(antes, log.size()), log.size())));
            }
            case "cerrar": // botón atrás en la pantalla AR: la respuesta que recibe la web
                return HostAr.cerrar(a);
            default:
                throw new IllegalArgumentException("acción de host desconocida: " + m.getString("host"));
        }
    }
}
