package com.talbevan.alejandra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.WebViewClient;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Decisiones del espejo de la app: cuándo se carga la web desde el espejo en
 * lugar del sitio principal, y cómo se comprueba si el sitio principal y la
 * red responden.
 */
final class EspejoWeb {

    /** Dirección de la web servida desde el espejo. */
    static final String URL_ESPEJO = "https://espejo.example/web/";
    static final String HOST_PAGES = "sitio-principal.example";
    static final String HOST_ESPEJO = "espejo.example";

    /** Tiempo máximo del sondeo TCP: pocos segundos, nunca la espera por defecto. */
    static final int SONDA_MS = 4000;

    /** Cuánto tiempo (3 h) se sigue arrancando en el espejo tras un fallo. */
    static final long VENTANA_FALLO_MS = 3 * 60 * 60 * 1000L;

    private EspejoWeb() {
    }

    /**
     * Host de una URL https (lo que va tras «https://» hasta la primera «/»,
     * «?» o «#»), en minúsculas. Si lleva usuario o puerto, o no es https → "".
     */
    static String hostDe(String url) {
        if (url == null || !url.startsWith("https://")) return "";
        String resto = url.substring("https://".length());
        int fin = resto.length();
        for (char corte : new char[]{'/', '?', '#'}) {
            int i = resto.indexOf(corte);
            if (i >= 0 && i < fin) fin = i;
        }
        String entero = resto.substring(0, fin);
        if (entero.indexOf('@') >= 0 || entero.indexOf(':') >= 0) return "";
        return entero.toLowerCase(Locale.ROOT);
    }

    /**
     * ¿Responde el sitio principal? Intenta una conexión TCP al puerto 443
     * con un tiempo máximo de {@link #SONDA_MS}.
     */
    static boolean pagesAlcanzable() {
        // Blocks the calling thread for up to SONDA_MS on connect. Any exception counts as
        // unreachable.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST_PAGES, 443), SONDA_MS);
        } catch (Exception noConecto) {
            return false;
        }
        return true;
    }

    /**
     * ¿Hay una red activa con acceso a Internet? Si no se puede consultar,
     * se supone que sí.
     */
    static boolean hayRed(Context contexto) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or no active network both mean no network.
            Network red = cm == null ? null : cm.getActiveNetwork();
            if (red == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(red);
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            // An error in the query is treated as having a network, not as being offline.
            return true;
        }
    }

    /**
     * ¿Pasar al espejo? Solo si se permite, la URL que falló es del sitio
     * principal y el error de carga es de red.
     */
    static boolean usarEspejo(boolean permitido, String urlFallida, int codigoError) {
        // codigoError is compared against WebViewClient ERROR_* codes, not HTTP status codes.
        return permitido
                && HOST_PAGES.equals(hostDe(urlFallida))
                && esFalloDeRed(codigoError);
    }

    /**
     * ¿Arrancar directamente en el espejo?
     *
     * @param ahora instante actual en ms
     * @param marca instante del último fallo en ms; {@code <= 0} si no hay
     * @return true si el último fallo ocurrió dentro de {@link #VENTANA_FALLO_MS}
     */
    static boolean arrancarEnEspejo(long ahora, long marca) {
        // VENTANA_FALLO_MS is 10,800,000 ms. With marca 1000, ahora 10,801,000 is exactly at the
        // window and returns false. A clock behind the mark also returns false.
        return marca > 0 && ahora >= marca && ahora - marca < VENTANA_FALLO_MS;
    }

    /** ¿El error de carga del WebView es un fallo de red? */
    static boolean esFalloDeRed(int codigo) {
        // Only these connection-level errors count. Any other WebView error code makes usarEspejo
        // return false.
        return codigo == WebViewClient.ERROR_CONNECT
                || codigo == WebViewClient.ERROR_HOST_LOOKUP
                || codigo == WebViewClient.ERROR_TIMEOUT
                || codigo == WebViewClient.ERROR_IO
                || codigo == WebViewClient.ERROR_UNKNOWN
                || codigo == WebViewClient.ERROR_PROXY_AUTHENTICATION
                || codigo == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
    }
}
