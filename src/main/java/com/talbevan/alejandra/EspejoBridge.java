package com.talbevan.alejandra;

import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Puente del espejo: instala el script de Capacitor como script de inicio de
 * documento para el origen del espejo, de modo que la web servida desde allí
 * tenga también el puente nativo. El script se obtiene por reflexión del
 * inyector JS del {@link Bridge}.
 */
final class EspejoBridge {
    private static final String TAG = "Alejandra";

    private EspejoBridge() {
    }

    /**
     * Returns whether the script was installed. Every failure, including a missing method, ends in
     * false and a log line.
     */
    static boolean instalar(Bridge bridge) {
        try {
            if (bridge == null || bridge.getWebView() == null) return false;
            WebView wv = bridge.getWebView();
            if (!WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT)) {
                Log.w(TAG, "espejo: este WebView no admite scripts de inicio; el espejo cargará sin puente nativo");
                return false;
            }
            // Both methods are non-public members reached by reflection, so a change in Capacitor
            // shows up here as an exception.
            Method getJsInjector = Bridge.class.getDeclaredMethod("getJSInjector");
            getJsInjector.setAccessible(true);
            Object injector = getJsInjector.invoke(bridge);
            Method getScriptString = injector.getClass().getDeclaredMethod("getScriptString");
            getScriptString.setAccessible(true);
            String script = (String) getScriptString.invoke(injector);
            WebViewCompat.addDocumentStartJavaScript(
                    wv, script, Collections.singleton("https://espejo.example"));
            return true;
        } catch (Throwable t) {
            // Sin puente nativo el espejo carga igual.
            Log.w(TAG, "espejo: no se pudo preparar el puente nativo (" + t + ")");
            return false;
        }
    }
}
