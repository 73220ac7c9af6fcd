package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbevan.alejandra.ar.ArLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MaterialesArTest {
    static final String CATALOGO = "[{\"key\":\"bandeja_rejilla\",\"nombre\":\"Rejiband\",\"anchos_mm\":[100,200,300],"
            + "\"ancho_mm\":200,\"montajes\":true},{\"key\":\"tubo_rigido\",\"nombre\":\"Tubo\",\"diametros_mm\":[20,25]}]";
    /** Un ramal a lo largo del techo de la sala del sustituto (y = 1,3), normales hacia abajo. */
    static final String RAMALES = "[{\"id\":\"r1\",\"padre\":null,\"puntos\":["
            + "{\"x\":-1.5,\"y\":1.3,\"z\":-1,\"s\":\"techo\",\"nx\":0,\"ny\":-1,\"nz\":0},"
            + "{\"x\":1.5,\"y\":1.3,\"z\":-1,\"s\":\"techo\",\"nx\":0,\"ny\":-1,\"nz\":0},"
            + "{\"x\":1.5,\"y\":1.3,\"z\":1,\"s\":\"techo\",\"nx\":0,\"ny\":-1,\"nz\":0}]}]";

    static MainActivity abrir(String prefs) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("prefs", prefs).put("catalogo", CATALOGO)
                .put("ramales", new JSONArray(RAMALES)));
        HostAr.abrirPendiente(a);
        return a;
    }

    @Test
    public void unaBandejaPorElTechoLlevaSoportesYVarillasYVuelveConSuMaterial() throws Exception {
        MainActivity a = abrir("{\"material\":\"bandeja_rejilla\",\"medida_mm\":300,\"altura_techo_cm\":60}");
        HostAr.frames(2);
        Matcher m = Pattern.compile("AR material primera r1 rejiband tramos=\\d+ trozos=\\d+ soportes=(\\d+) varillas=(\\d+)")
                .matcher(String.join("\n", ArLog.snapshot()));
        assertTrue(m.find());
        assertTrue(Integer.parseInt(m.group(1)) >= 3 && Integer.parseInt(m.group(2)) >= 6);

        JSONObject mat = HostAr.cerrar(a).getJSONObject("data").getJSONArray("ramales").getJSONObject(0)
                .getJSONObject("material");
        assertEquals("Rejiband · 300 mm", mat.getString("etiqueta"));
        assertEquals("colgado", mat.getString("montaje"));
        assertEquals(0.6, mat.getDouble("altura_m"), 1e-9);
    }
}
