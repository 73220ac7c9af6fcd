/*
 * Holds the stateless arithmetic behind the rotating wheel. Items sit in slots, and deslizamiento
 * is a fractional slot position. Most methods reduce an index against it to a signed slot distance
 * through relativo. At most eight slots are laid out, and beyond that, visible hides items more
 * than three and a half slots away.
 */
package com.talbevan.alejandra.ar;

/** Lógica pura de la rueda: geometría, encaje angular y criterio de visibilidad. */
final class RuedaLogic {
    static final int MAX_VISIBLES = 8;

    private RuedaLogic() {
    }

    static int visibles(int total) {
        return Math.max(0, Math.min(total, MAX_VISIBLES));
    }

    static float pasoGrados(int total) {
        int visibles = visibles(total);
        return visibles == 0 ? 0f : 360f / visibles;
    }

    static int mod(int numero, int modulo) {
        int resultado = numero % modulo;
        return resultado < 0 ? resultado + modulo : resultado;
    }

    static int enfocado(float deslizamiento, int total) {
        if (total <= 0) return -1;
        // Math.round rounds halves up, so sliding 2.5 focuses index 3, while -2.5 gives -2, which
        // mod turns into total-2.
        return mod(Math.round(deslizamiento), total);
    }

    static boolean cambioEnfoque(int anterior, float deslizamiento, int total) {
        return total > 0 && enfocado(deslizamiento, total) != anterior;
    }

    static float encaje(float deslizamiento) {
        return Math.round(deslizamiento);
    }

    static float angulo(int indice, float deslizamiento, int total) {
        return relativo(indice, deslizamiento, total) * pasoGrados(total);
    }

    static boolean visible(int indice, float deslizamiento, int total) {
        if (total <= MAX_VISIBLES) return true;
        // Example: with ten items and sliding 0.5, indexes 0 to 4 and 7 to 9 lie within ±3.5
        // slots, so eight are visible.
        return Math.abs(relativo(indice, deslizamiento, total)) <= 3.5f;
    }

    static int contarVisibles(float deslizamiento, int total) {
        int contador = 0;
        for (int i = 0; i < total; i++) if (visible(i, deslizamiento, total)) contador++;
        return contador;
    }

    static float rotTrasArrastre(float rotacion, float arrastre, int total) {
        float paso = pasoGrados(total);
        if (paso == 0f) return rotacion;
        // The drag is in degrees; with eight items, a 90° drag moves the rotation back by two
        // slots.
        return rotacion - arrastre / paso;
    }

    static float anguloDePunto(float x, float y, float cx, float cy) {
        // Grados desde la vertical superior del centro, en sentido horario, en [0, 360).
        double deg = Math.toDegrees(Math.atan2(x - cx, cy - y));
        return (float) (deg < 0 ? deg + 360.0 : deg);
    }

    static float destinoFling(float deslizamiento, float velocidad) {
        float variacion = velocidad * 0.22f;
        // Example: velocity 10 gives 2.2 slots, so a fling from 1.3 lands on slot 4. Velocities
        // above about 18 are capped at four slots.
        if (variacion > 4f) variacion = 4f;
        if (variacion < -4f) variacion = -4f;
        return Math.round(deslizamiento + variacion);
    }

    static float deltaAngulo(float a, float b) {
        // The result lies in [-180, 180). For example, a=10 and b=350 gives 20, and a=350 and b=10
        // gives -20.
        float diferencia = (a - b) % 360f;
        if (diferencia >= 180f) diferencia -= 360f;
        if (diferencia < -180f) diferencia += 360f;
        return diferencia;
    }

    static float relativo(int indice, float deslizamiento, int total) {
        float relativo = (indice - deslizamiento) % total;
        if (relativo < 0) relativo += total;
        // Shifting by total gives the shortest signed distance in [-total/2, total/2). With total
        // 8 and sliding 0, index 7 yields -1.
        if (relativo >= total / 2f) relativo -= total;
        return relativo;
    }
}
