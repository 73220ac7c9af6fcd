package com.talbevan.alejandra;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** El dedo del usuario sobre el diálogo biométrico abierto (ShadowBiometricPrompt). */
final class Huella {
    private Huella() {
    }

    /**
     * Huella reconocida: como el sistema, devuelve al diálogo el resultado con el CryptoObject que
     * llevaba (el que androidx guarda en su BiometricViewModel), o sin él si no llevaba ninguno.
     */
    @SuppressWarnings("unchecked")
    static void reconocida(FragmentActivity a) throws Exception {
        Field f = ShadowBiometricPrompt.class.getDeclaredField("currentAuthenticateSession");
        f.setAccessible(true);
        Object sesion = f.get(null);
        if (sesion == null) throw new IllegalStateException("no hay ningún diálogo biométrico abierto");
        f.set(null, null);
        Field cb = sesion.getClass().getDeclaredField("callback");
        cb.setAccessible(true);
        ViewModel vm = new ViewModelProvider(a)
                .get((Class<ViewModel>) Class.forName("androidx.biometric.BiometricViewModel"));
        Method m = vm.getClass().getDeclaredMethod("getCryptoObject");
        m.setAccessible(true);
        BiometricPrompt.CryptoObject c = (BiometricPrompt.CryptoObject) m.invoke(vm);
        ((android.hardware.biometrics.BiometricPrompt.AuthenticationCallback) cb.get(sesion))
                .onAuthenticationSucceeded(new android.hardware.biometrics.BiometricPrompt.AuthenticationResult(
                        c == null ? null : new android.hardware.biometrics.BiometricPrompt.CryptoObject(c.getCipher()),
                        android.hardware.biometrics.BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }

    /** El usuario cierra el diálogo (USER_CANCELED). */
    static void cancelada() {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelado");
    }
}
