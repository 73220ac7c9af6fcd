package com.talbevan.alejandra.ar;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Buffer circular de diagnóstico del flujo AR.
 *
 * <p>Guarda hasta {@value #MAX_LINEAS} líneas en memoria (al llenarse se descartan las más
 * antiguas), las saca también a logcat y las anexa a un archivo privado de la app
 * ({@code filesDir}) que se conserva entre reinicios. Ante una excepción no capturada se vuelca
 * el buffer con la pila del fallo al archivo.
 */
public final class ArLog {

    public static final String TAG = "ReplAR";
    /** Capacidad del buffer circular en memoria. */
    public static final int MAX_LINEAS = 500;
    static final String NOMBRE_ARCHIVO = "repl_ar_log.txt";
    /** Tope del archivo: por encima se reescribe con el buffer como fuente. */
    static final int MAX_BYTES_ARCHIVO = 160 * 1024;
    /** Longitud máxima de una línea; las más largas se recortan con "~". */
    static final int MAX_CARACTERES_LINEA = 110;

    /**
     * The capacity is MAX_LINEAS + 1 because each line is added before the oldest is removed.
     */
    private static final ArrayDeque<String> BUFFER = new ArrayDeque<>(MAX_LINEAS + 1);
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat HORA = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /** Un hilo DEMONIO serial para el I/O a archivo: nunca bloquea a quien loguea. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ReplAR-log");
        // A daemon thread does not keep the JVM alive once it is the only thread left.
        t.setDaemon(true);
        return t;
    });

    private static volatile File archivo = null;
    private static boolean handlerInstalado = false;

    private ArLog() {}

    /** Fija el archivo de la sesión (idempotente, barato). Llamar antes de loguear. */
    public static void init(Context ctx) {
        if (ctx != null && archivo == null)
            archivo = new File(ctx.getApplicationContext().getFilesDir(), NOMBRE_ARCHIVO);
    }

    /** Añade una línea (sale también a logcat). Seguro desde cualquier hilo; el archivo lo anexa el hilo de I/O. */
    public static void d(String msg) {
        String linea = formatear(msg);
        try {
            Log.d(TAG, linea);
        } catch (RuntimeException ignorada) {
            // logcat no disponible: el buffer sigue registrando.
        }
        synchronized (LOCK) {
            BUFFER.addLast(linea);
            while (BUFFER.size() > MAX_LINEAS) BUFFER.removeFirst();
        }
        // archivo is read once into a local, so the queued task uses the same file even if init
        // runs meanwhile. Until init runs, nothing is written.
        final File f = archivo;
        if (f == null) return;
        IO.execute(() -> anexar(f, linea));
    }

