package com.talbevan.alejandra;

/**
 * Lógica biométrica PURA (sin Android ni SDK biométrico): elección de modo
 * según lo disponible, traducción de códigos de error y regla de expiración.
 * Lo que toca Android (BiometricPrompt, la Keystore) vive en
 * {@link BiometricoPlugin} y {@link BiometriaSobre}.
 */
public final class BiometriaPolitica {

    /** Biometría fuerte: huella/cara estrictas + CryptoObject. */
    public static final String MODO_FUERTE = "fuerte";
    /** Sin biometría fuerte: huella/cara del sistema, sin CryptoObject. */
    public static final String MODO_DEBIL = "debil";
    public static final String MODO_NINGUNO = "ninguno";

    private BiometriaPolitica() {}

    /** Modo a usar según la disponibilidad. La huella «fuerte» gana a la débil. */
    public static String modoPara(boolean fuerteDisponible, boolean debilDisponible) {
        // Strong wins even when weak is also available, so a device with both always gets the
        // CryptoObject-bound mode.
        if (fuerteDisponible) return MODO_FUERTE;
        if (debilDisponible) return MODO_DEBIL;
        return MODO_NINGUNO;
    }

    /**
     * Código de BiometricPrompt → código estable que entiende la web.
     */
    public static String codigoError(int err) {
        switch (err) {
            case 7:             // LOCKOUT: demasiados intentos
            case 9:             // LOCKOUT_PERMANENT
                return "bloqueado";
            case 5:             // CANCELED (el sistema cerró el prompt)
            case 10:            // USER_CANCELED (el usuario cerró el diálogo)
            case 13:            // NEGATIVE_BUTTON (el botón Cancelar)
                return "cancelado";
            case 1:             // HW_UNAVAILABLE
            case 11:            // NO_BIOMETRICS: nada registrado
            case 12:            // HW_NOT_PRESENT
                return "no_disponible";
            // Any code not listed above reaches the web as "error".
            default:
                return "error";
        }
    }

    /**
     * ¿Hay que bloquear porque la ventana de uso caducó? Un último uso
     * inválido o un reloj que va hacia atrás cuentan como caducado.
     */
    public static boolean debeBloquear(long ahoraMs, long ultimoUsoMs, long ventanaSeg) {
        // Zero or negative means no recorded use, so the lock applies.
        if (ultimoUsoMs <= 0) return true;
        long delta = ahoraMs - ultimoUsoMs;
        // The window end is inclusive. With ventanaSeg 300 and ultimoUsoMs 1000, ahoraMs 301000
        // gives delta 300000 and no lock, while 301001 locks.
        return delta < 0 || delta > ventanaSeg * 1000L;
    }
}
