/*
 * Drives obstacle handling on the AR screen with boxes placed in `Sala` on a floor branch. First,
 * a box passed by the camera is offered and dismissed, and it does not come back. Next, a second
 * box is confirmed to go under, which adds points and segments to the route. Releasing it
 * straightens the route again, and the box is then re-offered, set to avoid from one side, and
 * returned to the web. `pasar`, `enLaRueda` and `malla` hold the shared camera walk, menu path and
 * log lookup.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.ar.core.Sala;
import com.talbevan.alejandra.ar.ArLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObstaculosArTest {

    /**
     * The exact text is used both to find the status line and as the wheel entry to tap, so both
     * must match it.
     */
    private static final String OFERTA = "¿Obstáculo? 40×40 cm, sale 30 cm";

    /** El usuario pasa por delante de la caja en (x, -1,5): ocho posiciones, dos frames en cada una. */
    private static void pasar(float x) throws Exception {
        // The eight positions run from x-0.5 to x+0.34 in 0.12 m steps, so the camera sweeps
        // across the box and a little beyond it.
        for (int k = 0; k < 8; k++) {
            Sala.camara(x - 0.5f + 0.12f * k, 0, -0.7f, 0, -60);
            HostAr.frames(2);
        }
    }

    /**
     * Each call opens Herramientas and then Obstáculos from the top of the wheel before tapping
     * the given entries in order.
     */
    private static void enLaRueda(String... toques) {
        HostAr.toca("Herramientas");
        HostAr.toca("Obstáculos");
        for (String t : toques) HostAr.toca(t);
    }

    /** La última reconstrucción de la malla en el log. */
    private static String malla() {
        // Only the last matching log line is kept. With no match the result is empty, and the
        // assertion message is empty too.
        String m = "";
        for (String l : ArLog.snapshot()) if (l.contains("AR material ")) m = l;
        return m;
    }

    @Test
    public void unaCajaEnLaRutaSeOfreceSeDescartaSeConfirmaLaRutaLaRodeaSeLiberaYVuelveALaWeb() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The branch lies on the floor at y -1.4 along x, from -1.5 to 1.5 at z -1.5, with normals
        // up. Both boxes sit at z -1.5, on the route.
        JSONArray ramales = new JSONArray("[{\"id\":\"r1\",\"puntos\":[{\"x\":-1.5,\"y\":-1.4,\"z\":-1.5,\"nx\":0,\"ny\":1,\"nz\":0},"
                + "{\"x\":1.5,\"y\":-1.4,\"z\":-1.5,\"nx\":0,\"ny\":1,\"nz\":0}]}]");
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("prefs", "{\"material\":\"bandeja_rejilla\",\"guia_pasos\":false}")
                .put("catalogo", "[{\"key\":\"bandeja_rejilla\",\"anchos_mm\":[200]}]").put("ramales", ramales));
        HostAr.abrirPendiente(a);
        Sala.caja(-0.6f, -1.5f, 0.3f, 0.3f, 0.3f);
        pasar(-0.6f);
        assertTrue(HostAr.estado(), HostAr.estado().contains(OFERTA));
        enLaRueda(OFERTA, "Descartar");
        // A second pass over the same box must not bring the dismissed offer back.
        pasar(-0.6f);
        assertFalse(HostAr.estado().contains(OFERTA));

        Sala.caja(0.6f, -1.5f, 0.3f, 0.3f, 0.3f);
        pasar(0.6f);
        enLaRueda(OFERTA, "Pasar por debajo");
        HostAr.frames(1);
        // Going under adds four points to the route: up, over and back down the box.
        assertTrue(ArLog.snapshot().toString().contains("confirmado en r1 (grande, debajo): la ruta pasa de 2 a 6 puntos"));
        // La bandeja sube por la caja y baja: cuatro tramos más.
        assertTrue(malla(), malla().contains(" r1 rejiband tramos=5 "));
        // Liberada, la ruta vuelve a ir recta y la caja se ofrece otra vez.
        enLaRueda("Obstáculo en R1", "Liberar");
        HostAr.frames(1);
        // After the release the route is straight again, one segment between its two points.
        assertTrue(malla(), malla().contains(" r1 rejiband tramos=1 "));
        pasar(0.6f);
        enLaRueda(OFERTA, "Esquivar por un lado");

        JSONObject r = HostAr.cerrar(a);
        JSONArray obs = r.getJSONObject("data").getJSONArray("ramales").getJSONObject(0).getJSONArray("obstaculos");
        // Only one obstacle comes back: the discarded box is not there, and the released one does
        // not count.
        assertEquals(1, obs.length());
        assertEquals("esquivar", obs.getJSONObject(0).getString("accion"));
        // The box at x 0.6 lies (0.6 + 1.5) / 3 = 0.7 of the way along the 3 m route.
        assertEquals(0.7, obs.getJSONObject(0).getDouble("t"), 0.02);
    }
}
