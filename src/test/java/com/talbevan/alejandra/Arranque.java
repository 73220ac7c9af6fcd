package com.talbevan.alejandra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import android.app.AlertDialog;
import android.app.DownloadManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.talbevan.alejandra.stubs.AlmacenClavesAndroid;
import com.google.ar.core.Sala;
import com.talbevan.alejandra.ar.ArLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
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
    private static ActivityController<MainActivity> app;
    private static ServidorActualizaciones srv;

    @Test
    public void arrancar() throws Exception {
        AlmacenClavesAndroid.instalar(); // la AndroidKeyStore la pone el dispositivo
        conRed(RuntimeEnvironment.getApplication());
        srv = new ServidorActualizaciones(Paths.get("stubs/actualizaciones"));
        iniciar(srv, null);
        Bridge bridge = app.get().getBridge();
        System.out.println("URL: " + url(app.get()));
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
                r = host(app.get(), m);
            } else {
                if (!m.has("callbackId")) m.put("callbackId", "w" + n++);
                if (!m.has("options")) m.put("options", new JSONObject());
                r = Web.publicar(app.get(), m.toString());
                if (HostAr.abrirPendiente(app.get()) != null)
                    System.out.println("  (Android abre la pantalla AR) " + new JSONArray(HostAr.pantalla()));
            }
            System.out.println("< " + (r == null ? "(sin respuesta todavía)" : r.toString()));
        }
    }

    /**
     * Crea MainActivity (con {@code intent}, o como el lanzador si es null) con los ajustes de la
     * actualización (urlR2, urlGithub) en el servidor sustituto.
     */
    static MainActivity iniciar(ServidorActualizaciones srv, Intent intent) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).create();
        CapConfig cfg = CapConfig.loadDefault(c.get());
        cfg.getPluginConfiguration("Actualizacion").getConfigJSON()
                .put("urlR2", srv.url("r2/version.json")).put("urlGithub", srv.url("github/version.json"));
        Field f = BridgeActivity.class.getDeclaredField("config");
        f.setAccessible(true);
        f.set(c.get(), cfg);
        app = c;
        MainActivity a = c.start().postCreate(null).resume().visible().get();
        Web.drenar(a.getBridge());
        return a;
    }

    /** La respuesta a la web si la pantalla AR se cerró; si sigue abierta, lo que se ve. */
    private static JSONObject webOPantallaAr(JSONObject web) throws Exception {
        return web != null ? web : new JSONObject().put("pantalla", new JSONArray(HostAr.pantalla()));
    }

    /** La parte del host (usuario, dispositivo): cada acción la añade el trabajo que la necesita. */
    static JSONObject host(MainActivity a, JSONObject m) throws Exception {
        String antes = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        switch (m.getString("host")) {
            case "huella": // el usuario pone el dedo y el diálogo biométrico lo reconoce
                Huella.reconocida(a);
                break;
            case "cancelar": // el usuario cierra el diálogo biométrico
                Huella.cancelada();
                break;
            case "falloCarga": // el WebView avisa de un error de carga del marco principal
                falloDeCarga(a, m.getString("url"), m.getInt("codigo"));
                return new JSONObject().put("url", url(a));
            case "arrancar": // se cierra la app y se vuelve a abrir, desde el lanzador o desde un atajo
                app.pause().stop().destroy();
                iniciar(srv, m.has("atajo") ? atajo(a, m.getString("atajo")) : null);
                return new JSONObject().put("url", url(app.get()));
            case "intent": // se toca un atajo con la app abierta: le llega un intent nuevo
                app.newIntent(atajo(a, m.getString("atajo")));
                return Web.ultima(app.get());
            case "camara": { // pose de la cámara en la sala del sustituto de ARCore (con "mira", apuntando a ese punto)
                float[] p = xyz(m.getJSONArray("pos"));
                if (m.has("mira")) HostAr.mirar(p, xyz(m.getJSONArray("mira")));
                else Sala.camara(p[0], p[1], p[2], (float) m.optDouble("yaw", 0), (float) m.optDouble("pitch", 0));
                return new JSONObject().put("ok", true);
            }
            case "caja": { // una caja (el aparato) de pie en el suelo de la sala: centro x, z y ancho, alto, fondo
                JSONArray c = m.getJSONArray("centro"), d = m.getJSONArray("medidas");
                Sala.caja((float) c.getDouble(0), (float) c.getDouble(1), (float) d.getDouble(0),
                        (float) d.getDouble(1), (float) d.getDouble(2));
                return new JSONObject().put("ok", true);
            }
            case "tracking": // el aparato pierde (false) o recupera (true) el tracking
                Sala.tracking(m.getBoolean("ok"));
                return new JSONObject().put("ok", true);
            case "frames": { // n frames del hilo del GL: la línea de estado, lo que llegó al log y, si la pantalla se cerró sola, la respuesta a la web
                int previas = ArLog.snapshot().size();
                HostAr.frames(m.getInt("n"));
                List<String> log = ArLog.snapshot();
                JSONObject r = HostAr.respuesta != null ? new JSONObject() : new JSONObject().put("estado", HostAr.estado());
                r.put("log", new JSONArray(log.subList(Math.min(previas, log.size()), log.size())));
                return HostAr.respuesta != null ? r.put("web", HostAr.respuesta) : r;
            }
            case "dedo": { // el dedo en la pantalla AR por estos puntos (px): un toque o un trazo
                JSONArray ps = m.getJSONArray("puntos");
                float[][] puntos = new float[ps.length()][];
                for (int i = 0; i < puntos.length; i++)
                    puntos[i] = new float[]{(float) ps.getJSONArray(i).getDouble(0), (float) ps.getJSONArray(i).getDouble(1)};
                return new JSONObject().put("estado", HostAr.dedo(puntos));
            }
            case "toca": // el dedo del usuario en lo que lleva ese texto en la pantalla AR (o en su diálogo), o en el punto x, y (px)
                if (m.has("x")) {
                    int previas = ArLog.snapshot().size();
                    HostAr.tocar((float) m.getDouble("x"), (float) m.getDouble("y"));
                    List<String> log = ArLog.snapshot();
                    return new JSONObject().put("log", new JSONArray(log.subList(Math.min(previas, log.size()), log.size())));
                }
                HostAr.toca(m.getString("texto"));
                return webOPantallaAr(HostAr.entregar(a));
            case "cerrar": // botón atrás en la pantalla AR
                return webOPantallaAr(HostAr.cerrar(a));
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
        Web.drenar(a.getBridge());
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null || js.equals(antes) ? null : Web.respuesta(js);
    }

    /** El dispositivo está en una red con Internet (Robolectric arranca sin esa capacidad). */
    static void conRed(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** El intent del atajo {@code id} tal como lo lanza el lanzador, leído de R.xml.shortcuts. */
    static Intent atajo(Context c, String id) throws Exception {
        String ns = "http://schemas.android.com/apk/res/android";
        XmlResourceParser x = c.getResources().getXml(R.xml.shortcuts);
        String actual = null;
        for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e != XmlPullParser.START_TAG) continue;
            if (x.getName().equals("shortcut")) actual = x.getAttributeValue(ns, "shortcutId");
            else if (x.getName().equals("intent") && id.equals(actual)) {
                return new Intent(x.getAttributeValue(ns, "action"), Uri.parse(x.getAttributeValue(ns, "data")))
                        .setClassName(x.getAttributeValue(ns, "targetPackage"), x.getAttributeValue(ns, "targetClass"));
            }
        }
        throw new IllegalArgumentException("atajo desconocido: " + id);
    }

    static String url(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Lo que hace el WebView cuando falla la carga del marco principal de {@code url}. */
    static void falloDeCarga(MainActivity a, String url, int codigo) throws Exception {
        WebView wv = a.getBridge().getWebView();
        shadowOf(wv).getWebViewClient().onReceivedError(wv, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return codigo; }
            public CharSequence getDescription() { return "error " + codigo; }
        });
        Web.drenar(a.getBridge());
    }

    private static float[] xyz(JSONArray a) throws Exception {
        return new float[]{(float) a.getDouble(0), (float) a.getDouble(1), (float) a.getDouble(2)};
    }
}
