package com.talbevan.alejandra.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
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

    private static final String[] COLORES = {"rojo", "verde", "azul", "negro", "blanco", "gris",
            "ocre", "rosa", "lila", "marron", "beis", "oro"};
    private RuedaView vista;
    private RuedaHost host;

    @Before
    public void preparar() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        vista = new RuedaView(a);
        a.setContentView(vista);
        RuedaArbol arbol = RuedaArbol.parse("{\"raiz\":{\"id\":\"r\",\"nombre\":\"R\",\"tipo\":\"menu\",\"hijos\":["
                + "{\"id\":\"colores\",\"nombre\":\"Colores\",\"tipo\":\"lista\",\"fuente\":\"colores\",\"elige\":\"color\"},"
                + "{\"id\":\"a\"},{\"id\":\"fin\",\"nombre\":\"Fin\",\"tipo\":\"menu\",\"hijos\":[{\"id\":\"b\"}]}]}}");
        host = new RuedaHost(a, ArPrefs.parse(""), arbol, vista, () -> { });
        host.fuente("colores", ctx -> {
            List<RuedaMenu.Opcion> l = new ArrayList<>();
            for (String c : COLORES) l.add(new RuedaMenu.Opcion(c, "", c).activo(c.equals("azul")));
            return l;
        });
        host.accion("color", arg -> "@fin");
        host.menu.abrir();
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
        tocar("Buscar");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("AZUL");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hay("azul"));
        assertTrue(!hay("rojo") && !hay("Buscar"));
    }

    private boolean hay(String texto) {
        ArrayList<View> v = new ArrayList<>();
        vista.findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        v.removeIf(x -> !x.isShown());
        return !v.isEmpty();
    }

    private void tocar(String texto) {
        ArrayList<View> v = new ArrayList<>();
        vista.findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        v.get(0).performClick();
    }
}
