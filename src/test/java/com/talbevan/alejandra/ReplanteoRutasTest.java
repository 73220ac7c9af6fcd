/*
 * Exercises route editing on the AR screen: placing a point on a wall, drawing an L on the floor
 * with a finger, and inserting then undoing a point. It also moves a point together with its
 * neighbours in 2 cm steps. `pantalla` turns a world point into the pixel where the last frame
 * drew it, so finger taps land on known world positions. It needs `ar` to be set and at least one
 * frame to have been rendered. `cerca` compares returned points within 3 cm.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ar.core.Sala;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReplanteoRutasTest {

    /**
     * Set by the tests that call `pantalla`; it stays null in the first test, which never
     * projects.
     */
    private Activity ar;

    /** Píxel de la vista donde el último frame pinta el punto del mundo (P · vista · p). */
    private float[] pantalla(double... p) {
        // Both matrices are read by private field name from the renderer and are indexed
        // column-major, as OpenGL does.
        Object render = ReflectionHelpers.getField(ar, "render");
        float[] P = ReflectionHelpers.getField(render, "P"), V = ReflectionHelpers.getField(render, "V");
        double[] c = new double[4];
        for (int i = 0; i < 4; i++) {
            // `e` is row i of `V` applied to (p, 1). Adding `P`'s column i times `e` for every i
            // gives c = P·V·p.
            double e = V[i] * p[0] + V[4 + i] * p[1] + V[8 + i] * p[2] + V[12 + i];
            for (int j = 0; j < 4; j++) c[j] += P[i * 4 + j] * e;
        }
        int w = ar.getResources().getDisplayMetrics().widthPixels, h = ar.getResources().getDisplayMetrics().heightPixels;
        // The perspective divide gives -1..1, which is mapped to pixels, with y flipped because
        // screen rows grow downward. For example, c0/c3 of 0 lands at w/2.
        return new float[]{(float) ((c[0] / c[3] + 1) / 2 * w), (float) ((1 - c[1] / c[3]) / 2 * h)};
    }

    private static void cerca(JSONObject p, double x, double y, double z) throws Exception {
        // The straight-line distance must be under 0.03 m, and the point is printed in the failure
        // message.
        double d = Math.sqrt(Math.pow(p.getDouble("x") - x, 2) + Math.pow(p.getDouble("y") - y, 2)
                + Math.pow(p.getDouble("z") - z, 2));
        assertTrue(p + " lejos de " + x + "," + y + "," + z, d < 0.03);
    }

    @Test
    public void lasRutasRecibidasVuelvenAlCerrarConElPuntoColocadoEnLaPared() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray ramales = new JSONArray("[{\"id\":\"r1\",\"padre\":null,\"puntos\":["
                + "{\"x\":-1,\"y\":1.3,\"z\":-1,\"s\":\"techo\"},{\"x\":1,\"y\":1.3,\"z\":-1}]}]");
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("ramales", ramales)
                .put("prefs", "{\"guia_pasos\":false}"));
        HostAr.abrirPendiente(a);
        HostAr.frames(2);
        // "Colocar" adds the point at the reticle as the third point of `r1`.
        HostAr.toca("Colocar");
        HostAr.frames(1);
        assertEquals("superficie confirmada (ARCore)\nPunto 3 en R1 pared.", HostAr.estado());
        JSONArray vuelta = HostAr.cerrar(a).getJSONObject("data").getJSONArray("ramales");
        assertEquals(1, vuelta.length());
        JSONArray pts = vuelta.getJSONObject(0).getJSONArray("puntos");
        assertEquals(3, pts.length());
        cerca(pts.getJSONObject(0), -1, 1.3, -1);
        assertEquals("techo", pts.getJSONObject(0).getString("s"));
        cerca(pts.getJSONObject(1), 1, 1.3, -1);
        // La cámara en el origen mira 20° abajo a la pared -Z, a 2 m.
        cerca(pts.getJSONObject(2), 0, -2 * Math.tan(Math.toRadians(20)), -2);
        assertEquals("pared", pts.getJSONObject(2).getString("s"));
        assertEquals("arcore", pts.getJSONObject(2).getString("o"));
        // The wall's normal points back toward the camera, along +z.
        assertEquals(1, pts.getJSONObject(2).getDouble("nz"), 1e-3);
    }

    @Test
    public void unaLDibujadaEnElSueloVuelveLimpiaYUnTrazoCortoSeRechaza() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No branches are sent, so the drawing itself has to create `r1`.
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("prefs", "{\"dibujo_modo\":\"nativo\",\"guia_pasos\":false}"));
        ar = HostAr.abrirPendiente(a);
        Sala.camara(0, 0, 0, 0, -50);
        HostAr.frames(2);
        // The stroke is an L on the floor at y -1.4: 0.6 m along x, then 0.6 m toward -z.
        String e = HostAr.dedo(new float[][]{pantalla(-0.3, -1.4, -1.2), pantalla(0.3, -1.4, -1.2),
                pantalla(0.3, -1.4, -1.8)});
        assertTrue(e, e.contains("Trazo de "));
        // A 6 cm stroke is too short and is dropped, and its message ends the status.
        e = HostAr.dedo(new float[][]{pantalla(0, -1.4, -1.5), pantalla(0.06, -1.4, -1.5)});
        assertTrue(e, e.endsWith("Trazo descartado: demasiado corto."));
        JSONArray pts = HostAr.cerrar(a).getJSONObject("data").getJSONArray("ramales")
                .getJSONObject(0).getJSONArray("puntos");
        // Only the three corners of the L are returned, and the rejected stroke adds nothing.
        assertEquals(pts.toString(), 3, pts.length());
        cerca(pts.getJSONObject(0), -0.3, -1.4, -1.2);
        cerca(pts.getJSONObject(1), 0.3, -1.4, -1.2);
        cerca(pts.getJSONObject(2), 0.3, -1.4, -1.8);
        for (int i = 0; i < 3; i++) {
            assertEquals("suelo", pts.getJSONObject(i).getString("s"));
            assertEquals("arcore", pts.getJSONObject(i).getString("o"));
        }
    }

    @Test
    public void unPuntoInsertadoSeDeshaceYLos2cmMuevenLaSeleccionConSusVecinos() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray ramales = new JSONArray("[{\"id\":\"r1\",\"puntos\":[{\"x\":-0.5,\"y\":-1.4,\"z\":-1.8},"
                + "{\"x\":0,\"y\":-1.4,\"z\":-1.8},{\"x\":0.5,\"y\":-1.4,\"z\":-1.8}]}]");
        Web.llamar(a, "ReplanteoAR", "abrir", new JSONObject().put("ramales", ramales)
                .put("prefs", "{\"guia_pasos\":false}"));
        ar = HostAr.abrirPendiente(a);
        HostAr.frames(2);
        // Un toque en medio del primer tramo lo selecciona; Insertar pone ahí un punto.
        HostAr.dedo(new float[][]{pantalla(-0.25, -1.4, -1.8)});
        HostAr.toca("Herramientas");
        assertTrue(HostAr.pantalla().toString(), HostAr.pantalla().contains("R1 · tramo 1–2"));
        HostAr.toca("Editar");
        HostAr.toca("Insertar punto");
        HostAr.toca("Herramientas");
        HostAr.toca("Editar");
        // The inserted point lies on the segment, so the length stays 1.00 m while the count goes
        // to 4.
        assertTrue(HostAr.pantalla().toString(), HostAr.pantalla().contains("Ramales · 1 ramal · 4 puntos · 1.00 m"));
        HostAr.toca("Deshacer");
        HostAr.toca("Herramientas");
        HostAr.toca("Editar");
        assertTrue(HostAr.pantalla().contains("Ramales · 1 ramal · 3 puntos · 1.00 m"));
        // Two closes go back to the top, so the next tap selects in the scene instead of in the
        // menu.
        HostAr.cerrar(a);
        HostAr.cerrar(a);

        // El punto del medio con sus vecinos: +2 cm en la ficha mueve los tres.
        HostAr.dedo(new float[][]{pantalla(0, -1.4, -1.8)});
        HostAr.toca("Herramientas");
        HostAr.toca("Editar");
        HostAr.toca("Alcance");
        HostAr.toca("con vecinos");
        assertTrue(HostAr.pantalla().containsAll(java.util.List.of("R1 · punto 2", "Alcance: con vecinos")));
        HostAr.toca("+2 cm");
        HostAr.cerrar(a);
        HostAr.cerrar(a);
        JSONArray pts = HostAr.cerrar(a).getJSONObject("data").getJSONArray("ramales")
                .getJSONObject(0).getJSONArray("puntos");
        assertEquals(3, pts.length());
        // All three points, the selected one and both neighbours, moved up from y -1.4 to -1.38.
        for (int i = 0; i < 3; i++) cerca(pts.getJSONObject(i), -0.5 + 0.5 * i, -1.38, -1.8);
    }
}
