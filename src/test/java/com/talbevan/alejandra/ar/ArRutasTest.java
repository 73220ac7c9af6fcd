/*
 * Checks the route geometry and placement logic without the screen. Projecting a point must land
 * where the GL matrices draw it, and the pixel ray must point back at it. Without depth, placement
 * uses the point cloud and anchors the point, re-anchoring after tracking loss. A depth frame
 * whose centre disagrees with its surroundings yields no reticle. Deleting a point that another
 * branch hangs from asks first, then moves the child branch and can be undone. `proyeccion` and
 * `pose` build the column-major matrices the cases share.
 */
package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArRutasTest {

    /** Proyección de 1000 × 1000 px con focal 800 px y el punto principal donde se diga. */
    private static float[] proyeccion(float descX, float descY) {
        float[] p = new float[16];
        // 1.6 is 2·800/1000, the focal length in clip units. `descX` and `descY` shift the
        // principal point.
        p[0] = 1.6f; p[5] = 1.6f; p[8] = descX; p[9] = descY;
        // -1 at index 11 puts -z of the camera into w. Index 10 and 14 hold the depth terms.
        p[10] = -1.001f; p[11] = -1; p[14] = -0.1f;
        return p;
    }

    /** Pose cámara→mundo en el origen, inclinada {@code grados} hacia abajo. */
    private static float[] pose(float grados) {
        // The matrix rotates about x by minus the given angle, so 20 tilts the view 20° down.
        double a = Math.toRadians(-grados);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[]{1, 0, 0, 0, 0, c, s, 0, 0, -s, c, 0, 0, 0, 0, 1};
    }

    @Test
    public void unPuntoProyectadoCaeDondeLoPintaGlYElRayoLoDeshace() {
        float[] P = proyeccion(0.1f, -0.2f), M = pose(20);
        double[] p = {0.3, -0.4, -2};
        // GL: clip = P · vista · p, con la vista inversa de la pose (rotación traspuesta).
        double[] c = Ramales.aCamara(M, p);
        // Only the non-zero entries of `P` are used. w is -z because the camera looks down -z.
        double cx = P[0] * c[0] + P[8] * c[2], cy = P[5] * c[1] + P[9] * c[2], cw = -c[2];
        // Division by w gives -1..1, which is mapped to 1000 px, with y flipped. For example,
        // cx/cw of 0.1 gives 550.
        double[] gl = {(cx / cw + 1) / 2 * 1000, (1 - cy / cw) / 2 * 1000};
        double[] s = Ramales.proyectar(new Ramales.Vista(P, M, 1000, 1000), p);
        assertEquals(gl[0], s[0], 1e-3);
        assertEquals(gl[1], s[1], 1e-3);
        // The camera sits at the origin, so the ray's direction, in `r[3..5]`, must equal the unit
        // vector toward p.
        double[] r = Ramales.rayo(P, M, s[0] / 1000, s[1] / 1000);
        double[] d = Ramales.norm(p);
        for (int k = 0; k < 3; k++) assertEquals(d[k], r[3 + k], 1e-6);
    }

    private static ArRutas rutas(String prefs) {
        // With no model the list still starts with one branch, and `colocar` writes into it as
        // `ramales.get(0)`.
        List<Ramales.Ramal> l = RamalesJson.deModelo(null, null);
        return new ArRutas(l, ArPrefs.parse(prefs), 1f);
    }

    private static void frame(ArRutas r, float[] M, CuadroProf prof, boolean hayProf, NubeVentana nube,
                              List<Dibujo.PlanoDet> planos) {
        // The projection is fixed, the view is 1000×1000 px with tracking on, there is no tracking
        // event, and the time is 1 s. Each anchor request gets a fresh object.
        r.frame(proyeccion(0, 0), M, 1000, 1000, true, 0, 1_000_000_000L, prof, hayProf, nube, planos, p -> new Object());
    }

    @Test
    public void sinProfundidadMideConLosPuntosYColocaAhi() {
        NubeVentana nube = new NubeVentana();
        int id = 0;
        // An 11 × 11 grid, 10 cm apart, at z -2 forms a wall facing the camera.
        for (int i = -5; i <= 5; i++) for (int j = -5; j <= 5; j++) nube.poner(id++, i * 0.1f, j * 0.1f, -2f, 1);
        ArRutas r = rutas("{}");
        frame(r, pose(0), new CuadroProf(), false, nube, null);
        float[] h = r.reticula();
        assertNotNull(r.detalle(), h);
        // Index 2 is the hit's z, and index 5 is its normal's z, which faces the camera.
        assertEquals(-2f, h[2], 0.01f);
        assertEquals(1f, h[5], 0.01f);
        assertTrue(r.estado(), r.estado().startsWith("superficie estimada por puntos"));
        r.colocar();
        Ramales.Pt p = r.ramales.get(0).puntos.get(0);
        assertEquals(-2, p.z, 0.01);
        assertEquals("pared", p.sup);
        // With no depth, the origin is recorded as `gravedad` instead of `arcore`.
        assertEquals("gravedad", p.origen);
        // Se ancla en el frame siguiente, y de nuevo cuando vuelve el tracking.
        frame(r, pose(0), new CuadroProf(), false, nube, null);
        Object ancla = p.ancla;
        assertNotNull(ancla);
        // `EV_PERDIDA_FIN` marks the end of a tracking loss, and the point must get a new anchor
        // object then.
        r.frame(proyeccion(0, 0), pose(0), 1000, 1000, true, ArTracking.EV_PERDIDA_FIN, 2_000_000_000L,
                new CuadroProf(), false, nube, null, q -> new Object());
        assertTrue(p.ancla != null && p.ancla != ancla);
    }

    @Test
    public void conLaProfundidadCentralIncoherenteNoHayMedida() {
        CuadroProf prof = new CuadroProf();
        prof.asegurar(160, 120);
        java.util.Arrays.fill(prof.mm, (short) 2000);
        // A 3×3 patch at 1 m sits around the principal point (80, 60), while the rest is at 2 m,
        // so the centre disagrees with its surroundings.
        for (int v = 59; v <= 61; v++) for (int u = 79; u <= 81; u++) prof.mm[v * 160 + u] = 1000;
        prof.k = new PlanoProfundidad.Intr(100, 100, 80, 60);
        System.arraycopy(pose(0), 0, prof.cam, 0, 16);
        prof.conf = new byte[0];
        ArRutas r = rutas("{}");
        frame(r, pose(0), prof, true, new NubeVentana(), null);
        assertNull(r.reticula());
        assertTrue(r.detalle(), r.detalle().contains("incoherente con la profundidad central"));
        r.colocar();
        // With no reticle, `colocar` adds no point.
        assertTrue(r.ramales.get(0).puntos.isEmpty());
    }

    @Test
    public void borrarUnPuntoDelQueCuelgaUnRamalPreguntaYSeDeshace() throws Exception {
        // `r2` hangs from point 1 of `r1` and starts at the same coordinates.
        List<Ramales.Ramal> l = RamalesJson.deModelo(new org.json.JSONArray("[{\"id\":\"r1\",\"puntos\":["
                + "{\"x\":0,\"y\":0,\"z\":-1},{\"x\":1,\"y\":0,\"z\":-1},{\"x\":2,\"y\":0,\"z\":-1}]},"
                + "{\"id\":\"r2\",\"padre\":{\"ramal\":\"r1\",\"punto\":1},\"puntos\":["
                + "{\"x\":1,\"y\":0,\"z\":-1},{\"x\":1,\"y\":0,\"z\":-2}]}]"), null);
        ArRutas r = new ArRutas(l, ArPrefs.parse(null), 1f);
        // The selection is point 1 of branch 0, the point `r2` hangs from.
        r.sel = new Ramales.Sel(Ramales.SEL_PUNTO, 0, 1, 0);
        assertEquals(Collections.singletonList("R2"), r.colgados());
        // A `null` answer only asks and leaves the points as they were, while "mover" deletes the
        // point and re-hangs `r2` from point 0.
        r.borrarPunto(null);
        assertEquals(3, l.get(0).puntos.size());
        r.borrarPunto("mover");
        assertEquals(2, l.get(0).puntos.size());
        assertEquals(0, l.get(1).padrePunto);
        // `r2` shares the parent's point object itself, not a copy, both after the move and after
        // undo.
        assertTrue(l.get(1).puntos.get(0) == l.get(0).puntos.get(0));
        r.deshacer();
        assertEquals(3, l.get(0).puntos.size());
        assertEquals(1, l.get(1).padrePunto);
        assertTrue(l.get(1).puntos.get(0) == l.get(0).puntos.get(1));
    }
}
