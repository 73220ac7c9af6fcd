/*
 * Checks the switch between the main Pages site and the mirror. A host lookup failure on the main
 * URL makes the activity load EspejoWeb.URL_ESPEJO and store a failure mark in the mirror
 * preferences, while other errors or hosts change nothing. A later start opens on the mirror only
 * while that mark is inside EspejoWeb.VENTANA_FALLO_MS.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EspejoTest {
    private static final String PRINCIPAL = "https://" + EspejoWeb.HOST_PAGES + "/";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFS_ESPEJO, Context.MODE_PRIVATE);
    }

    @Before
    public void conRed() {
        Arranque.conRed(RuntimeEnvironment.getApplication());
    }

    private static String arrancar() {
        return Arranque.url(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void falloDeRedDelSitioPrincipalPasaAlEspejoYGuardaLaMarca() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Arranque.falloDeCarga(a, PRINCIPAL, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(EspejoWeb.URL_ESPEJO, Arranque.url(a));
        // The stored mark was written just now, so arrancarEnEspejo with the current time must
        // choose the mirror.
        assertTrue(EspejoWeb.arrancarEnEspejo(System.currentTimeMillis(),
                prefs().getLong(MainActivity.MARCA_FALLO, 0)));
    }

    @Test
    public void unErrorHttpDeOtroTipoODeOtroHostNoPasaAlEspejo() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An HTTP 503, a bad URL and a lookup failure on another host are all ignored: the URL
        // stays on the main site and no mark is written.
        Arranque.falloDeCarga(a, PRINCIPAL, 503);
        Arranque.falloDeCarga(a, PRINCIPAL, WebViewClient.ERROR_BAD_URL);
        Arranque.falloDeCarga(a, "https://otro.example/", WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(PRINCIPAL, Arranque.url(a));
        assertFalse(prefs().contains(MainActivity.MARCA_FALLO));
    }

    @Test
    public void dentroDeLaVentanaArrancaEnElEspejoYPasadaEnElPrincipal() {
        long ahora = System.currentTimeMillis();
        // A mark 60 s old is inside the window, so start goes to the mirror. A mark as old as the
        // window plus 60 s is past it, so start goes back to the main site.
        prefs().edit().putLong(MainActivity.MARCA_FALLO, ahora - 60_000).commit();
        assertEquals(EspejoWeb.URL_ESPEJO, arrancar());
        prefs().edit().putLong(MainActivity.MARCA_FALLO, ahora - EspejoWeb.VENTANA_FALLO_MS - 60_000).commit();
        assertEquals(PRINCIPAL, arrancar());
    }
}
