/*
 * Robolectric tests of the app's self-update as run from MainActivity. Each test writes a
 * version.json and a small APK for each source (github, r2) into a temporary folder, starts
 * MainActivity against the substitute server that serves that folder, then moves the main looper's
 * clock and plays user or device steps through Arranque.host. The events are read through the
 * bridge call Actualizacion.registro, which hands each event over once and keeps a ring of
 * everything delivered. The server is closed after each test.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import servidores.ServidorActualizaciones;

/** La actualización propia desde MainActivity, con el servidor sustituto y el DownloadManager de Robolectric. */
@RunWith(RobolectricTestRunner.class)
// Instrumentada, la app lee System.currentTimeMillis del reloj de Robolectric, que avanza con idleFor.
@Config(instrumentedPackages = "com.talbevan.alejandra")
public class ActualizacionTest {
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private ServidorActualizaciones srv;
    private MainActivity a;

    @After
    public void cerrar() {
        if (srv != null) srv.close();
    }

    /**
     * Writes {"versionCode":N,"apk":"app.apk"} under the source's folder, so publicar("r2", 2)
     * makes r2/version.json announce version 2 with its APK beside it.
     */
    private void publicar(String fuente, int version) throws Exception {
        Path d = Files.createDirectories(carpeta.getRoot().toPath().resolve(fuente));
        Files.write(d.resolve("version.json"), ("{\"versionCode\":" + version + ",\"apk\":\"app.apk\"}")
                .getBytes(StandardCharsets.UTF_8));
        // The first two bytes are the ZIP signature letters.
        Files.write(d.resolve("app.apk"), new byte[] {'P', 'K', 5, 6});
    }

    private void arrancar() throws Exception {
        // The server serves the temporary folder as it is, so files published after start change
        // what the next check finds, as the second test needs.
        srv = new ServidorActualizaciones(carpeta.getRoot().toPath());
        // Arranque.iniciar points urlR2 and urlGithub at this server and drains the bridge, so the
        // check made at start has already run when it returns.
        a = Arranque.iniciar(srv, null);
    }

    private JSONObject host(String accion) throws Exception {
        return Arranque.host(a, new JSONObject().put("host", accion));
    }

    private JSONObject comprobar() throws Exception {
        return Web.llamar(a, "Actualizacion", "comprobar", null);
    }

    /** Los eventos nuevos, como los recibe la web. */
    private String eventos() throws Exception {
        JSONArray l = Web.llamar(a, "Actualizacion", "registro", null).getJSONObject("data").getJSONArray("eventos");
        StringBuilder s = new StringBuilder();
        // One event per line, each ending in a newline, so tests can search with contains.
        for (int i = 0; i < l.length(); i++) s.append(l.getString(i)).append('\n');
        return s.toString();
    }

    private void pasar(long ms) throws Exception {
        // Moving the clock runs the tasks that are due, and the instrumented app reads its time
        // from this clock; draining then delivers the bridge's output to the web.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Web.drenar(a.getBridge());
    }

    private ShadowDownloadManager dm() {
        return Shadow.extract(a.getSystemService(DownloadManager.class));
    }

    @Test
    public void consultaDescargaOfreceEInstalaYLaWebRecibeElRegistro() throws Exception {
        publicar("github", 2);
        arrancar();
        // Installed is version 1 and github offers 2, so the download was queued at start; this
        // copies the APK from the request's URL into its destination.
        assertTrue(host("descarga_termina").getString("url").endsWith("/github/app.apk"));
        host("permite_instalar");
        // A single foreground tick lets the app see the finished download and show the offer.
        pasar(OtaPolicy.FOREGROUND_TICK_MS);
        JSONObject i = host("acepta");
        assertEquals(Intent.ACTION_VIEW, i.getString("intent"));
        assertEquals("content://com.talbevan.alejandra.fileprovider/descargas/alejandra.apk", i.getString("datos"));
        assertEquals("application/vnd.android.package-archive", i.getString("tipo"));
        assertTrue(i.getBoolean("lecturaConcedida"));

        String ev = eventos();
        for (String paso : new String[] {"instalada 1 -> DOWNLOAD_GITHUB", "en cola", "DONE -> READY",
                "oferta mostrada", "instalación: content://"}) {
            assertTrue(paso + " en\n" + ev, ev.contains(paso));
        }
        // Lo entregado no se repite; el anillo lo conserva.
        JSONObject r = Web.llamar(a, "Actualizacion", "registro", null).getJSONObject("data");
        assertEquals(0, r.getJSONArray("eventos").length());
        // split drops the trailing empty string, so the count equals the number of delivered
        // events.
        assertEquals(ev.split("\n").length, r.getJSONArray("anillo").length());
    }

    @Test
    public void sinFuentePausaTrasFalloAlDiaYEmpatePrefiereR2() throws Exception {
        arrancar();
        String ev = eventos();
        // With nothing published, the first check finds no source and schedules the next check
        // after a five-minute pause.
        assertTrue(ev, ev.contains("-> NO_SOURCE") && ev.contains("fallo 1: nueva consulta en 5 min"));

        publicar("r2", 1);
        comprobar(); // forzada, pero dentro de la pausa tras el fallo
        assertEquals("", eventos());
        // Once the pause is over, r2 offers version 1, which equals the installed version, so no
        // download is queued.
        pasar(OtaPolicy.FOREGROUND_TICK_MS);
        assertTrue(eventos().contains("-> UP_TO_DATE"));
        assertEquals(0, dm().getRequestCount());

        publicar("r2", 2);
        publicar("github", 2);
        // Both sources offer version 2; the tie picks R2 and queues exactly one request.
        comprobar();
        assertTrue(eventos().contains("-> DOWNLOAD_R2"));
        assertEquals(1, dm().getRequestCount());
    }

    @Test
    public void descargaAtascadaSeOlvidaYLaOfertaEsperaPermisoYPausa() throws Exception {
        publicar("github", 2);
        arrancar();
        // Sin el permiso de instalar (Robolectric no lo repone entre pruebas).
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        ShadowDownloadManager.ShadowRequest rq = Shadow.extract(
                dm().getRequest(a.getSharedPreferences("actualizacion", 0).getLong("descarga", -1)));
        rq.setStatus(DownloadManager.STATUS_RUNNING);
        // Marking the request as running and moving the clock past RUNNING_STALE_MS makes the app
        // forget the stuck download and count a failure; one more tick queues it again.
        pasar(OtaPolicy.RUNNING_STALE_MS + OtaPolicy.FOREGROUND_TICK_MS);
        String ev = eventos();
        assertTrue(ev, ev.contains("RUNNING -> FORGET_RETRY") && ev.contains("fallo 1"));
        assertEquals(0, dm().getRequestCount());
        pasar(OtaPolicy.FOREGROUND_TICK_MS);
        assertEquals(1, dm().getRequestCount());

        host("descarga_termina");
        comprobar();
        ev = eventos();
        // The download is done but installing is not allowed, so the offer waits and no dialog
        // appears.
        assertTrue(ev, ev.contains("oferta aplazada: sin permiso para instalar paquetes"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        host("permite_instalar");
        comprobar();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(eventos().contains("oferta mostrada"));
        // The tick just after the offer was shown postpones it instead of showing it again; the
        // tick after that shows it again.
        pasar(OtaPolicy.FOREGROUND_TICK_MS);
        ev = eventos();
        assertTrue(ev, ev.contains("oferta aplazada") && !ev.contains("oferta mostrada"));
        pasar(OtaPolicy.FOREGROUND_TICK_MS);
        assertTrue(eventos().contains("oferta mostrada"));
    }
}
