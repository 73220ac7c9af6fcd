package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Catálogo de materiales y selección de medidas. Lógica PURA (sin android.*): el parseo JSON vive
 * en {@link ArCatalogoJson}; aquí quedan la búsqueda, las opciones de medida, la selección y la
 * etiqueta visible.
 */
final class ArCatalogo {

    /** Un material con su nombre visible y sus medidas. */
    static final class Elem {
        final String key, nombre, icono;
        final int[] anchos, diametros;
        final String[] variantes;
        final int anchoRegla;
        final boolean montajes;
        // Montajes que admite el producto y su montaje por defecto. Vacíos = sin dato.
        final String[] montajesKeys; final String montajeDefault;
        // Separación del montaje en mm; 0 = sin dato.
        final int sepColgadoMm;
        // Ctor sin datos de montaje (lo usa la fila sintética de {@link #ofrecibles}).
        Elem(String key, String nombre, String icono, int[] anchos, int[] diametros,
             String[] variantes, int anchoRegla, boolean montajes) {
            this(key, nombre, icono, anchos, diametros, variantes, anchoRegla, montajes, null, null, 0);
        }
        Elem(String key, String nombre, String icono, int[] anchos, int[] diametros,
             String[] variantes, int anchoRegla, boolean montajes,
             String[] montajesKeys, String montajeDefault, int sepColgadoMm) {
            // Null arrays and strings become empty here, so the rest of the code can iterate and
            // call isEmpty without null checks.
            this.montajesKeys = montajesKeys != null ? montajesKeys : new String[0];
            this.montajeDefault = montajeDefault != null ? montajeDefault : "";
            this.sepColgadoMm = sepColgadoMm;
            this.key = key;
            // A null or empty name falls back to the key.
            this.nombre = nombre == null || nombre.isEmpty() ? key : nombre;
            this.icono = icono == null ? "" : icono;
            this.anchos = anchos != null ? anchos : new int[0];
            this.diametros = diametros != null ? diametros : new int[0];
            this.variantes = variantes != null ? variantes : new String[0];
            this.anchoRegla = anchoRegla;
            this.montajes = montajes;
        }
    }

    private ArCatalogo() {}

    /** ¿Hay medidas para mostrar chips? Con false no hay nada que elegir. */
    static boolean tieneMedidas(Elem el) {
        return el != null && (el.anchos.length > 0 || el.diametros.length > 0 || el.variantes.length > 0);
    }

    /**
     * Los materiales que se pueden ofrecer: el catálogo recibido tal cual, más al principio un
     * elemento SINTÉTICO cuando la clave del producto no aparece en esa lista, para que su
     * etiqueta siempre resuelva.
     */
    static List<ArCatalogo.Elem> ofrecibles(
            List<ArCatalogo.Elem> catalogo, String productoClave) {
        // The list is copied so that adding the synthetic row never changes the caller's list.
        List<ArCatalogo.Elem> comunes = new ArrayList<>(catalogo);
        if (productoClave != null && buscar(comunes, productoClave) == null)
            comunes.add(0, new Elem(productoClave, productoClave, "", null, null, null, 0, false));
        return comunes;
    }

    static Elem buscar(List<Elem> c, String key) {
        if (key == null) return null;
        // This calls e.key.equals, so every element in the list needs a non-null key. parse and
        // ofrecibles only add non-null keys.
        for (Elem e : c) if (e.key.equals(key)) return e;
        return null;
    }

    /**
     * Una opción de medida: ANCHO/DIÁMETRO (por mm) o una VARIANTE (por texto). {@link #campo}
     * indica cuál; {@link #etiqueta} es el texto visible.
     */
    static final class Opcion {
        final String campo;
        final int mm;
        final String variante;
        final String etiqueta;
        Opcion(String campo, int mm, String variante, String etiqueta) {
            this.campo = campo; this.mm = mm; this.variante = variante; this.etiqueta = etiqueta;
        }
    }

    /** Selección actual: material, variante y medidas elegidas. */
    static final class Sel {
        final String key, variante;
        final int ancho, diametro;
        Sel(String key, String variante, int ancho, int diametro) {
            this.key = key; this.variante = variante; this.ancho = ancho; this.diametro = diametro;
        }
    }

