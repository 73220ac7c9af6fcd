/*
 * Runs the appliance scan screen end to end. The web asks ReplanteoAR to escanearAparato, and
 * HostAr opens the resulting activity over a simulated room holding one box. The user taps the box
 * and then moves the camera around it sector by sector. The HUD view's private fields silueta,
 * nFotos, paso and error are read by reflection to follow progress. The answer sent back to the
 * web lists the photo files and a summary, and a second test checks the cases where no photo is
 * taken.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.Sala;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class EscaneoAparatoPantallaTest {
    /** Centro de la caja de la sala: 0,6 × 0,8 × 0,5 m de pie en el suelo (y = −1,4), en x = z = 0. */
    private static final float[] CAJA = {0, -1f, 0};
    /**
     * Second child of the activity's first content view, set in abrir and read by hud(campo).
     */
    private View hud;

    /** La web abre el escaneo; la caja en la sala, la cámara delante apuntándola y el dedo sobre ella. */
    private Activity abrir() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // null means the web call waits for the scan screen to finish instead of answering now.
        assertNull(Web.llamar(a, "ReplanteoAR", "escanearAparato", null));
        Activity p = HostAr.abrirPendiente(a);
        assertNotNull(p);
        Sala.caja(0, 0, 0.6f, 0.8f, 0.5f);
        // Camera 1.2 m along z, at height 0, aimed at the box centre; three frames are drawn
        // before the tap.
        HostAr.mirar(new float[]{0, 0, 1.2f}, CAJA);
        HostAr.frames(3);
        hud = ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        hud = ((ViewGroup) hud).getChildAt(1);
        // Taps the middle of the HUD with the box in view; tocar waits for the segmentation mask
        // if the tap starts one.
        HostAr.tocar(hud.getWidth() / 2f, hud.getHeight() / 2f);
        return p;
    }

    /** La cámara a r m (en horizontal) del punto y a la altura y, en medio del sector s, apuntándolo; n frames. */
    private static void desde(float[] punto, float r, float y, int s, int n) throws Exception {
        // Each sector spans π/6, i.e. 30°, so s = 0 puts the camera at 15° and s = 0..11 covers
        // one full turn around the point.
        double a = (s + 0.5) * Math.PI / 6;
        HostAr.mirar(new float[]{punto[0] + (float) (r * Math.cos(a)), y, punto[2] + (float) (r * Math.sin(a))}, punto);
        HostAr.frames(n);
    }

    private <T> T hud(String campo) {
        return ReflectionHelpers.getField(hud, campo);
    }

    @Test
    public void laWebAbreElEscaneoTocaLaCajaLaRodeaYRecibeFotosYResumen() throws Exception {
        abrir();
        assertNotNull(hud("silueta"));
        // Twelve sectors at height 0 and five at −0.74 give 17 photos and step 3. The closer ring
        // at 0.6 m stops as soon as HostAr.respuesta is set, i.e. the screen closed itself and
        // answered.
        for (int s = 0; s < 12; s++) desde(CAJA, 1.2f, 0f, s, 14);
        for (int s = 0; s < 5; s++) desde(CAJA, 1.2f, -0.74f, s, 14);
        assertEquals(17, (int) hud("nFotos"));
        assertEquals(3, (int) hud("paso"));
        for (int s = 0; s < 7 && HostAr.respuesta == null; s++) desde(CAJA, 0.6f, 0.3f, s, 14);

        JSONObject r = HostAr.respuesta;
        assertTrue(r.toString(), r.getBoolean("success"));
        JSONObject d = r.getJSONObject("data");
        JSONArray fotos = d.getJSONArray("fotos");
        // 24 photos means 7 came from the last ring, named from a1-s0 to a2-s6, and the last file
        // begins with the JPEG bytes FF D8.
        assertEquals(24, fotos.length());
        assertTrue(fotos.getString(0).endsWith("/foto_01_a1-s0.jpg"));
        assertTrue(fotos.getString(23).endsWith("/foto_24_a2-s6.jpg"));
        try (FileInputStream f = new FileInputStream(fotos.getString(23))) {
            assertEquals(0xFF, f.read());
            assertEquals(0xD8, f.read());
        }
        assertTrue(d.getString("resumen"), d.getString("resumen").startsWith("24 fotos · 24 de 36 zonas · 0:"));
        assertTrue(d.getString("consejo").startsWith("Ya se puede reconstruir."));
    }

    @Test
    public void noDisparaEnCeldaTomadaBorrosaMuyCercaNiSinTracking() throws Exception {
        Activity p = abrir();
        // Aims at the box centre the screen itself computed, read from its caja field.
        float[] centro = ReflectionHelpers.getField(ReflectionHelpers.getField(p, "caja"), "c");
        desde(centro, 1.2f, 0f, 0, 14);
        assertEquals(1, (int) hud("nFotos"));
        // Another 14 frames in the same sector must not add a photo, and the error text says why.
        HostAr.frames(14);
        assertEquals(1, (int) hud("nFotos"));
        assertEquals("Desde aquí ya hay foto: sigue la flecha.", hud("error"));

        // With blur on, sector 1 is rejected; after clearing it, one more frame takes the photo
        // and the count reaches 2.
        Sala.desenfoque(4);
        desde(centro, 1.2f, 0f, 1, 14);
        assertEquals("La imagen sale movida: sujeta el móvil quieto.", hud("error"));
        Sala.desenfoque(0);
        HostAr.frames(1);
        assertEquals(2, (int) hud("nFotos"));

        // At 0.2 m and 0.2 m above the centre the camera is too close. With tracking lost, even a
        // new sector adds nothing, so the count stays at 2.
        desde(centro, 0.2f, centro[1] + 0.2f, 2, 14);
        assertEquals("Demasiado cerca: aléjate un poco.", hud("error"));
        Sala.tracking(false);
        desde(centro, 1.2f, 0f, 3, 14);
        assertEquals("Se ha perdido el seguimiento: mueve el móvil despacio.", hud("error"));
        assertEquals(2, (int) hud("nFotos"));
    }
}
