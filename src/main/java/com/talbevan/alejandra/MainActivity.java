package com.talbevan.alejandra;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Actividad de arranque: la web de la empresa en el puente de Capacitor, con los plugins de la app. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BiometricoPlugin.class);
        registerPlugin(ActualizacionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
