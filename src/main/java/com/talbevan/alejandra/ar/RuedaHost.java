package com.talbevan.alejandra.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * El {@link RuedaMenu.Host} de la pantalla de AR. Lo que el árbol nombra (la acción de un nodo,
 * el estado de un interruptor, la fuente de una lista, el resumen de un nivel y el texto de una
 * confirmación) se resuelve aquí por su id: cada parte de la pantalla registra los suyos con
 * {@link #accion}, {@link #interruptor}, {@link #fuente}, {@link #resumen} y {@link #mensaje}.
 * Aquí van los ajustes de {@link ArPrefs}, la ayuda y salir.
 */
final class RuedaHost implements RuedaMenu.Host {

    /** El árbol de la rueda, sin recursos de Android. */
    static final String ASSET = "ar/rueda.json";

    /** Recibe {@code ""}, {@code "ok"} o el id de la opción; responde como lee RuedaMenu.procesar. */
    interface Accion { String ejecutar(String arg); }
    /** Las opciones de una lista; {@code ctx} es la opción que llevó a ella, o "". */
    interface Fuente { List<RuedaMenu.Opcion> lista(String ctx); }

    final RuedaMenu menu;
    private final Activity actividad;
    private final ArPrefs prefs;
    private final RuedaArbol arbol;
    private final RuedaSonidos sonidos;
    private final Map<String, Accion> acciones = new HashMap<>();
    private final Map<String, BooleanSupplier> estados = new HashMap<>();
    private final Map<String, Fuente> fuentes = new HashMap<>();
    private final Map<String, Supplier<String>> resumenes = new HashMap<>();
    private final Map<String, Supplier<String>> mensajes = new HashMap<>();

    RuedaHost(Activity actividad, ArPrefs prefs, RuedaArbol arbol, RuedaView vista, Runnable salir) {
        this.actividad = actividad;
        this.prefs = prefs;
        this.arbol = arbol;
        vista.setVibracion(prefs.vibracion);
        sonidos = new RuedaSonidos(prefs.factorVolumen());
        menu = new RuedaMenu(arbol, vista, this);
        interruptor("sonido", () -> prefs.sonido, v -> prefs.sonido = v);
        interruptor("vibracion", () -> prefs.vibracion, v -> { prefs.vibracion = v; vista.setVibracion(v); });
        interruptor("guia_pasos", () -> prefs.guiaPasos, v -> prefs.guiaPasos = v);
        interruptor("estabilidad", () -> prefs.estabilidad, v -> prefs.estabilidad = v);
        resumen("mas", () -> "Sonido " + siNo(prefs.sonido) + " · vibración " + siNo(prefs.vibracion));
        accion("ayuda", arg -> { alAyuda(); return null; });
        mensaje("salir", () -> "Se cierra el replanteo y las rutas vuelven a la web.");
        accion("salir", arg -> { salir.run(); return null; });
    }

    /** Lee el árbol del asset {@link #ASSET}, que va con la app: si falta o no se lee, es un fallo del build. */
    static RuedaArbol cargarArbol(Context c) {
        try (InputStream in = c.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return RuedaArbol.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(ASSET, e);
        }
    }

    void accion(String id, Accion a) { acciones.put(id, a); }
    void fuente(String id, Fuente f) { fuentes.put(id, f); }
    void resumen(String nodo, Supplier<String> s) { resumenes.put(nodo, s); }
    void mensaje(String clave, Supplier<String> s) { mensajes.put(clave, s); }

    /** Un interruptor: su estado y la acción del mismo nombre, que lo invierte y repinta la rueda. */
    void interruptor(String clave, BooleanSupplier estado, Consumer<Boolean> poner) {
        estados.put(clave, estado);
        accion(clave, arg -> { poner.accept(!estado.getAsBoolean()); return "="; });
    }

    private static String siNo(boolean b) { return b ? "sí" : "no"; }

    /** Al cerrar la pantalla. */
    void liberar() { sonidos.liberar(); }

    @Override public boolean estado(String clave) {
        BooleanSupplier e = estados.get(clave);
        return e != null && e.getAsBoolean();
    }

    @Override public String resumen(String clave) {
        Supplier<String> s = resumenes.get(clave);
        return s == null ? "" : s.get();
    }

    @Override public String mensaje(String clave) {
        Supplier<String> s = mensajes.get(clave);
        return s == null ? "" : s.get();
    }

    @Override public String ejecutar(String accion, String arg) {
        Accion a = acciones.get(accion);
        if (a == null) { aviso("No disponible ahora."); return null; }
        return a.ejecutar(arg);
    }

    @Override public List<RuedaMenu.Opcion> lista(String fuente, String ctx) {
        Fuente f = fuentes.get(fuente);
        return f == null ? new ArrayList<>() : f.lista(ctx);
    }

    @Override public void alElegirItem() { if (prefs.sonido) sonidos.elegir(); }
    @Override public void alCambiarEnfoque() { if (prefs.sonido) sonidos.tic(); }
    @Override public void aviso(String texto) { Toast.makeText(actividad, texto, Toast.LENGTH_SHORT).show(); }
    @Override public void log(String texto) { ArLog.d(texto); }
    @Override public void alCerrar() { }

    /** La tarjeta de ayuda: los pasos del árbol, cada uno con su icono. */
    @Override public void alAyuda() {
        LinearLayout l = new LinearLayout(actividad);
        l.setOrientation(LinearLayout.VERTICAL);
        int dp = Math.round(actividad.getResources().getDisplayMetrics().density);
        l.setPadding(20 * dp, 8 * dp, 20 * dp, 0);
        for (RuedaArbol.Paso p : arbol.pasos) {
            TextView t = new TextView(actividad);
            t.setText(p.titulo + "\n" + p.texto);
            t.setPadding(0, 8 * dp, 0, 8 * dp);
            RuedaIcono icono = new RuedaIcono(p.id, p.icono, RuedaView.ACENTO);
            icono.setBounds(0, 0, 24 * dp, 24 * dp);
            t.setCompoundDrawables(icono, null, null, null);
            t.setCompoundDrawablePadding(12 * dp);
            l.addView(t);
        }
        ScrollView s = new ScrollView(actividad);
        s.addView(l);
        new AlertDialog.Builder(actividad).setTitle("Ayuda de replanteo AR").setView(s)
                .setPositiveButton("Entendido", null).show();
    }

    /** Pide el texto de búsqueda y filtra la lista mostrada. */
    @Override public void alBuscar() {
        EditText q = new EditText(actividad);
        q.setSingleLine(true);
        q.setInputType(InputType.TYPE_CLASS_TEXT);
        q.setHint("Palabras a buscar");
        new AlertDialog.Builder(actividad).setTitle("Buscar en esta lista").setView(q)
                .setPositiveButton("Buscar", (d, w) -> menu.setFiltro(q.getText().toString()))
                .setNeutralButton("Ver todo", (d, w) -> menu.setFiltro(""))
                .show();
    }
}
