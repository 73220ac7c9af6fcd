package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArObstaculosTest {

    /** Techo a 1,3 m; de él cuelga un objeto de 30 × 30 cm y 20 cm de alto en (0, 0) sobre el ramal. */
    private static final float TECHO = 1.3f, ALTO = 0.2f;

    /** Profundidad de una cámara en (x, 0, 0) que mira hacia arriba, 80 × 60 px, sin confianza. */
    private static CuadroProf mirandoArriba(float x) {
        CuadroProf p = new CuadroProf();
        p.asegurar(80, 60);
        p.conf = new byte[0];
        p.k = new PlanoProfundidad.Intr(60, 60, 40, 30);
        float[] cam = {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, x, 0, 0, 1};
        System.arraycopy(cam, 0, p.cam, 0, 16);
        for (int v = 0; v < 60; v++) for (int u = 0; u < 80; u++) {
            float wx = x + (u - 40) * TECHO / 60, wz = -(v - 30) * TECHO / 60;
            boolean objeto = Math.abs(wx) < 0.15f && Math.abs(wz) < 0.15f;
            p.mm[v * 80 + u] = (short) Math.round((objeto ? TECHO - ALTO : TECHO) * 1000);
        }
        return p;
    }

    /** Ocho frames con la cámara pasando bajo el objeto y uno más sin moverla. */
    private static ArObstaculos pasar(ArMateriales.Cfg cfg) {
        List<Ramales.Ramal> rs = new ArrayList<>();
        Ramales.Ramal r = Ramales.nuevo("r1", null, -1);
        for (int x = -1; x <= 1; x += 2) {
            Ramales.Pt p = new Ramales.Pt(x, TECHO, 0);
            p.n = new double[]{0, -1, 0};
            r.puntos.add(p);
        }
        rs.add(r);
        ArObstaculos o = new ArObstaculos(rs, rs, new RanuraTrabajo<>(Runnable::run));
        for (int k = 0; k < 8; k++) o.frame(mirandoArriba(-0.5f + 0.15f * k), k, cfg);
        assertEquals(0, o.detector.omitidos());
        o.frame(mirandoArriba(0.55f), 8, cfg);
        return o;
    }

    @Test
    public void sinMoverLaCamaraNoSeAnalizaYLoQueQuedaPorEncimaDelMaterialColgadoEsIgnorable() {
        ArObstaculos sin = pasar(null);
        assertEquals(1, sin.detector.omitidos());
        assertEquals(8, sin.detector.analisis());
        assertEquals(1, sin.ofrecidos().size());
        assertEquals(ObstaculosDetector.CLASE_BLOQUE, sin.ofrecidos().get(0).clase);

        // Bandeja colgada 50 cm del techo: el objeto de 20 cm queda por encima y no se ofrece.
        ArObstaculos colgada = pasar(ArMateriales.config("bandeja_rejilla", 300, 0, "colgado", 0.5, null));
        ObstaculosDetector.Resultado r = colgada.detector.ultimo();
        assertEquals(1, r.cands.size());
        assertEquals(ObstaculosDetector.CLASE_IGNORABLE, r.cands.get(0).clase);
        assertTrue(r.cands.get(0).visible);
        assertTrue(colgada.ofrecidos().isEmpty());
    }

    /** Desvíos puntuales y figuras de salto en un tramo de 3 m: los puntos insertados avanzan por el tramo. */
    @Test
    public void unaFiguraYUnDesvioPuntualCercanosNoVuelvenAtras() {
        float[][] p = {{0, 0, 0}, {3, 0, 0}};
        // Puntual en 1 m y figura de 40 cm en 1,95 m (su rampa empezaría en 1,1 m); figura de
        // 40 cm en 0,9 m (baja hasta 1,75 m) y puntual de 80 cm en 2,1 m (subiría en 1,62 m);
        // figura de 40 cm en 2,9 m, que pasaría del final del tramo.
        double[][] casos = {{1, 0.3, 0, 1.95, 0.3, 0.4}, {0.9, 0.3, 0.4, 2.1, 0.8, 0}, {0.5, 0.3, 0, 2.9, 0.3, 0.4}};
        for (double[] c : casos) {
            List<Desvios.Obs> obs = new ArrayList<>();
            obs.add(new Desvios.Obs(0, c[0] / 3, "debajo", c[1], c[2]));
            obs.add(new Desvios.Obs(0, c[3] / 3, "debajo", c[4], c[5]));
            float[][] r = Desvios.aplicar(p, null, obs).pts;
            for (int i = 1; i < r.length; i++) assertTrue(r[i][0] >= r[i - 1][0]);
        }
        // Con un desvío en el primer tramo, cada punto de la ruta (pared y luego techo) conserva su normal.
        float[][] q = {{2, 2.5f, 0}, {2, 2.5f, 2}, {1.5f, 2.8f, 2}};
        float[][] n = {{-1, 0, 0}, {-1, 0, 0}, {0, -1, 0}};
        List<Desvios.Obs> uno = new ArrayList<>();
        uno.add(new Desvios.Obs(0, 0.5, "debajo", 0.3, 0));
        Desvios.Resultado d = Desvios.aplicar(q, n, uno);
        assertSame(n[2], d.nor[d.mapa[2]]);
    }
}
