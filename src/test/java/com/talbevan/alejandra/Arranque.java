package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import servidores.ServidorActualizaciones;

/**
 * Orden de arranque (./arrancar): crea MainActivity con Robolectric, que aquí hace de Android,
 * imprime la URL que carga el WebView y los plugins registrados, y publica en el puente los
 * mensajes de la web (un JSON por línea: pluginId, methodName, options), imprimiendo cada
 * respuesta. Una línea {"host": ...} hace la parte del dispositivo o del usuario. El servidor
 * sustituto de las actualizaciones sirve stubs/actualizaciones (vive hasta el final del proceso).
 * No es una prueba: surefire la excluye salvo con -Dtest=Arranque.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        MainActivity a = iniciar(new ServidorActualizaciones(Paths.get("stubs/actualizaciones")));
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

    /** Crea MainActivity con los ajustes de la actualización (urlR2, urlGithub) en el servidor sustituto. */
    static MainActivity iniciar(ServidorActualizaciones srv) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        CapConfig cfg = CapConfig.loadDefault(c.get());
        cfg.getPluginConfiguration("Actualizacion").getConfigJSON()
                .put("urlR2", srv.url("r2/version.json")).put("urlGithub", srv.url("github/version.json"));
        Field f = BridgeActivity.class.getDeclaredField("config");
        f.setAccessible(true);
        f.set(c.get(), cfg);
        MainActivity a = c.start().postCreate(null).resume().visible().get();
        Web.drenar(a.getBridge());
        return a;
    }

    /** La parte del host (usuario, dispositivo): cada acción la añade el trabajo que la necesita. */
    static JSONObject host(MainActivity a, JSONObject m) throws Exception {
        switch (m.getString("host")) {
            case "permite_instalar": // el usuario deja a la app instalar paquetes (ajustes del sistema)
                shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
                return new JSONObject().put("canRequestPackageInstalls", true);
            case "descarga_termina": // DownloadManager baja el APK a su destino
            case "descarga_falla": {
                long id = a.getSharedPreferences("actualizacion", 0).getLong("descarga", -1);
                ShadowDownloadManager dm = Shadow.extract(a.getSystemService(DownloadManager.class));
                ShadowDownloadManager.ShadowRequest rq = Shadow.extract(dm.getRequest(id));
                JSONObject r = new JSONObject().put("descarga", id).put("url", rq.getUri());
                if (m.getString("host").equals("descarga_falla")) {
                    rq.setStatus(DownloadManager.STATUS_FAILED);
                    return r.put("estado", "fallida");
                }
                File f = new File(rq.getDestination().getPath());
                f.getParentFile().mkdirs();
                try (InputStream in = new URL(rq.getUri().toString()).openStream()) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                rq.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                return r.put("estado", "terminada").put("bytes", f.length());
            }
            case "acepta": { // el usuario pulsa «Instalar» en la oferta
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Web.drenar(a.getBridge());
                Intent i = shadowOf(a).getNextStartedActivity();
                return new JSONObject().put("oferta", shadowOf(d).getMessage())
                        .put("intent", i.getAction()).put("datos", i.getDataString()).put("tipo", i.getType())
                        .put("lecturaConcedida", (i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
            default:
                throw new IllegalArgumentException("acción de host desconocida: " + m.getString("host"));
        }
    }
}
