/*
 * Unit-tests `ArMaterialesControl` with a parsed catalogue and prefs and a `Pantalla` backed by
 * the test's own lists. `rs` supplies branches, and `avisos` collects each notice. One test shows
 * that a product missing from the catalogue is kept by its id, and that height applies only to
 * trays mounted on the ceiling. The other shows that `frame` rebuilds only branches whose points
 * changed since the previous call.
 */
package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArMaterialesControlTest {
    /**
     * `montajes_keys` gives the tray its `colgado` (hanging) and `pared_plano` (flat on wall)
     * mounts, the values the `montaje` command accepts here.
     */
    static final String CAT = "[{\"key\":\"bandeja_rejilla\",\"nombre\":\"Rejiband\",\"anchos_mm\":[100,200,300],"
            + "\"ancho_mm\":200,\"montajes\":true,\"montajes_keys\":[\"colgado\",\"pared_plano\"]},"
            + "{\"key\":\"tubo_rigido\",\"nombre\":\"Tubo rígido\",\"diametros_mm\":[20,25],\"ancho_mm\":25}]";

    /**
     * `ramal` appends to this list, and `Pantalla` returns the same list, so branches added after
     * `control` are still seen.
     */
    final List<Ramales.Ramal> rs = new ArrayList<>();
    final List<String> avisos = new ArrayList<>();

    ArMaterialesControl control(String prefs) {
        return new ArMaterialesControl(ArCatalogoJson.parse(CAT), ArPrefs.parse(prefs), new ArMaterialesControl.Pantalla() {
            public List<Ramales.Ramal> ramales() { return rs; }
            // The first branch, or `null` when none was added.
            public Ramales.Ramal actual() { return rs.isEmpty() ? null : rs.get(0); }
            public float[] reticula() { return null; }
            public void aviso(String t) { avisos.add(t); }
        });
    }

    Ramales.Ramal ramal(String id, double z) {
        // Each branch gets three points along x at 0, 1.5 and 3, at y 1.3 and the given z, with
        // normals pointing down as for a ceiling.
        Ramales.Ramal r = Ramales.nuevo(id, null, -1);
        for (int i = 0; i < 3; i++) {
            Ramales.Pt p = new Ramales.Pt(i * 1.5, 1.3, z);
            p.n = new double[]{0, -1, 0};
            r.puntos.add(p);
        }
        rs.add(r);
        return r;
    }

    @Test
    public void unProductoQueFaltaResuelveYLaAlturaQueNoAplicaDicePorQue() {
        // `bandeja_perforada_60` is not in `CAT`, yet the summary and the first list entry still
        // carry its key.
        ArMaterialesControl c = control("{\"material\":\"bandeja_perforada_60\",\"medida_mm\":60}");
        assertEquals("bandeja_perforada_60", c.resumen("material"));
        assertEquals("bandeja_perforada_60", c.lista("materiales", "Bandejas").get(0).id);
        assertEquals("Solo para bandejas con montaje a techo.", c.resumen("altura"));

        c.ejecutar("material_elegir", "tubo_rigido");
        // With a tube chosen, "altura" answers "=" and posts the same reason as a notice.
        assertEquals("=", c.ejecutar("altura", "50"));
        assertEquals("Solo para bandejas con montaje a techo.", avisos.get(avisos.size() - 1));
        c.ejecutar("material_elegir", "bandeja_rejilla");
        c.ejecutar("montaje", "pared_plano");
        assertTrue(c.resumen("altura").startsWith("Esta bandeja va a pared"));
        c.ejecutar("montaje", "colgado");
        c.ejecutar("altura", "75");
        assertEquals("Techo ↕ 75 cm", c.resumen("altura"));
    }

    @Test
    public void unRamalSinCambiosNoSeReconstruye() {
        ArMaterialesControl c = control("{\"material\":\"bandeja_rejilla\"}");
        ramal("r1", -1);
        Ramales.Ramal r2 = ramal("r2", 1);
        GlOverlayRenderer gl = new GlOverlayRenderer();
        float[] cam = {1, 0, 0};
        // The timestamps are 1, 2 and 3 s in nanoseconds. The first call builds both branches, and
        // the second finds nothing changed.
        assertEquals(2, c.frame(gl, cam, 1_000_000_000L, 16, false));
        int v = c.tris.vertices();
        assertEquals(0, c.frame(gl, cam, 2_000_000_000L, 16, false));
        // Moving one point of `r2` makes only that branch rebuild, which also changes the vertex
        // count.
        r2.puntos.get(2).z = 1.5;
        assertEquals(1, c.frame(gl, cam, 3_000_000_000L, 16, false));
        assertTrue(c.tris.vertices() != v);
    }
}
