/*
 * Drives the AR wheel menu. The help card shown at start must contain every step listed in the
 * `ar/rueda.json` asset. Turning vibration off must change the labels and stop haptic feedback on
 * the next tap. A close at this level only backs out to the top menu, and exiting with
 * confirmation delivers a successful result whose log records the choice.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.HapticFeedbackConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuedaArTest {

    @Test
    public void laRuedaSeAbreBajaCambiaUnAjusteVuelveYSaleDeLaPantalla() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty `prefs` leave `guia_pasos` at its default, which shows the help card.
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("prefs", "{}"));
        HostAr.abrirPendiente(a);
        // Al empezar (guia_pasos), la tarjeta de ayuda con los pasos del árbol.
        JSONArray pasos;
        // The expected steps are read from the same asset as the card, so the check follows
        // whatever the asset lists.
        try (InputStream in = a.getAssets().open("ar/rueda.json")) {
            pasos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("ayuda").getJSONArray("pasos");
        }
        List<String> tarjeta = HostAr.pantalla();
        for (int i = 0; i < pasos.length(); i++)
            assertTrue(tarjeta.contains(pasos.getJSONObject(i).getString("titulo") + "\n" + pasos.getJSONObject(i).getString("texto")));
        HostAr.toca("Entendido");

        HostAr.toca("Herramientas");
        HostAr.toca("Ajustes");
        // The tap that turns vibration off still gives `VIRTUAL_KEY` feedback.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(HostAr.toca("Vibración: sí")).lastHapticFeedbackPerformed());
        assertTrue(HostAr.pantalla().contains("Vibración: no"));
        // Sin vibración, el siguiente toque ya no vibra.
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(HostAr.toca("Sonido: sí")).lastHapticFeedbackPerformed());
        assertTrue(HostAr.pantalla().contains("Sonido: no"));

        // `null` here means the close only left the submenu: the screen is still open and nothing
        // was sent to the web.
        assertNull(HostAr.cerrar(a));
        assertTrue(HostAr.pantalla().containsAll(List.of("Ajustes", "Ayuda", "Salir")));
        HostAr.toca("Salir");
        HostAr.toca("Sí, salir");
        // Exiting sends no reply on its own, and `entregar` fetches the response that exit
        // produces.
        JSONObject r = HostAr.entregar(a);
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").getJSONArray("log").join("\n").contains("UI rueda item=salir:si"));
    }
}
