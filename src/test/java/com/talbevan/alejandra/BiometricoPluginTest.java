/*
 * Drives the Biometrico plugin through the web call path, with a stubbed Android key store
 * installed before each fresh MainActivity. Calls without a dialog answer at once. Calls that open
 * a biometric prompt return null and only answer, read as the last web message, after Huella
 * simulates a recognised or cancelled fingerprint. The tests cover estado, activar, guardar,
 * desbloquear and desactivar, the key alias left in the key store, and the ultimo_uso time kept in
 * the biometria preferences.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import com.talbevan.alejandra.stubs.AlmacenClavesAndroid;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyStore;

/** El plugin Biometrico llamado por la web desde el arranque de la app, con el dedo del usuario. */
@RunWith(RobolectricTestRunner.class)
public class BiometricoPluginTest {
    private MainActivity a;

    @Before
    public void arrancar() {
        // Installed before the activity is built, so the plugin already finds it when it starts.
        AlmacenClavesAndroid.instalar();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject bio(String metodo, String opciones) throws Exception {
        return Web.llamar(a, "Biometrico", metodo, new JSONObject(opciones));
    }

    /**
     * Asserts the call failed and returns its error message, such as no_disponible or sin_sesion,
     * which the tests compare as error codes.
     */
    private static String rechazo(JSONObject r) throws Exception {
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    /** Llama a un método con diálogo: no contesta hasta que el usuario pone el dedo. */
    private JSONObject conHuella(String metodo, String opciones) throws Exception {
        // A null answer proves the call is waiting on the dialog; without this check, a call that
        // answered at once would pass as one needing the finger.
        assertNull(bio(metodo, opciones));
        Huella.reconocida(a);
        return Web.ultima(a);
    }

    private static boolean hayClave(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks.containsAlias(alias);
    }

    @Test
    public void estadoSinDialogoYSinBiometriaNoActiva() throws Exception {
        JSONObject d = bio("estado", "{}").getJSONObject("data");
        assertTrue(d.getBoolean("disponible"));
        assertEquals("fuerte", d.getString("modo"));
        assertFalse(d.getBoolean("activa"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        // Turning off canAuthenticate on the shadow BiometricManager makes estado report
        // disponible false and mode ninguno, and makes activar fail with no_disponible.
        ShadowBiometricManager bm = Shadow.extract(a.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        d = bio("estado", "{}").getJSONObject("data");
        assertFalse(d.getBoolean("disponible"));
        assertEquals("ninguno", d.getString("modo"));
        assertEquals("no_disponible", rechazo(bio("activar", "{sesion:'s1'}")));
    }

    @Test
    public void activarSellaLaSesionYUnDialogoCanceladoRechaza() throws Exception {
        // An empty session is rejected with a direct answer instead of null, so no dialog is
        // opened for it.
        assertEquals("sin_sesion", rechazo(bio("activar", "{sesion:''}")));
        assertEquals("fuerte", conHuella("activar", "{sesion:'s1'}").getJSONObject("data").getString("modo"));
        assertTrue(hayClave("alejandra_bio_fuerte"));
        assertTrue(bio("estado", "{}").getJSONObject("data").getBoolean("activa"));

        // A second activar opens a new prompt; cancelling it (USER_CANCELED) makes the pending
        // call fail with cancelado.
        assertNull(bio("activar", "{sesion:'s2'}"));
        Huella.cancelada();
        assertEquals("cancelado", rechazo(Web.ultima(a)));
    }

    @Test
    public void guardarReSellaSinDialogo() throws Exception {
        // guardar succeeds without a dialog even before activation but leaves biometrics inactive;
        // after activar it replaces the sealed session, so desbloquear returns s2 instead of s1.
        assertTrue(bio("guardar", "{sesion:'s0'}").getBoolean("success"));
        assertFalse(bio("estado", "{}").getJSONObject("data").getBoolean("activa"));

        conHuella("activar", "{sesion:'s1'}");
        assertTrue(bio("guardar", "{sesion:'s2'}").getBoolean("success"));
        assertEquals("s2", conHuella("desbloquear", "{}").getJSONObject("data").getString("sesion"));
    }

    @Test
    public void desbloquearDevuelveLaSesionYReabreLaVentanaCaducada() throws Exception {
        // With nothing activated yet there is no stored session, so desbloquear fails with
        // sin_datos.
        assertEquals("sin_datos", rechazo(bio("desbloquear", "{}")));
        conHuella("activar", "{sesion:'s1'}");
        assertFalse(bio("estado", "{ventanaSeg:300}").getJSONObject("data").getBoolean("bloquear"));

        // El último uso, 301 s atrás (el reloj del plugin es el del sistema, que Robolectric no mueve).
        a.getSharedPreferences("biometria", 0).edit()
                .putLong("ultimo_uso", System.currentTimeMillis() - 301_000).commit();
        // The last use is 301 s ago and the window is 300 s, so 301 > 300 and estado asks to lock.
        // A recognised desbloquear then returns s1, and the next estado no longer asks to lock.
        assertTrue(bio("estado", "{ventanaSeg:300}").getJSONObject("data").getBoolean("bloquear"));
        assertEquals("s1", conHuella("desbloquear", "{}").getJSONObject("data").getString("sesion"));
        assertFalse(bio("estado", "{ventanaSeg:300}").getJSONObject("data").getBoolean("bloquear"));
    }

    @Test
    public void desactivarBorraSobreYClaves() throws Exception {
        conHuella("activar", "{sesion:'s1'}");
        // desactivar answers without a dialog, turns activa off and removes the key alias.
        assertTrue(bio("desactivar", "{}").getBoolean("success"));
        assertFalse(bio("estado", "{}").getJSONObject("data").getBoolean("activa"));
        assertFalse(hayClave("alejandra_bio_fuerte"));
    }
}
