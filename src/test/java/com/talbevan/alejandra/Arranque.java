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

import com.getcapacitor.Bridge;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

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
    private ActivityController<MainActivity> app;

    @Test
    public void arrancar() throws Exception {
        AlmacenClavesAndroid.instalar(); // la AndroidKeyStore la pone el dispositivo
        conRed(RuntimeEnvironment.getApplication());
        app = Robolectric.buildActivity(MainActivity.class).setup();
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
                if (HostAr.abrirPendiente(app.get()) != null) System.out.println("  (Android abre la pantalla AR)");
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
            case "falloCarga": // el WebView avisa de un error de carga del marco principal
                falloDeCarga(a, m.getString("url"), m.getInt("codigo"));
                return new JSONObject().put("url", url(a));
            case "arrancar": // se cierra la app y se vuelve a abrir, desde el lanzador o desde un atajo
                app.pause().stop().destroy();
                app = m.has("atajo")
                        ? Robolectric.buildActivity(MainActivity.class, atajo(a, m.getString("atajo"))).setup()
                        : Robolectric.buildActivity(MainActivity.class).setup();
                return new JSONObject().put("url", url(app.get()));
            case "intent": // se toca un atajo con la app abierta: le llega un intent nuevo
                app.newIntent(atajo(a, m.getString("atajo")));
                return Web.ultima(app.get());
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
                int previas = ArLog.snapshot().size();
                HostAr.frames(m.getInt("n"));
                List<String> log = ArLog.snapshot();
                return new JSONObject().put("estado", HostAr.estado())
                        .put("log", new JSONArray(log.subList(Math.min(previas, log.size()), log.size())));
            }
            case "cerrar": // botón atrás en la pantalla AR: la respuesta que recibe la web
                return HostAr.cerrar(a);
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
}
