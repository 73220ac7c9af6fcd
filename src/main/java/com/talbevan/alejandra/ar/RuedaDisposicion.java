/*
 * Places wheel items on a circle and picks an item size so that neighbouring items do not overlap,
 * reusing the slot arithmetic from RuedaLogic.
 */
package com.talbevan.alejandra.ar;

final class RuedaDisposicion {
    private RuedaDisposicion() {
    }

    static float angulo(int indice, float deslizamiento, int total) {
        float relativo = RuedaLogic.relativo(indice, deslizamiento, total);
        // Seven items keep the 45° spacing used for eight. With total 7 and sliding 0, indexes map
        // to 0, 45, 90, 135, -135, -90 and -45 degrees, leaving one slot empty.
        float paso = RuedaLogic.visibles(total) == 7 ? 45.0f : RuedaLogic.pasoGrados(total);
        return relativo * paso;
    }

    static float objetivo(float anchoDisponible, int visibles) {
        int n = Math.max(1, Math.min(RuedaLogic.MAX_VISIBLES, visibles));
        float radio = anchoDisponible * 0.355f;
        float minimo = Float.POSITIVE_INFINITY;
        // Menor separación (en x o y, la mayor de las dos) entre cada par de posiciones del círculo.
        for (int i = 0; i < n; i++) {
            for (int k = i + 1; k < n; k++) {
                double radI = Math.toRadians(RuedaDisposicion.angulo(i, 0.0f, n));
                double radK = Math.toRadians(RuedaDisposicion.angulo(k, 0.0f, n));
                double dy = Math.sin(radI) * radio - Math.sin(radK) * radio;
                double dx = Math.cos(radI) * radio - radio * Math.cos(radK);
                minimo = Math.min(minimo, (float) Math.max(Math.abs(dy), Math.abs(dx)));
            }
        }
        // Example: width 240 gives a radius of about 85.2, and eight items 45° apart have a
        // smallest separation of about 60.2, so the result is about 56.2. A single item forms no
        // pairs, so only the width limit applies.
        float tope = Math.min(anchoDisponible * 0.255f, minimo - 4.0f);
        return Math.max(48.0f, Math.min(72.0f, tope));
    }
}
