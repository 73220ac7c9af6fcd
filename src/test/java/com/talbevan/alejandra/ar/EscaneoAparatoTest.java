package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class EscaneoAparatoTest {

    @Test
    public void laCeldaEsDondeEstaLaCamaraAlrededorDeLaCaja() {
        float[] caja = {0.5f, 0.4f, -1f};
        // A su altura por el lado +X: el sector 0 que dibuja EscaneoAparatoDibujo.anillos.
        assertEquals(0, EscaneoAparatoGuia.celda(new float[]{1.7f, 0.4f, -1f}, caja));
        // 1,1 m por encima y a 1 m, en medio del sector 3 de los anillos: celda 15.
        float[] arriba = EscaneoAparatoDibujo.punto(caja, 1.5f, 1f, 3.5 * Math.PI / 6);
        assertEquals("a1-s3", EscaneoAparatoGuia.idCelda(EscaneoAparatoGuia.celda(arriba, caja)));
        float[] encima = {0.5f, 1.5f, -1f};
        assertEquals(-1, EscaneoAparatoGuia.celda(encima, caja));
        assertEquals("demasiado_arriba", EscaneoAparatoGuia.motivoSinCelda(encima, caja));
        assertEquals("fuera_de_la_semiesfera", EscaneoAparatoGuia.motivoSinCelda(new float[]{1.5f, 0f, -1f}, caja));
    }
}
