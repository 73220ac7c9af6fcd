package com.talbevan.alejandra;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * «Actualizacion»: la actualización propia de la app con las reglas de {@link OtaPolicy} y el
 * registro de {@link OtaLog}. Al pasar a primer plano, y cada FOREGROUND_TICK_MS mientras siga
 * ahí, consulta las dos fuentes (R2 y GitHub: urlR2 y urlGithub en la sección del plugin de
 * capacitor.config.json), que sirven el mismo manifiesto {"versionCode", "apk"} (el apk puede ir
 * relativo al manifiesto); descarga con DownloadManager, ofrece la versión nueva e instala por el
 * FileProvider de res/xml/file_paths. La web fuerza la consulta y recoge el registro.
 */
@CapacitorPlugin(name = "Actualizacion")
public class ActualizacionPlugin extends Plugin {
    private static final String PREFS = "actualizacion";
    private static final String APK = "alejandra.apk";

    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::enPrimerPlano;
    private OtaLog log;

    @Override
    public void load() {
        log = new OtaLog(prefs());
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private DownloadManager dm() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private File apk() {
        return new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK);
    }

    @Override
    protected void handleOnResume() {
        enPrimerPlano();
    }

    @Override
    protected void handleOnPause() {
        principal.removeCallbacks(tick);
    }

    private void enPrimerPlano() {
        getBridge().execute(() -> revisar(false));
        principal.postDelayed(tick, OtaPolicy.FOREGROUND_TICK_MS);
    }

    // --- métodos expuestos a la web ---

    /** Fuerza la consulta y la oferta (force = true); la pausa tras fallos sigue valiendo. */
    @PluginMethod
    public void comprobar(PluginCall call) {
        revisar(true);
        call.resolve();
    }

    /** Entrega los eventos aún no enviados (y los da por enviados) con el anillo completo. */
    @PluginMethod
    public void registro(PluginCall call) {
        JSObject r = new JSObject();
        r.put("eventos", new JSArray(log.takeUnsent()));
        r.put("anillo", new JSArray(log.ring()));
        call.resolve(r);
    }

    // --- en el hilo de tareas del puente ---

    /** Con una descarga pendiente, la atiende; si no, consulta las fuentes cuando las reglas dejan. */
    private void revisar(boolean forzar) {
        SharedPreferences p = prefs();
        long ahora = System.currentTimeMillis();
        long id = p.getLong("descarga", -1);
        if (id >= 0) {
            pendiente(id, ahora, forzar);
            return;
        }
        if (!OtaPolicy.shouldCheck(ahora, p.getLong("consulta", 0), p.getLong("intento", 0), forzar)
                || !OtaPolicy.retryAllowed(ahora, p.getLong("fallo", 0), p.getInt("fallos", 0))) return;
        p.edit().putLong("intento", ahora).apply();
        try {
            JSONObject r2 = manifiesto("r2", getConfig().getString("urlR2"));
            JSONObject gh = manifiesto("github", getConfig().getString("urlGithub"));
            long actual = PackageInfoCompat.getLongVersionCode(getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0));
            OtaPolicy.Decision d = OtaPolicy.choose(actual, r2.optLong("versionCode"), gh.optLong("versionCode"));
            log.i("consulta: instalada " + actual + " -> " + d);
            if (d == OtaPolicy.Decision.NO_SOURCE) {
                fallo(ahora);
                return;
            }
            if (d != OtaPolicy.Decision.UP_TO_DATE) {
                descargar((d == OtaPolicy.Decision.DOWNLOAD_R2 ? r2 : gh).getString("apk"), ahora);
            }
            p.edit().putLong("consulta", ahora).putInt("fallos", 0).apply();
        } catch (Exception e) {
            log.i("consulta fallida: " + e);
            fallo(ahora);
        }
    }

    /** El manifiesto de una fuente, con el apk como dirección absoluta; vacío si no contesta. */
    private JSONObject manifiesto(String fuente, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(15_000);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            } finally {
                c.disconnect();
            }
            JSONObject m = new JSONObject(b.toString("UTF-8"));
            m.put("apk", new URL(new URL(url), m.getString("apk")).toString());
            log.i(fuente + ": versión " + m.optLong("versionCode"));
            return m;
        } catch (Exception e) {
            log.i(fuente + ": sin respuesta (" + e + ")");
            return new JSONObject();
        }
    }

    private void fallo(long ahora) {
        int n = prefs().getInt("fallos", 0) + 1;
        prefs().edit().putLong("fallo", ahora).putInt("fallos", n).apply();
        log.i("fallo " + n + ": nueva consulta en " + OtaPolicy.retryDelay(n) / OtaPolicy.MIN + " min");
    }

    private void descargar(String url, long ahora) {
        apk().delete();
        long id = dm().enqueue(new DownloadManager.Request(Uri.parse(url))
                .setTitle(getContext().getString(R.string.app_name))
                .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, APK));
        prefs().edit().putLong("descarga", id).putLong("descargaDesde", ahora).apply();
        log.i("descarga " + id + " en cola: " + url);
    }

    private OtaPolicy.DlState estado(long id) {
        try (Cursor c = dm().query(new DownloadManager.Query().setFilterById(id))) {
            if (!c.moveToFirst()) return OtaPolicy.DlState.GONE;
            switch (c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL: return OtaPolicy.DlState.DONE;
                case DownloadManager.STATUS_FAILED: return OtaPolicy.DlState.FAILED;
                case DownloadManager.STATUS_RUNNING: return OtaPolicy.DlState.RUNNING;
                default: return OtaPolicy.DlState.WAITING; // pendiente o en pausa
            }
        }
    }

    private void pendiente(long id, long ahora, boolean forzar) {
        OtaPolicy.DlState e = estado(id);
        OtaPolicy.Pending q = OtaPolicy.pending(e, prefs().getLong("descargaDesde", 0), ahora);
        log.i("descarga " + id + ": " + e + " -> " + q);
        if (q == OtaPolicy.Pending.READY) {
            ofrecer(ahora, forzar);
        } else if (q != OtaPolicy.Pending.WAIT) {
            if (q == OtaPolicy.Pending.FORGET_RETRY) fallo(ahora);
            dm().remove(id);
            prefs().edit().remove("descarga").apply();
        }
    }

    private void ofrecer(long ahora, boolean forzar) {
        // setupDone: el código no dice qué «configuración» es; se toma lo que la app sabe de sí
        // misma: que tiene permiso para instalar paquetes (canRequestPackageInstalls, Android 8+).
        boolean setup = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
        if (!OtaPolicy.shouldOffer(ahora, prefs().getLong("oferta", 0), setup, forzar)) {
            log.i("oferta aplazada" + (setup ? "" : ": sin permiso para instalar paquetes"));
            return;
        }
        prefs().edit().putLong("oferta", ahora).apply();
        log.i("oferta mostrada");
        getBridge().executeOnMainThread(() -> new AlertDialog.Builder(getActivity())
                .setTitle("Actualización disponible")
                .setMessage("Hay una versión nueva de Alejandra. ¿Instalarla ahora?")
                .setPositiveButton("Instalar", (d, b) -> instalar())
                .setNegativeButton("Más tarde", (d, b) -> log.i("oferta rechazada"))
                .show());
    }

    private void instalar() {
        prefs().edit().remove("descarga").apply();
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk());
        log.i("instalación: " + uri);
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
