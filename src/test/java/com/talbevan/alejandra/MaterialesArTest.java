/*
 * Runs the AR screen end to end through the bridge, with a two-product catalogue and one ceiling
 * branch, and checks what materials and complements do to it. `abrir` has to run first in each
 * test, because it sets the static `a` and `ar` that `anchoMalla` and every later step read. In
 * the first test, a new tray width is chosen through the wheel menus and must widen the uploaded
 * mesh by exactly the width difference. The log must then report supports and rods, and the branch
 * must come back with the new label, mount and height. In the second test, a material and
 * complement saved from an earlier session must survive, and a complement aimed at the ceiling
 * must be added to that branch.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talbevan.alejandra.ar.ArLog;

import com.google.ar.core.Sala;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MaterialesArTest {
    /**
     * The tray offers widths 100, 200 and 300 mm, with 200 as its own default. The tests override
     * that default through `medida_mm` and then pick 300 from the list built out of `anchos_mm`.
     */
    static final String CATALOGO = "[{\"key\":\"bandeja_rejilla\",\"nombre\":\"Rejiband\",\"anchos_mm\":[100,200,300],"
            + "\"ancho_mm\":200,\"montajes\":true},{\"key\":\"tubo_rigido\",\"nombre\":\"Tubo\",\"diametros_mm\":[20,25]}]";
    /** Un ramal a lo largo del techo de la sala del sustituto (y = 1,3), normales hacia abajo. */
    static final String RAMALES = "[{\"id\":\"r1\",\"padre\":null,\"puntos\":["
            + "{\"x\":-1.5,\"y\":1.3,\"z\":-1,\"s\":\"techo\",\"nx\":0,\"ny\":-1,\"nz\":0},"
            + "{\"x\":1.5,\"y\":1.3,\"z\":-1,\"s\":\"techo\",\"nx\":0,\"ny\":-1,\"nz\":0},"
            + "{\"x\":1.5,\"y\":1.3,\"z\":1,\"s\":\"techo\",\"nx\":0,\"ny\":-1,\"nz\":0}]}]";

    /**
     * These fields are shared between `abrir` and `anchoMalla`, and each test overwrites them when
     * it calls `abrir`.
     */
    static MainActivity a;
    static Activity ar;

    /**
     * The bridge call has to be handled before `HostAr.abrirPendiente` can return the AR activity
     * it started, so the order of these two steps matters.
     */
    static void abrir(String prefs, JSONArray ramales) throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("prefs", prefs).put("catalogo", CATALOGO)
                .put("ramales", ramales));
        ar = HostAr.abrirPendiente(a);
    }

    /** Ancho (z) de la malla estática subida, en el primer tramo del ramal (x < 0, a lo largo de x). */
    static float anchoMalla() {
        // The mesh is reached through the private fields `materiales` and `tris` by name, so
        // renaming either field breaks this helper.
        Object mb = ReflectionHelpers.getField(ReflectionHelpers.getField(ar, "materiales"), "tris");
        float[] d = ReflectionHelpers.getField(mb, "d");
        int n = ReflectionHelpers.getField(mb, "n");
        // If no vertex has negative x, the result is `-Float.MAX_VALUE - Float.MAX_VALUE`, which
        // is negative infinity.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        // The loop steps 10 floats per vertex, takes the vertex's first float as x and its third
        // as z, and keeps only vertices with x below zero. For the first segment, which runs along
        // x, the z span is the tray's width.
        for (int i = 0; i < n; i += 10) if (d[i] < 0) { min = Math.min(min, d[i + 2]); max = Math.max(max, d[i + 2]); }
        return max - min;
    }

    @Test
    public void unaBandejaPorElTechoLlevaSoportesYVarillasYUnaMedidaCambiaEtiquetaYAncho() throws Exception {
        // `guia_pasos` false skips the help card that would otherwise cover the wheel, and
        // `medida_mm` 100 starts the tray at its narrowest width.
        abrir("{\"material\":\"bandeja_rejilla\",\"medida_mm\":100,\"guia_pasos\":false}", new JSONArray(RAMALES));
        // Two frames let the mesh be built and uploaded before it is measured.
        HostAr.frames(2);
        float ancho100 = anchoMalla();
        HostAr.toca("Herramientas");
        HostAr.toca("Material");
        HostAr.toca("Tipo y medida");
        HostAr.toca("Bandejas");
        assertTrue(HostAr.pantalla().contains("Rejiband · 100 mm"));
        HostAr.toca("Rejiband  ·  100–300 mm");
        HostAr.toca("300 mm");
        assertEquals("✔ Rejiband · 300 mm", ShadowToast.getTextOfLatestToast());
        assertTrue(HostAr.pantalla().contains("Rejiband · 300 mm"));
        // Three closes step back up the menus opened above, to the level that offers "Altura a
        // techo".
        for (int i = 0; i < 3; i++) HostAr.cerrar(a);
        HostAr.toca("Altura a techo");
        HostAr.toca("75 cm");
        HostAr.frames(2);
        // The width goes from 300 mm to 100 mm, so the expected difference is 0.2 m, and the check
        // allows 1 cm either way.
        assertEquals(0.2f, anchoMalla() - ancho100, 0.01f);
        // Both counts are read from the whole log, and the test only asks for at least 3 supports
        // and 6 rods.
        Matcher m = Pattern.compile("AR material primera r1 rejiband tramos=\\d+ trozos=\\d+ soportes=(\\d+) varillas=(\\d+)")
                .matcher(String.join("\n", ArLog.snapshot()));
        assertTrue(m.find());
        assertTrue(Integer.parseInt(m.group(1)) >= 3 && Integer.parseInt(m.group(2)) >= 6);

        // After three closes climb out of the menus, the fourth close shuts the screen and returns
        // the response to the web.
        for (int i = 0; i < 3; i++) HostAr.cerrar(a);
        JSONObject mat = HostAr.cerrar(a).getJSONObject("data").getJSONArray("ramales").getJSONObject(0)
                .getJSONObject("material");
        assertEquals("Rejiband · 300 mm", mat.getString("etiqueta"));
        assertEquals("colgado", mat.getString("montaje"));
        // "75 cm" chosen in the menu comes back as 0.75 m.
        assertEquals(0.75, mat.getDouble("altura_m"), 1e-9);
    }

    @Test
    public void unComplementoApuntadoEnElTechoVaAlRamalYVuelveConLasRutasYLoYaGuardado() throws Exception {
        // El ramal llega con un material y un complemento de una sesión anterior.
        JSONArray ramales = new JSONArray(RAMALES);
        // The branch arrives with a 25 mm rigid tube and an `enchufe` (socket) at x 1.5, z 0,
        // while `prefs` asks for the tray. Only the branch's own values may win.
        ramales.getJSONObject(0).put("material", new JSONObject("{\"key\":\"tubo_rigido\",\"diametro_mm\":25}"))
                .put("complementos", new JSONArray("[{\"tipo\":\"enchufe\",\"x\":1.5,\"y\":1.3,\"z\":0,\"q\":[1,0,0,0]}]"));
        abrir("{\"material\":\"bandeja_rejilla\",\"guia_pasos\":false}", ramales);
        // The camera stands at x 0.3, z -1.2, with 90 as its last argument. The new complement
        // must land on the ceiling at that same x and z, at y 1.3.
        Sala.camara(0.3f, 0, -1.2f, 0, 90);
        HostAr.frames(3);
        HostAr.toca("Herramientas");
        HostAr.toca("Complementos");
        HostAr.toca("Luminarias");
        HostAr.toca("luminaria lineal");
        // The aimed point at z -1.2 falls on `r1`'s first segment at z -1, and the toast names
        // that branch.
        assertEquals("✔ luminaria lineal en r1", ShadowToast.getTextOfLatestToast());
        JSONObject r1 = HostAr.cerrar(a).getJSONObject("data").getJSONArray("ramales").getJSONObject(0);
        assertEquals("Tubo · Ø25 mm", r1.getJSONObject("material").getString("etiqueta"));
        assertEquals("enchufe", r1.getJSONArray("complementos").getJSONObject(0).getString("tipo"));
        // The new complement is appended at index 1, after the saved `enchufe`.
        JSONObject c = r1.getJSONArray("complementos").getJSONObject(1);
        assertEquals("luminaria_lineal", c.getString("tipo"));
        assertEquals(0.3, c.getDouble("x"), 0.02);
        assertEquals(1.3, c.getDouble("y"), 0.02);
        assertEquals(-1.2, c.getDouble("z"), 0.02);
        // 90° sobre X: su +Z hacia abajo (sale del techo) y su largo (+X) a lo largo del tramo.
        JSONArray q = c.getJSONArray("q");
        // Elements 0 and 3 must be about 0.7071 (√½), and elements 1 and 2 must be zero, each
        // within 0.001.
        for (int i = 0; i < 4; i++) assertEquals(i % 3 == 0 ? 0.7071 : 0, q.getDouble(i), 0.001);
    }
}
