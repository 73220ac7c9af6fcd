/*
 * Shows a floating tool panel with four parts: a header with close or back, a title and help; a
 * card with location, material and range text plus −2/+2 cm buttons; a wheel of option buttons
 * around a central choose button; and previous, search and next buttons. A caller loads a level
 * with mostrarNivel or refrescar, which replace the shared items list. The focus position rot
 * moves through girar, and actualizar then rewrites the detail line and has Disco rebuild its
 * buttons. Choices, focus changes and navigation leave through Oyente. In landscape, onMeasure
 * moves the header, card and detail line into a second scroll panel at the right edge. Disco lays
 * its buttons out on a circle, or as a stacked list when the panel is narrow or the font scale is
 * large, taking angles and sizes from RuedaLogic and RuedaDisposicion.
 */
package com.talbevan.alejandra.ar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class RuedaView extends FrameLayout implements RuedaPantalla {
    /**
     * Opaque ARGB colours shared by the panels, text, buttons and the wheel drawing.
     */
    static final int FONDO = 0xFF171D21; static final int PANEL = 0xFF222B30;
    static final int BORDE = 0xFF435058; static final int ACENTO = 0xFFFFAD70;
    static final int TEXTO = 0xFFF4F6F7; static final int SECUNDARIO = 0xFFBCC8CE;

    /**
     * Only alElegir, alAtras, alCerrar and alAyuda must be implemented; focus changes and search
     * default to doing nothing.
     */
    interface Oyente { void alElegir(Item i); default void alCambiarEnfoque() {} default void alBuscar() {} void alAtras(); void alCerrar(); void alAyuda(); }
    static final class Item {
        /**
         * id, icono, nombre and color are fixed at construction, while detalle and the three flags
         * are set afterwards through the chained setters below.
         */
        final String id, icono, nombre; final int color; String detalle = ""; boolean activo, atenuado, entra;
        Item(String id, String icono, String nombre, String colorHex) { this.id = id; this.icono = icono == null ? "" : icono; this.nombre = nombre == null ? "" : nombre; this.color = parseHex(colorHex); }
        /**
         * A leading '#' is dropped and an 8-digit value loses its first two digits, so alpha is
         * always forced opaque; "#80FF0000" becomes 0xFFFF0000. A null or unparsable value falls
         * back to the fixed grey.
         */
        static int parseHex(String hex) { try { String h = hex.startsWith("#") ? hex.substring(1) : hex; if (h.length() == 8) h = h.substring(2); return 0xFF000000 | (int) Long.parseLong(h, 16); } catch (Exception ignored) { return 0xFF475569; } }
        Item detalle(String v) { detalle = v == null ? "" : v; return this; }
        Item activo(boolean v) { activo = v; return this; }
        Item atenuado(boolean v) { atenuado = v; return this; }
        Item entra(boolean v) { entra = v; return this; }
    }
    /**
     * Options of the level currently shown. mostrarNivel and refrescar replace it, and actualizar
     * and Disco read it by index.
     */
    private final List<Item> items = new ArrayList<>();
    private final ScrollView panel, panelLateral; private final LinearLayout contenido, lateral, cabecera, paginacion, ficha;
    private final Disco disco; private final TextView titulo, contexto, material, alcance, detalle; private final Button atras, buscar, bajar, subir;
    /**
     * rot is the focus position passed to RuedaLogic. enRaiz decides whether the header button
     * closes the tool or goes back one level.
     */
    private Oyente oyente; private float rot; private boolean vibracion = true, dosColumnas; private Runnable alBajar, alSubir; private String fichaClave = ""; private boolean enRaiz = true;
    /**
     * Vertical band in pixels that the panels must stay within; Integer.MAX_VALUE for the lower
     * bound means no bottom limit until setEspacio is called.
     */
    private int limiteArriba, limiteAbajo = Integer.MAX_VALUE; private boolean compacto;
    /**
     * Field initializers run right after super(c), so dp() already works in the rest of the
     * constructor.
     */
    private final float densidad = getResources().getDisplayMetrics().density;

    RuedaView(Context c) {
        super(c);
        // Clipping to the outline keeps scrolled content inside the rounded background.
        panel = new ScrollView(c); panel.setElevation(dp(12)); panel.setBackground(superficie(FONDO, 22, BORDE)); panel.setClipToOutline(true);
        contenido = new LinearLayout(c); contenido.setOrientation(LinearLayout.VERTICAL); contenido.setPadding(dp(10), dp(8), dp(10), dp(8)); panel.addView(contenido); addView(panel);
        panelLateral = new ScrollView(c); panelLateral.setBackground(superficie(FONDO, 22, BORDE)); panelLateral.setClipToOutline(true); panelLateral.setElevation(dp(12));
        // The side panel stays hidden until adaptarColumnas switches to two columns.
        lateral = new LinearLayout(c); lateral.setOrientation(LinearLayout.VERTICAL); lateral.setPadding(dp(10), dp(8), dp(10), dp(8)); panelLateral.addView(lateral); panelLateral.setVisibility(GONE); addView(panelLateral);

        // One button serves both roles: at the root it asks the listener to close, otherwise to go
        // back a level.
        cabecera = fila(); atras = boton("Cerrar", "Cerrar herramientas", () -> { if (oyente != null) { if (enRaiz) oyente.alCerrar(); else oyente.alAtras(); } }); cabecera.addView(atras, new LinearLayout.LayoutParams(dp(68), dp(48)));
        titulo = texto(14, TEXTO); titulo.setTypeface(Typeface.DEFAULT_BOLD); titulo.setSingleLine(true); titulo.setEllipsize(TextUtils.TruncateAt.END); titulo.setPadding(dp(8), 0, dp(4), 0); cabecera.addView(titulo, new LinearLayout.LayoutParams(0, dp(48), 1));
        cabecera.addView(boton("?", "Ayuda de replanteo AR", () -> { if (oyente != null) oyente.alAyuda(); }), new LinearLayout.LayoutParams(dp(48), dp(48)));
        contenido.addView(cabecera);

        ficha = new LinearLayout(c); ficha.setOrientation(LinearLayout.VERTICAL); ficha.setPadding(dp(10), dp(8), dp(6), dp(8)); ficha.setBackground(superficie(PANEL, 14, BORDE));
        // With a font scale above 1.4 the adjust row stacks vertically and its buttons become full
        // width and 76 dp tall. The scale is read only once, here.
        LinearLayout fAjuste = fila(); boolean grande = getResources().getConfiguration().fontScale > 1.4f; if (grande) fAjuste.setOrientation(LinearLayout.VERTICAL);
        contexto = texto(13, TEXTO); contexto.setTypeface(Typeface.DEFAULT_BOLD); contexto.setMaxLines(2); fAjuste.addView(contexto, grande ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bajar = boton("−2 cm", "Bajar dos centímetros según el alcance indicado", () -> { if (alBajar != null) alBajar.run(); });
        subir = boton("+2 cm", "Subir dos centímetros según el alcance indicado", () -> { if (alSubir != null) alSubir.run(); });
        fAjuste.addView(bajar, new LinearLayout.LayoutParams(grande ? ViewGroup.LayoutParams.MATCH_PARENT : dp(58), grande ? dp(76) : dp(48)));
        fAjuste.addView(subir, new LinearLayout.LayoutParams(grande ? ViewGroup.LayoutParams.MATCH_PARENT : dp(58), grande ? dp(76) : dp(48))); ficha.addView(fAjuste);
        material = texto(12, SECUNDARIO); material.setMaxLines(2); alcance = texto(12, ACENTO); alcance.setMaxLines(2); ficha.addView(material); ficha.addView(alcance);
        LinearLayout.LayoutParams fichaLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); fichaLp.topMargin = dp(8); contenido.addView(ficha, fichaLp);

        disco = new Disco(c); contenido.addView(disco, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
        detalle = texto(13, TEXTO); detalle.setGravity(Gravity.CENTER); detalle.setMinHeight(dp(48)); detalle.setMaxLines(3); contenido.addView(detalle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paginacion = fila(); paginacion.addView(boton("Anterior", "Enfocar opción anterior", () -> girar(-1)), new LinearLayout.LayoutParams(0, dp(48), 1));
        buscar = boton("Buscar", "Buscar en esta lista", () -> { if (oyente != null) oyente.alBuscar(); }); paginacion.addView(buscar, new LinearLayout.LayoutParams(0, dp(48), 1));
        paginacion.addView(boton("Siguiente", "Enfocar opción siguiente", () -> girar(1)), new LinearLayout.LayoutParams(0, dp(48), 1));
        // Placeholder card text with adjust buttons disabled. The whole view starts hidden until
        // abrir.
        contenido.addView(paginacion); setFicha("Ramal principal", "Material pendiente", "Sin puntos para ajustar", false); setVisibility(GONE);
    }
    private int dp(float v) { return Math.round(v * densidad); }
    private LinearLayout fila() { LinearLayout f = new LinearLayout(getContext()); f.setGravity(Gravity.CENTER_VERTICAL); return f; }
    private TextView texto(float sp, int color) { TextView t = new TextView(getContext()); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    /**
     * A border colour of 0 means no stroke at all.
     */
    private GradientDrawable superficie(int fondo, int radio, int borde) { GradientDrawable d = new GradientDrawable(); d.setColor(fondo); d.setCornerRadius(dp(radio)); if (borde != 0) d.setStroke(dp(1), borde); return d; }
    private Button boton(String t, String desc, Runnable accion) {
        Button b = new Button(getContext()); b.setText(t); b.setTextSize(12); b.setTextColor(TEXTO); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setPadding(dp(4), dp(3), dp(4), dp(3)); b.setContentDescription(desc);
        // The white mask limits the ripple to the rounded shape, while the transparent content
        // leaves the button unfilled.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0xFF53616B), superficie(Color.TRANSPARENT, 10, 0), superficie(Color.WHITE, 10, 0)));
        // The haptic tick fires before the action, and only while vibration is enabled.
        b.setOnClickListener(v -> { if (vibracion) b.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); accion.run(); }); return b;
    }
    void setVibracion(boolean v) { vibracion = v; }
    void setAjustes(Runnable bajar, Runnable subir) { alBajar = bajar; alSubir = subir; }
    /**
     * The four values are joined into a key so repeated identical calls skip rewriting the views.
     * When not anchored, both adjust buttons are disabled and dimmed to 40% alpha.
     */
    void setFicha(String donde, String mat, String textoAlcance, boolean anclado) { String clave = donde + "\n" + mat + "\n" + textoAlcance + anclado; if (clave.equals(fichaClave)) return; fichaClave = clave; contexto.setText(donde); material.setText(mat); alcance.setText(textoAlcance); bajar.setEnabled(anclado); subir.setEnabled(anclado); bajar.setAlpha(anclado ? 1f : .4f); subir.setAlpha(anclado ? 1f : .4f); }
    /**
     * A negative top is stored as 0. Any change triggers a new measure and layout pass.
     */
    void setEspacio(int arriba, int abajo) { if (limiteArriba == arriba && limiteAbajo == abajo) return; limiteArriba = Math.max(0, arriba); limiteAbajo = abajo; requestLayout(); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Columns are settled from the raw spec sizes before super.onMeasure, so children are
        // measured inside their final parents.
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec); adaptarColumnas(width > height); super.onMeasure(widthMeasureSpec, heightMeasureSpec); boolean landscape = getMeasuredWidth() > getMeasuredHeight();
        // Wheel width is capped at 360 dp. In landscape it is about 36% of the width, otherwise
        // the full width less padding and 24 dp; at density 2 and 720 px wide, portrait gives
        // min(720, 672) = 672 px.
        int rueda = landscape ? Math.min(dp(360), Math.round(getMeasuredWidth() * .36f) - getPaddingLeft() - dp(16)) : Math.min(dp(360), getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - dp(24));
        // In portrait the panel must also end above limiteAbajo. The height cap never drops below
        // 96 dp, even when the band is smaller.
        int alturaDisponible = landscape ? getMeasuredHeight() - getPaddingBottom() - dp(16) : Math.min(getMeasuredHeight() - getPaddingBottom(), limiteAbajo); int maxAltura = Math.max(dp(96), alturaDisponible - limiteArriba - dp(8));
        // Compact mode starts below 214 dp of panel width, and Disco is rebuilt only when the mode
        // flips, since button text size and icon side depend on it.
        int ancho = Math.max(dp(144), rueda); boolean nuevoCompacto = ancho - dp(20) < dp(194); if (compacto != nuevoCompacto) { compacto = nuevoCompacto; disco.rellenar(); }
        // List mode gives each visible button a 76 dp row, with at least one row. The wheel
        // otherwise takes the panel width less 20 dp, up to 300 dp; at 672 px and density 2 that
        // is min(600, 632) = 600 px.
        disco.getLayoutParams().height = disco.listaAccesible() ? Math.max(1, disco.botones.size()) * dp(76) : Math.min(dp(300), ancho - dp(20));
        // The panel is remeasured with exactly the computed width, because the height just written
        // into Disco's layout params came after super.onMeasure.
        panel.measure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxAltura, MeasureSpec.AT_MOST));
        // The side panel gets the width left after the main panel and 32 dp of gaps, at most 360
        // dp, and the same top limit as the main panel.
        if (landscape) { int anchoLateral = Math.min(dp(360), getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - ancho - dp(32)); int alturaLateral = Math.max(dp(96), Math.min(getMeasuredHeight(), limiteAbajo) - limiteArriba - dp(8)); panelLateral.measure(MeasureSpec.makeMeasureSpec(anchoLateral, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(alturaLateral, MeasureSpec.AT_MOST)); }
    }

    /**
     * A view can have only one parent, so it is detached before being added elsewhere.
     */
    private void moverA(View vista, LinearLayout destino) { if (vista.getParent() instanceof ViewGroup) ((ViewGroup) vista.getParent()).removeView(vista); destino.addView(vista); }
    private void adaptarColumnas(boolean apaisado) {
        // Returns at once when the mode is unchanged. This keeps every measure pass from
        // reshuffling children and resetting scroll.
        if (apaisado == dosColumnas) return; dosColumnas = apaisado;
        // Only the header, card and detail move to the side; the wheel and the pagination row stay
        // in the main panel.
        if (apaisado) { moverA(cabecera, lateral); moverA(ficha, lateral); moverA(detalle, lateral); panelLateral.setVisibility(VISIBLE); }
        else { contenido.removeAllViews(); lateral.removeAllViews(); contenido.addView(cabecera); contenido.addView(ficha); contenido.addView(disco); contenido.addView(detalle); contenido.addView(paginacion); panelLateral.setVisibility(GONE); }
        // Both scroll positions reset because content order and height just changed.
        panel.scrollTo(0, 0); panelLateral.scrollTo(0, 0);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Landscape pins the main panel 8 dp from the left; portrait centres it horizontally
        // inside the padding.
        boolean landscape = getWidth() > getHeight(); int left = landscape ? getPaddingLeft() + dp(8) : getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - panel.getMeasuredWidth()) / 2;
        // The panel sits on its bottom edge, 8 dp above the limit, but is pushed down so its top
        // never rises above limiteArriba.
        int bottom = landscape ? getHeight() - getPaddingBottom() - dp(8) : Math.min(getHeight() - getPaddingBottom(), limiteAbajo) - dp(8); int top = Math.max(limiteArriba, bottom - panel.getMeasuredHeight()); panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        // The side panel is aligned 12 dp in from the right padding and hangs from limiteArriba.
        if (landscape) { int x = getWidth() - getPaddingRight() - panelLateral.getMeasuredWidth() - dp(12); panelLateral.layout(x, limiteArriba, x + panelLateral.getMeasuredWidth(), limiteArriba + panelLateral.getMeasuredHeight()); }
    }

    @Override public void setOyente(Oyente o) { oyente = o; }
    @Override public boolean abierta() { return getVisibility() == VISIBLE; }
    @Override public float getRot() { return rot; }
    /**
     * At font scales above 1.4 the label shrinks to a single glyph, while the spoken description
     * keeps the full meaning.
     */
    @Override public void setEnRaiz(boolean r) { enRaiz = r; atras.setText(getResources().getConfiguration().fontScale > 1.4f ? (r ? "×" : "‹") : (r ? "Cerrar" : "‹ Atrás")); atras.setContentDescription(r ? "Cerrar herramientas" : "Volver al nivel anterior"); }
    @Override public void abrir() { setVisibility(VISIBLE); panel.scrollTo(0, 0); actualizar(); }
    @Override public void cerrar() { setVisibility(GONE); }
    /**
     * Replaces the level wholesale: the title, a copy of the items, a focus snapped by
     * RuedaLogic.encaje, and search shown only for filterable lists. The title is also announced
     * to accessibility services.
     */
    @Override public void mostrarNivel(String t, String desc, List<Item> datos, float rotacion, int direccion, boolean conFiltro) { titulo.setText(t); titulo.setContentDescription(desc); items.clear(); items.addAll(datos); rot = RuedaLogic.encaje(rotacion); buscar.setVisibility(conFiltro ? VISIBLE : GONE); panel.scrollTo(0, 0); actualizar(); announceForAccessibility(t); }
    /**
     * Rebuilds only when the count or any item's id, name, detail, active or dimmed state differs
     * in order; otherwise the current focus and buttons are left untouched.
     */
    @Override public void refrescar(List<Item> datos) { boolean iguales = items.size() == datos.size(); for (int i = 0; iguales && i < items.size(); i++) { Item a = items.get(i), b = datos.get(i); iguales = a.id.equals(b.id) && a.nombre.equals(b.nombre) && a.detalle.equals(b.detalle) && a.activo == b.activo && a.atenuado == b.atenuado; } if (iguales) return; items.clear(); items.addAll(datos); actualizar(); }

    /**
     * Does nothing on an empty list. Otherwise it stores the focused index for rot plus one step,
     * notifies, ticks, rebuilds the buttons, then animates them from their old angles.
     */
    private void girar(int direction) { if (items.isEmpty()) return; rot = RuedaLogic.enfocado(rot + direction, items.size()); if (oyente != null) oyente.alCambiarEnfoque(); if (vibracion) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); actualizar(); disco.animarPaso(direction); }
    /**
     * Out-of-range indexes, including the -1 used for an empty list, and a missing listener are
     * ignored.
     */
    private void elegir(int index) { if (index < 0 || index >= items.size() || oyente == null) return; oyente.alElegir(items.get(index)); }

    private void actualizar() {
        // The detail line is hidden at the root level. A negative focus index means there are no
        // items.
        detalle.setVisibility(enRaiz ? GONE : VISIBLE); int focused = RuedaLogic.enfocado(rot, items.size());
        // A dimmed item shows "No disponible" in place of its own detail; an empty detail adds no
        // separator.
        if (focused < 0) detalle.setText("Sin opciones en esta lista"); else { Item item = items.get(focused); detalle.setText(item.nombre + (item.atenuado ? " · No disponible" : item.detalle.isEmpty() ? "" : " · " + item.detalle)); }
        // The previous and next row is needed only when there are more items than the wheel shows
        // at once, or when search is offered.
        paginacion.setVisibility(items.size() > RuedaLogic.MAX_VISIBLES || buscar.getVisibility() == VISIBLE ? VISIBLE : GONE); disco.rellenar();
    }

    private final class Disco extends FrameLayout {
        /**
         * botones holds only the buttons for currently visible items, each tagged with its index
         * in items. centro stays as a fixed child.
         */
        private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG); private final Button centro; private final List<Button> botones = new ArrayList<>();
        /**
         * Start point of the current gesture, and whether it has been judged a horizontal turn.
         */
        private float inicioX, inicioY; private boolean gira;
        /**
         * The central button always chooses whichever item is focused at the moment it is pressed.
         */
        Disco(Context c) { super(c); setWillNotDraw(false); centro = boton("Elegir", "Elegir opción enfocada", () -> elegir(RuedaLogic.enfocado(rot, items.size()))); centro.setTextColor(ACENTO); centro.setBackground(new RippleDrawable(ColorStateList.valueOf(BORDE), superficie(FONDO, 100, BORDE), null)); addView(centro); }
        /**
         * List mode whenever the outer view is compact or the font scale exceeds 1.4.
         */
        private boolean listaAccesible() { return compacto || getResources().getConfiguration().fontScale > 1.4f; }
        /**
         * Each button is shifted back by the vector from its new circle position to the one it had
         * at rot minus direction, then slides to zero in 160 ms. The step is skipped in list mode
         * or when animations are turned off.
         */
        void animarPaso(int direction) { if (listaAccesible() || (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled())) return; float radio = getHeight() * .355f; for (Button boton : botones) { int indice = (Integer) boton.getTag(); double anterior = Math.toRadians(RuedaDisposicion.angulo(indice, rot - direction, items.size())), actual = Math.toRadians(RuedaDisposicion.angulo(indice, rot, items.size())); boton.setTranslationX((float) (Math.sin(anterior) - Math.sin(actual)) * radio); boton.setTranslationY((float) (Math.cos(actual) - Math.cos(anterior)) * radio); boton.animate().translationX(0).translationY(0).setDuration(160).start(); } }
        void rellenar() {
            // All item buttons are discarded and rebuilt from scratch, so the tag set below is the
            // only link from a button back to its item.
            for (Button b : botones) removeView(b); botones.clear(); int total = items.size(); for (int i = 0; i < total; i++) {
                if (!RuedaLogic.visible(i, rot, total)) continue; Item op = items.get(i); int position = i;
                // The spoken description adds selected, unavailable or opens-more states;
                // unavailable takes precedence over opening more options.
                Button b = boton(op.nombre, op.nombre + (op.activo ? ", seleccionado" : "") + (op.atenuado ? ", no disponible" : op.entra ? ", abrir opciones" : ""), () -> elegir(position)); b.setTextSize(listaAccesible() ? 14 : 11); b.setMaxLines(2); b.setEllipsize(TextUtils.TruncateAt.END); int focused = RuedaLogic.enfocado(rot, total); b.setTextColor(i == focused ? ACENTO : TEXTO); b.setAlpha(op.atenuado ? .5f : 1f);
                // The icon is accented for the active item or the focused one. It sits beside the
                // text in list mode and above it on the wheel.
                RuedaIcono icono = new RuedaIcono(op.id, op.icono, op.activo || i == RuedaLogic.enfocado(rot, total) ? ACENTO : SECUNDARIO); icono.setBounds(0, 0, dp(22), dp(22)); if (listaAccesible()) b.setCompoundDrawables(icono, null, null, null); else b.setCompoundDrawables(null, icono, null, null); b.setCompoundDrawablePadding(dp(3)); b.setTag(i); botones.add(b); addView(b);
            }
            // With no items the centre reads "Vacío" and is disabled. An item that leads to
            // another level shows "Abrir ›".
            int focused = RuedaLogic.enfocado(rot, total); centro.setEnabled(focused >= 0); centro.setText(focused < 0 ? "Vacío" : items.get(focused).entra ? "Abrir ›" : "Elegir"); centro.setContentDescription(focused < 0 ? "Sin opciones" : "Elegir " + items.get(focused).nombre); centro.setVisibility(listaAccesible() ? GONE : VISIBLE); requestLayout(); invalidate();
        }
        /**
         * In list mode the height is 76 dp per button. On the wheel the height equals the smaller
         * side, button sides come from RuedaDisposicion in dp for at least one visible slot, and
         * the centre takes 29% of that side.
         */
        @Override protected void onMeasure(int ancho, int alto) { if (listaAccesible()) { int W = MeasureSpec.getSize(ancho); setMeasuredDimension(W, botones.size() * dp(76)); for (Button b : botones) b.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(76), MeasureSpec.EXACTLY)); return; } int medida = Math.min(MeasureSpec.getSize(ancho), MeasureSpec.getSize(alto)); setMeasuredDimension(MeasureSpec.getSize(ancho), medida); int visibles = Math.max(1, Math.min(items.size(), RuedaLogic.MAX_VISIBLES)); int lado = Math.round(RuedaDisposicion.objetivo(medida / densidad, visibles) * densidad); for (Button b : botones) b.measure(MeasureSpec.makeMeasureSpec(lado, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lado, MeasureSpec.EXACTLY)); int tamanoCentro = Math.round(medida * .29f); centro.measure(MeasureSpec.makeMeasureSpec(tamanoCentro, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tamanoCentro, MeasureSpec.EXACTLY)); }
        @Override protected void onLayout(boolean cambio, int l, int t, int r, int b) {
            // List mode stacks the buttons top to bottom in full-width 76 dp rows.
            if (listaAccesible()) { int top = 0; for (Button boton : botones) { boton.layout(0, top, getWidth(), top + dp(76)); top += dp(76); } return; }
            // Buttons are centred on a circle of radius 35.5% of the height. Angle 0 is straight
            // up and grows clockwise: 90 places a button right of centre.
            float cx = getWidth() / 2f, cy = getHeight() / 2f; for (Button boton : botones) { int indice = (Integer) boton.getTag(); double rad = Math.toRadians(RuedaDisposicion.angulo(indice, rot, items.size())); int x = Math.round(cx + (float) Math.sin(rad) * getHeight() * .355f - boton.getMeasuredWidth() / 2f), y = Math.round(cy - (float) Math.cos(rad) * getHeight() * .355f - boton.getMeasuredHeight() / 2f); boton.layout(x, y, x + boton.getMeasuredWidth(), y + boton.getMeasuredHeight()); }
            // The centre button is a square sized in onMeasure, centred in the disc.
            int tamano = centro.getMeasuredWidth(); centro.layout(Math.round(cx - tamano / 2f), Math.round(cy - tamano / 2f), Math.round(cx - tamano / 2f) + tamano, Math.round(cy - tamano / 2f) + tamano);
        }
        @Override protected void onDraw(Canvas canvas) {
            // A filled disc of radius 47.5% of the height, with an inner hole radius of 19% for
            // the sectors below.
            if (listaAccesible()) return; float cx = getWidth() / 2f, cy = getHeight() / 2f, externo = getHeight() * .475f, interno = getHeight() * .190f; pintura.setStyle(Paint.Style.FILL); pintura.setColor(PANEL); canvas.drawCircle(cx, cy, externo, pintura);
            // Seven visible slots are drawn as eight sectors. Sector 0 is centred straight up and
            // each leaves a 1° gap per side; with eight, sector 0 runs from -111.5° for 43°. Each
            // ring piece is the outer arc joined to the reversed inner arc.
            int visibles = RuedaLogic.visibles(items.size()); if (visibles == 7) visibles = 8; if (visibles > 0) { float paso = 360f / visibles; for (int i = 0; i < visibles; i++) { Path forma = new Path(); RectF oR = new RectF(cx - externo, cy - externo, cx + externo, cy + externo), iR = new RectF(cx - interno, cy - interno, cx + interno, cy + interno); float a = -90f + i * paso - paso / 2f + 1f, s = paso - 2f; forma.arcTo(oR, a, s); forma.arcTo(iR, a + s, -s); forma.close(); pintura.setColor(i == 0 ? 0xFF49372C : i % 2 == 0 ? 0xFF263137 : 0xFF222C32); canvas.drawPath(forma, pintura); }
                // An accent stroke marks the top sector's outer edge, inset 3° at each end; with
                // eight sectors it starts at -109.5° and spans 39°.
                pintura.setStyle(Paint.Style.STROKE); pintura.setStrokeWidth(dp(2)); pintura.setColor(ACENTO); canvas.drawArc(new RectF(cx - externo, cy - externo, cx + externo, cy + externo), -90f - paso / 2f + 3f, paso - 6f, false, pintura); }
            pintura.setStyle(Paint.Style.STROKE); pintura.setStrokeWidth(dp(1)); pintura.setColor(BORDE); canvas.drawCircle(cx, cy, externo, pintura);
        }
        /**
         * A move counts as a turn only once it passes twice the touch slop horizontally and is
         * wider than it is tall; with a 16 px slop it must exceed 32 px. It then claims the
         * gesture from the scroll parent and the buttons.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { inicioX = e.getX(); inicioY = e.getY(); gira = false; } if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getX() - inicioX) > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2 && Math.abs(e.getX() - inicioX) > Math.abs(e.getY() - inicioY)) { gira = true; getParent().requestDisallowInterceptTouchEvent(true); return true; } return false; }
        /**
         * One swipe turns exactly one step whatever its length. A leftward swipe focuses the next
         * option, a rightward one the previous. A cancel releases the parent without turning. A
         * swipe that starts where no button takes the down arrives here whole, and is judged the
         * same way.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { if (!gira) onInterceptTouchEvent(e); if (e.getActionMasked() == MotionEvent.ACTION_UP && gira) { girar(e.getX() < inicioX ? 1 : -1); gira = false; getParent().requestDisallowInterceptTouchEvent(false); return true; } if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { gira = false; getParent().requestDisallowInterceptTouchEvent(false); } return gira || e.getActionMasked() == MotionEvent.ACTION_DOWN; }
    }
}
