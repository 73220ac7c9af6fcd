/*
 * Opens the AR screen through the bridge with one ceiling branch. It then turns `Sala` tracking
 * off and back on while stepping frames, and checks the status text at each stage. It also checks
 * the tracking log lines. Closing must return the same branch, with its points and their `s`
 * field, along with the log summary.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
public class ReplanteoArTest {

    @Test
    public void laWebAbreLaPantallaElBucleSigueElTrackingYAlCerrarVuelvenRutasYLog() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray ramales = new JSONArray("[{\"id\":\"r1\",\"padre\":null,\"puntos\":["
                + "{\"x\":0,\"y\":1.3,\"z\":-1,\"m\":\"hit\",\"s\":\"techo\"},{\"x\":1,\"y\":1.3,\"z\":-1,\"m\":\"hit\"}]}]");
        // `null` means the bridge has not answered yet: the reply to `abrir` comes only when the
        // screen closes.
        assertNull(Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("prefs", "{\"volumen\":40}")
                .put("catalogo", "[{\"key\":\"bandeja_rejilla\"}]").put("ramales", ramales)));
        assertNotNull(HostAr.abrirPendiente(a));

        // Three frames are enough to reach the confirmed-surface status.
        HostAr.frames(3);
        assertEquals("superficie confirmada (ARCore)", HostAr.estado());
        Sala.tracking(false);
        // Fifteen frames without tracking turn the status into the "Sin seguimiento" message.
        HostAr.frames(15);
        assertTrue(HostAr.estado().startsWith("Sin seguimiento"));
        Sala.tracking(true);
        HostAr.frames(3);
        // Right after tracking returns, a recovery line is added under the surface status, and it
        // goes away after fifteen more frames.
        assertEquals("superficie confirmada (ARCore)\nRecuperando el seguimiento…", HostAr.estado());
        HostAr.frames(15);
        assertEquals("superficie confirmada (ARCore)", HostAr.estado());
        String log = String.join("\n", ArLog.snapshot());
        for (String l : new String[]{"AR abre prefs=true catalogo=1 ramales=1", "TRACK perdido", "TRACK degradado",
                "TRACK vuelve tras 499 ms", "TRACK recuperado"})
            assertTrue(l, log.contains(l));

        JSONObject r = HostAr.cerrar(a);
        assertTrue(r.getBoolean("success"));
        JSONObject data = r.getJSONObject("data");
        JSONArray vuelta = data.getJSONArray("ramales");
        assertEquals(1, vuelta.length());
        assertEquals("r1", vuelta.getJSONObject(0).getString("id"));
        assertEquals(2, vuelta.getJSONObject(0).getJSONArray("puntos").length());
        // The first point's `s` comes back unchanged, while the second point was sent without one.
        assertEquals("techo", vuelta.getJSONObject(0).getJSONArray("puntos").getJSONObject(0).getString("s"));
        String lineas = data.getJSONArray("log").join("\n");
        // The log summary counts the single loss of tracking.
        assertTrue(lineas.contains("RESUMEN TRACK perd=1"));
        assertTrue(lineas.contains("AR cierra"));
    }
}