    /** Anexa un fallo: línea con la marca ERROR y, si hay excepción, hasta 13 líneas de su pila. */
    public static void e(String contexto, Throwable t) {
        d("ERROR " + contexto + (t != null ? " -- " + t : ""));
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String[] pila = sw.toString().split("\n");
            // Index 0 of the trace is the exception itself, which the ERROR line already shows. i
            // < 14 keeps at most 13 frames.
            for (int i = 1; i < pila.length && i < 14; i++)
                d("  " + pila[i].trim());
        }
    }

    /** Empieza la sesión: VACÍA el buffer y lo rellena con el archivo pendiente de una sesión anterior. */
    public static void iniciarSesion() {
        synchronized (LOCK) {
            BUFFER.clear();
        }
        final File f = archivo;
        if (f == null) return;
        try {
            // The executor runs tasks in order on a single thread. Waiting for an empty task
            // therefore means every earlier write has finished before the file is read.
            IO.submit(() -> {}).get(); // espera a que terminen las escrituras pendientes
            if (!f.exists()) return;
            java.util.List<String> lineas = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            synchronized (LOCK) {
                for (String l : lineas) if (!l.isEmpty()) BUFFER.addLast(l);
                while (BUFFER.size() > MAX_LINEAS) BUFFER.removeFirst();
            }
            // The marker line goes through d, so it is also appended to the file.
            if (!lineas.isEmpty())
                d("--- lineas de una sesion anterior sin entregar (arriba) ---");
        } catch (Exception ignorada) {
            // archivo ilegible: la sesión arranca igual sin contexto previo.
        }
    }

    /** Copia instantánea del buffer. */
    public static List<String> snapshot() {
        synchronized (LOCK) {
            return new ArrayList<>(BUFFER);
        }
    }

    /** Borra el archivo en el hilo de I/O (el buffer en memoria no se toca). Seguro desde cualquier hilo. */
    public static void borrarArchivo() {
        final File f = archivo;
        if (f == null) return;
        IO.execute(() -> {
            try {
                java.nio.file.Files.deleteIfExists(f.toPath());
            } catch (Exception ignorada) {
            }
        });
    }

    /** Lee las líneas del archivo pendiente, lo BORRA y devuelve como mucho las últimas {@value #MAX_LINEAS}. */
    public static List<String> leerPendienteYBorrar() {
        List<String> out = new ArrayList<>();
        final File f = archivo;
        if (f == null) return out;
        try {
            // This is the same wait as in iniciarSesion: queued appends land before the file is
            // read and deleted.
            IO.submit(() -> {}).get(); // espera a que terminen las escrituras pendientes
            if (f.exists()) {
                for (String l : java.nio.file.Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                    if (!l.isEmpty()) out.add(l);
                java.nio.file.Files.deleteIfExists(f.toPath());
            }
        } catch (Exception ignorada) {
        }
        // Example: 620 lines in the file give exceso 120, so the last 500 are returned.
        int exceso = out.size() - MAX_LINEAS;
        return exceso > 0 ? new ArrayList<>(out.subList(exceso, out.size())) : out;
    }

    /**
     * Vuelca buffer + línea CRASH + hasta 23 líneas de la pila al archivo, reescribiéndolo.
     * Síncrono y sin lanzar nunca, porque el proceso muere justo después.
     */
    public static void volcarCrash(Thread hilo, Throwable causa) {
        try {
            StringWriter sw = new StringWriter();
            if (causa != null) causa.printStackTrace(new PrintWriter(sw));
            java.util.List<String> out = new ArrayList<>(snapshot());
            out.add(formatear("CRASH hilo=" + (hilo != null ? hilo.getName() : "?") + " -- " + causa));
            String[] pila = sw.toString().split("\n");
            // This starts at 1 for the same reason as in e, and i < 24 keeps at most 23 frames.
            for (int i = 1; i < pila.length && i < 24; i++)
                out.add(formatear("  " + pila[i].trim()));
            final File f = archivo;
            if (f == null) return;
            // The file is overwritten, not appended, with the in-memory buffer plus the crash
            // lines. The write happens on the calling thread because the process ends right after.
            try (OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(f, false), StandardCharsets.UTF_8)) {
                for (String l : out) w.write(l + "\n");
            }
        } catch (Throwable ignorada) { /* no hay a dónde reportarlo ya */ }
    }

    /**
     * Instala (una vez por proceso) un handler de excepciones no capturadas que vuelca el log y
     * después pasa el fallo al handler previo.
     */
    public static synchronized void instalarHandlerCrash(Context ctx) {
        init(ctx);
        if (handlerInstalado) return;
        // The flag is guarded by the synchronized method, so concurrent calls install only one
        // handler.
        handlerInstalado = true;
        final Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, causa) -> {
            volcarCrash(hilo, causa);
            if (previo != null) previo.uncaughtException(hilo, causa); // cadena: el crash sigue su curso
        });
    }

    // ───── impl ─────

    static String formatear(String msg) {
        // Line breaks become spaces so each message is exactly one line of the file. A
        // 130-character message keeps its first 109 characters plus "~".
        String l = msg == null ? "null" : msg.replace('\n', ' ').replace('\r', ' ');
        if (l.length() > MAX_CARACTERES_LINEA) l = l.substring(0, MAX_CARACTERES_LINEA - 1) + '~';
        // SimpleDateFormat is not thread-safe, so calls from different threads are serialized on
        // it.
        synchronized (HORA) {
            return HORA.format(new Date()) + " " + l;
        }
    }

    private static void anexar(File f, String linea) {
        try {
            // Above 160 KiB the whole file is replaced by the buffer up to this line, which d adds
            // before queueing the write; the lines after it still have their own writes queued.
            if (f.length() > MAX_BYTES_ARCHIVO) {
                // Truncado: el buffer (≤500 líneas) sustituye el archivo entero.
                List<String> buffer = snapshot();
                int hasta = buffer.lastIndexOf(linea);
                try (OutputStreamWriter w = new OutputStreamWriter(
                        new FileOutputStream(f, false), StandardCharsets.UTF_8)) {
                    for (String l : buffer.subList(0, hasta < 0 ? buffer.size() : hasta + 1)) w.write(l + "\n");
                }
                return;
            }
            try (OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
                w.write(linea + "\n");
            }
        } catch (Exception ignorada) {
            // Nunca debe tirar abajo nada de la app.
        }
    }
}
