/*
 * Robolectric tests of RuedaHost driving a RuedaView inside a bare Activity. preparar builds a
 * menu tree, registers a source that returns twelve colour options and an action for picking one,
 * opens the menu and enters the Colores list, so every test starts with that list on top. The
 * tests check three things: the rotation restored after a jump, the search dialog that filters the
 * list, and a drag on the ring that turns the wheel. The helpers find views by their visible text
 * and locate the inner view whose class is named Disco.
 */
package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuedaHostTest {

    /**
     * Only "azul", at index 2, is marked active, so the list opens at rotation 2.
     */
    private static final String[] COLORES = {"rojo", "verde", "azul", "negro", "blanco", "gris",
            "ocre", "rosa", "lila", "marron", "beis", "oro"};
    private RuedaView vista;
    private RuedaHost host;

    @Before
    public void preparar() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        vista = new RuedaView(a);
        a.setContentView(vista);
        // The root menu's children, in order, are the colores list (index 0), a bare "a" and the
        // "fin" submenu. A return to the root is therefore expected at rotation 0.
        RuedaArbol arbol = RuedaArbol.parse("{\"raiz\":{\"id\":\"r\",\"nombre\":\"R\",\"tipo\":\"menu\",\"hijos\":["
                + "{\"id\":\"colores\",\"nombre\":\"Colores\",\"tipo\":\"lista\",\"fuente\":\"colores\",\"elige\":\"color\"},"
                + "{\"id\":\"a\"},{\"id\":\"fin\",\"nombre\":\"Fin\",\"tipo\":\"menu\",\"hijos\":[{\"id\":\"b\"}]}]}}");
        host = new RuedaHost(a, ArPrefs.parse(""), arbol, vista, () -> { });
        host.fuente("colores", ctx -> {
            List<RuedaMenu.Opcion> l = new ArrayList<>();
            for (String c : COLORES) l.add(new RuedaMenu.Opcion(c, "", c).activo(c.equals("azul")));
            return l;
        });
        // The action returns "@fin" for any argument; after a pick, the breadcrumbs become [R,
        // Fin].
        host.accion("color", arg -> "@fin");
        host.menu.abrir();
        // This leaves the colour list on top of the navigation stack at the start of each test.
        host.menu.alElegir(new RuedaView.Item("colores", "", "Colores", ""));
    }

    @Test
    public void unSaltoQueSubeLaPilaDejaAlPadreSuAnguloAlVolver() {
        // La lista se abre en su opción activa (2); "@fin" la quita de la pila, y al volver la
        // raíz enfoca Colores (0), no el ángulo de la lista (RuedaMenu.ir, commit 5ec9ede).
        assertEquals(2f, vista.getRot(), 0f);
        host.menu.alElegir(new RuedaView.Item("colores:azul", "", "azul", ""));
        assertEquals("[R, Fin]", host.menu.nav().migas().toString());
        host.menu.atras();
        assertEquals(0f, vista.getRot(), 0f);
    }

    @Test
    public void buscarPideElTextoYFiltraLaLista() {
        // The query is typed in upper case, yet the assertion expects "azul" to remain, so the
        // filter must ignore case.
        tocar("Buscar");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("AZUL");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's click posted to the main thread, so the list is rebuilt
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hay("azul"));
        // Con el filtro puesto, «Buscar» sigue a mano para cambiarlo o quitarlo.
        assertTrue(!hay("rojo") && hay("Buscar"));
    }

    @Test
    public void unGestoQueEmpiezaEnElAnilloEntreBotonesGiraLaRueda() {
        // Lets layout finish so that the disc has a real size and its buttons have bounds.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup disco = buscarDisco(vista);
        // Un punto del anillo (42 % del alto desde el centro) que no cae en ningún botón.
        float h = disco.getHeight(), x = 0, y = 0;
        // Tries angles in 5° steps and stops at the first point outside every child's bounds; if
        // none is free, the 355° point is used.
        for (int g = 0; g < 360; g += 5) {
            x = disco.getWidth() / 2f + (float) Math.sin(Math.toRadians(g)) * h * .42f;
            y = h / 2f - (float) Math.cos(Math.toRadians(g)) * h * .42f;
            boolean libre = true;
            for (int i = 0; i < disco.getChildCount(); i++) {
                View b = disco.getChildAt(i);
                if (x >= b.getLeft() && x < b.getRight() && y >= b.getTop() && y < b.getBottom()) libre = false;
            }
            if (libre) break;
        }
        long t = SystemClock.uptimeMillis();
        // A 100 ms gesture: down, a move 80 px to the left, then up at the same place.
        disco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        disco.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 80, y, 0));
        disco.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 80, y, 0));
        // Hacia la izquierda: la opción siguiente a la activa (2).
        assertEquals(3f, vista.getRot(), 0f);
    }

    /**
     * Depth-first search by simple class name; returns the first match, or null.
     */
    private static ViewGroup buscarDisco(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v.getClass().getSimpleName().equals("Disco")) return (ViewGroup) v;
            ViewGroup d = v instanceof ViewGroup ? buscarDisco((ViewGroup) v) : null;
            if (d != null) return d;
        }
        return null;
    }

    private boolean hay(String texto) {
        ArrayList<View> v = new ArrayList<>();
        vista.findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also returns hidden views, so only shown ones count.
        v.removeIf(x -> !x.isShown());
        return !v.isEmpty();
    }

    private void tocar(String texto) {
        ArrayList<View> v = new ArrayList<>();
        vista.findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; throws if no view has that text.
        v.get(0).performClick();
    }
}
