/*
 * Smoke test of a plain start: the web view loads the main Pages site, the Biometrico plugin is
 * registered on the bridge, and its estado method, called with null options, answers at once with
 * success and a disponible field.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaEnElSitioPrincipalYElPluginContesta() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://" + EspejoWeb.HOST_PAGES + "/",
                shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(a.getBridge().getPlugin("Biometrico"));

        JSONObject r = Web.llamar(a, "Biometrico", "estado", null);
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").has("disponible"));
    }
}
