package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EscaneoAparatoTest {

    @Test
    public void elToqueSobreLaCajaDaSuMascaraYNoElFondo() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF8090A0);
        for (int y = 8; y < 20; y++) for (int x = 10; x < 25; x++) bmp.setPixel(x, y, 0xFFC03020);
        EscaneoSegmentador seg = new EscaneoSegmentador();
        Object[] r = new Object[4];
        CountDownLatch hecho = new CountDownLatch(1);
        seg.preparar(RuntimeEnvironment.getApplication());
        seg.segmentar(bmp, 16, 12, (mascara, ancho, alto, ms, error) -> {
            r[0] = mascara; r[1] = ancho; r[2] = alto; r[3] = error;
            hecho.countDown();
        });
        seg.cerrar();
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
        assertNull(r[3]);
        assertEquals(40, r[1]);
        assertEquals(30, r[2]);
        float[] m = (float[]) r[0];
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                boolean enCaja = x >= 10 && x < 25 && y >= 8 && y < 20;
                assertEquals(x + "," + y, enCaja, m[y * 40 + x] >= 0.5f);
            }
        }
    }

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