    /** Opciones de medida del material: variantes, anchos y diámetros, en ese orden. */
    static List<Opcion> medidas(Elem el) {
        List<Opcion> l = new ArrayList<>();
        if (el == null) return l;
        for (String v : el.variantes) l.add(new Opcion("variante", 0, v, v));
        for (int a : el.anchos) l.add(new Opcion("ancho_mm", a, null, a + " mm"));
        // Options keep this order: variants, then widths, then diameters. indiceActual returns
        // positions in this list.
        for (int d : el.diametros) l.add(new Opcion("diametro_mm", d, null, "Ø" + d + " mm"));
        return l;
    }

    private static boolean contiene(int[] arr, int v) {
        for (int x : arr) if (x == v) return true;
        return false;
    }

    /**
     * Selección inicial: la primera variante; ancho y diámetro = la medida de regla del producto
     * si está en su lista, si no la primera (0 si no hay lista).
     */
    static Sel porDefecto(Elem el) {
        // el must not be null. anchoRegla is tested against both lists: with anchoRegla 200,
        // anchos {100, 200} selects 200, while {100, 300} selects 100.
        String variante = el.variantes.length > 0 ? el.variantes[0] : null;
        int anchoMm = el.anchos.length == 0 ? 0
                : contiene(el.anchos, el.anchoRegla) ? el.anchoRegla : el.anchos[0];
        int diamMm = el.diametros.length == 0 ? 0
                : contiene(el.diametros, el.anchoRegla) ? el.anchoRegla : el.diametros[0];
        return new Sel(el.key, variante, anchoMm, diamMm);
    }

    /** Al cambiar de material SOLO se reutiliza una medida que exista en el nuevo material. */
    static Sel cambiarMaterial(Sel anterior, Elem nuevo) {
        Sel def = porDefecto(nuevo);
        int ancho = def.ancho, diam = def.diametro;
        if (anterior != null) {
            // 0 means no measure, so only a real previous measure that exists in the new lists is
            // kept. The variant always resets to the new material's first.
            if (anterior.ancho > 0 && contiene(nuevo.anchos, anterior.ancho)) ancho = anterior.ancho;
            if (anterior.diametro > 0 && contiene(nuevo.diametros, anterior.diametro)) diam = anterior.diametro;
        }
        return new Sel(nuevo.key, def.variante, ancho, diam);
    }

    /** Aplica una opción elegida a la selección, según su campo. */
    static Sel aplicar(Sel s, Opcion o) {
        if ("variante".equals(o.campo)) return new Sel(s.key, o.variante, s.ancho, s.diametro);
        if ("ancho_mm".equals(o.campo)) return new Sel(s.key, s.variante, o.mm, s.diametro);
        // Any campo other than variante or ancho_mm is treated as a diameter.
        return new Sel(s.key, s.variante, s.ancho, o.mm); // diametro_mm
    }

    /** Índice del chip que corresponde a la selección (para marcar el seleccionado), o -1. */
    static int indiceActual(List<Opcion> op, Sel s) {
        for (int i = 0; i < op.size(); i++) {
            Opcion o = op.get(i);
            // A measure match wins over a variant match, and among equal matches the first option
            // wins.
            if (("ancho_mm".equals(o.campo) && o.mm == s.ancho)
                    || ("diametro_mm".equals(o.campo) && o.mm == s.diametro)) return i;
        }
        for (int i = 0; i < op.size(); i++) { // sin medida coincidente: por variante
            Opcion o = op.get(i);
            if ("variante".equals(o.campo) && o.variante != null && o.variante.equals(s.variante)) return i;
        }
        return -1;
    }

    /** Nombre visible: el del material más la variante y las medidas elegidas. */
    static String etiqueta(Elem el, Sel s) {
        // Example: nombre "X", variante "V", ancho 200 and diametro 0 give "X · V · 200 mm". Zero
        // measures and a null variant are left out.
        StringBuilder out = new StringBuilder(el == null ? s.key : el.nombre);
        if (s.variante != null) out.append(" · ").append(s.variante);
        if (s.ancho > 0) out.append(" · ").append(s.ancho).append(" mm");
        // Locale.US keeps ASCII digits whatever the device locale.
        if (s.diametro > 0) out.append(String.format(Locale.US, " · Ø%d mm", s.diametro));
        return out.toString();
    }

    /** Configuración de la selección (delegada en {@link ArMateriales#config}). */
    static ArMateriales.Cfg config(Sel s, String montaje, double alturaM, String varilla) {
        return ArMateriales.config(s.key, s.ancho, s.diametro, montaje, alturaM, varilla);
    }
}
