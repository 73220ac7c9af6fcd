package com.talbevan.alejandra;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/** Actividad de arranque: la web de la empresa en el puente de Capacitor, con los plugins de la app. */
public class MainActivity extends BridgeActivity {
    /** Preferencias del espejo: la marca (ms) del último fallo de red del sitio principal. */
    static final String PREFS_ESPEJO = "espejo";
    static final String MARCA_FALLO = "marcaFallo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BiometricoPlugin.class);
        registerPlugin(AppPlugin.class);
        registerPlugin(ReplanteoArPlugin.class);
        registerPlugin(ActualizacionPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** Tras crear el puente: vigila los fallos de carga y arranca en el espejo si toca. */
    @Override
    protected void load() {
        super.load();
        BridgeWebViewClient cliente = new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedError(WebView vista, WebResourceRequest peticion, WebResourceError error) {
                super.onReceivedError(vista, peticion, error);
                if (!peticion.isForMainFrame()) return;
                String url = peticion.getUrl().toString();
                int codigo = error.getErrorCode();
                // El sondeo bloquea hasta SONDA_MS: en el hilo de tareas del puente, nunca en el de la UI.
                bridge.execute(() -> {
                    boolean permitido = EspejoWeb.hayRed(MainActivity.this) && !EspejoWeb.pagesAlcanzable();
                    if (EspejoWeb.usarEspejo(permitido, url, codigo)) {
                        bridge.executeOnMainThread(() -> {
                            prefsEspejo().edit().putLong(MARCA_FALLO, System.currentTimeMillis()).apply();
                            cargarEspejo();
                        });
                    }
                });
            }
        };
        bridge.setWebViewClient(cliente);
        bridge.getWebView().setWebViewClient(cliente);
        if (EspejoWeb.arrancarEnEspejo(System.currentTimeMillis(), prefsEspejo().getLong(MARCA_FALLO, 0))) {
            cargarEspejo();
        }
    }

    private void cargarEspejo() {
        EspejoBridge.instalar(bridge);
        bridge.getWebView().loadUrl(EspejoWeb.URL_ESPEJO);
    }

    private SharedPreferences prefsEspejo() {
        return getSharedPreferences(PREFS_ESPEJO, MODE_PRIVATE);
    }
}
