package com.talbevan.alejandra.ar;

import java.util.List;

/**
 * Contrato de la VISTA de la rueda.
 * El {@link RuedaMenu} solo conoce esto; no el {@link RuedaView} concreto.
 */
interface RuedaPantalla {
    void setOyente(RuedaView.Oyente o);
    boolean abierta();
    float getRot();
    void setEnRaiz(boolean enRaiz);
    /**
     * As called, direccion is 1 when going forward and -1 when going back.
     */
    void mostrarNivel(String titulo, String migas, List<RuedaView.Item> items,
                      float rot, int direccion, boolean conFiltro);
    void refrescar(List<RuedaView.Item> items);
    void abrir();
    void cerrar();
}
