package com.talbevan.alejandra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * «Biométrico»: desbloqueo de la sesión de Alejandra con huella o cara del
 * propio sistema Android.
 *
 * <p><b>Qué se guarda.</b> Un SOBRE con la sesión (clave AES de sesión
 * envuelta con RSA-OAEP/SHA-256, ver {@link BiometriaSobre}); la clave RSA
 * vive en la AndroidKeyStore y la huella/cara sirve para descifrarlo.
 *
 * <p><b>Modos</b>:
 * <ul>
 *   <li>{@code fuerte}: biometría fuerte y clave con
 *       {@code setUserAuthenticationRequired}; el prompt lleva un
 *       {@code CryptoObject}, así que sin autenticación la clave no descifra.</li>
 *   <li>{@code debil}: solo si no hay biometría fuerte: huella/cara por la
 *       vía del sistema, sin CryptoObject.</li>
 * </ul>
 */
@CapacitorPlugin(name = "Biometrico")
public class BiometricoPlugin extends Plugin {
    /**
     * Each mode has its own alias. borrarClaves removes both, so after activar only the current
     * mode's key exists.
     */
    private static final String ALIAS_FUERTE = "alejandra_bio_fuerte";
    private static final String ALIAS_DEBIL = "alejandra_bio_debil";
    private static final String PREFS = "biometria";
    private static final String K_SOBRE = "sobre";
    private static final String K_MODO = "modo";
    /** Momento (ms) del último activar o desbloquear con éxito: inicio de la ventana de uso. */
    private static final String K_USO = "ultimo_uso";

    /**
     * Holds the envelope and the mode that sealed it. guardarSobre writes both together and
     * borrarTodo removes both together.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String alias(String modo) {
        return BiometriaPolitica.MODO_FUERTE.equals(modo) ? ALIAS_FUERTE : ALIAS_DEBIL;
    }

    /** Modo según la disponibilidad actual (consulta al sistema en cada llamada). */
    private String modoDisponible() {
        BiometricManager bm = BiometricManager.from(getContext());
        boolean fuerte = bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS;
        // This asks for strong or weak, so a device with only strong biometrics is also true here,
        // and modoPara still prefers strong.
        boolean debil = bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS;
        return BiometriaPolitica.modoPara(fuerte, debil);
    }

    // --- métodos expuestos a la web ---

    /** ¿Hay biometría? ¿Hay algo guardado aquí? (no dispara ningún prompt) */
    @PluginMethod
    public void estado(PluginCall call) {
        String modo = modoDisponible();
        JSObject r = new JSObject();
        r.put("disponible", !BiometriaPolitica.MODO_NINGUNO.equals(modo));
        r.put("modo", modo);
        // Only checks that an envelope is stored. It does not check that the key still exists or
        // is still valid.
        r.put("activa", prefs().getString(K_SOBRE, null) != null);
        r.put("bloquear", BiometriaPolitica.debeBloquear(System.currentTimeMillis(),
                prefs().getLong(K_USO, 0), call.getInt("ventanaSeg", 0)));
        call.resolve(r);
    }

    /**
     * Activa el guardado: UN prompt biométrico y, si sale bien, se genera la
     * clave, se sella la sesión que manda la web y se guarda el sobre. Si
     * algo falla al guardar, se borra todo.
     */
    @PluginMethod
    public void activar(PluginCall call) {
        final String sesion = call.getString("sesion");
        final String modo = modoDisponible();
        // Both checks run before any prompt is shown.
        if (sesion == null || sesion.isEmpty()) { call.reject("sin_sesion"); return; }
        if (BiometriaPolitica.MODO_NINGUNO.equals(modo)) { call.reject("no_disponible"); return; }
        pedirBiometria("Activar el desbloqueo con huella o cara", modo, null,
            new Resultado() {
                @Override public void ok(BiometricPrompt.AuthenticationResult res) {
                    try {
                        // This also removes the other mode's key, since the available mode may
                        // differ from the last activation.
                        borrarClaves(); // empezar siempre desde cero
                        crearClave(modo);
                        guardarSobre(modo, sesion);
                        prefs().edit().putLong(K_USO, System.currentTimeMillis()).apply();
                        JSObject r = new JSObject(); r.put("modo", modo);
                        call.resolve(r);
                    } catch (Exception e) { borrarTodo(); call.reject("error"); }
                }
                @Override public void fallo(String codigo) { call.reject(codigo); }
            });
    }

    /**
     * Guarda la sesión nueva SIN prompt, sellándola con la clave pública.
     * Solo actúa si ya hay un sobre guardado; si no, resuelve sin hacer nada.
     */
    @PluginMethod
    public void guardar(PluginCall call) {
        String modo = prefs().getString(K_MODO, null);
        String sesion = call.getString("sesion");
        // Without an active envelope there is nothing to refresh, so this resolves without
        // creating one.
        if (modo == null || sesion == null || sesion.isEmpty()
                || prefs().getString(K_SOBRE, null) == null) { call.resolve(); return; }
        // Sealing needs only the public key, so no prompt is shown. The new envelope replaces the
        // old one under the same mode.
        try { guardarSobre(modo, sesion); call.resolve(); }
        catch (Exception e) { call.reject("error"); }
    }

    /**
     * Obtiene la sesión con huella/cara. En modo fuerte, el prompt lleva el
     * cifrador de la clave de la Keystore (CryptoObject). Si la clave quedó
     * invalidada ({@code KeyPermanentlyInvalidatedException}) se borra todo.
     */
    @PluginMethod
    public void desbloquear(PluginCall call) {
        String modo = prefs().getString(K_MODO, null);
        String sobre = prefs().getString(K_SOBRE, null);
        if (modo == null || sobre == null) { call.reject("sin_datos"); return; }

        final Cipher rsa;
        try {
            // Initialising the cipher is where a key invalidated by a new enrollment throws. The
            // stored envelope can then never be opened, so everything is cleared.
            rsa = descifradorRsa(modo);
        } catch (KeyPermanentlyInvalidatedException e) {
            borrarTodo(); call.reject("invalidada"); return;
        } catch (Exception e) { call.reject("error"); return; }

        // Only strong mode binds the cipher to the prompt. In weak mode the same cipher is used
        // directly after success.
        BiometricPrompt.CryptoObject crypto = BiometriaPolitica.MODO_FUERTE.equals(modo)
                ? new BiometricPrompt.CryptoObject(rsa) : null;
        pedirBiometria("Desbloquear Alejandra", modo, crypto, new Resultado() {
            @Override public void ok(BiometricPrompt.AuthenticationResult res) {
                try {
                    Cipher r = rsa;
                    // In strong mode this is the cipher the authentication unlocked.
                    if (res.getCryptoObject() != null && res.getCryptoObject().getCipher() != null)
                        r = res.getCryptoObject().getCipher();
                    byte[] secreto = BiometriaSobre.abrir(sobre, r);
                    JSObject out = new JSObject();
                    out.put("sesion", BiometriaSobre.aTexto(secreto));
                    prefs().edit().putLong(K_USO, System.currentTimeMillis()).apply();
                    call.resolve(out);
                } catch (Exception e) { call.reject("error"); }
            }
            @Override public void fallo(String codigo) { call.reject(codigo); }
        });
    }

    /** Borra sobre, modo y claves. */
    @PluginMethod
    public void desactivar(PluginCall call) { borrarTodo(); call.resolve(); }

    // --- Android: soporte del diálogo ---

    private interface Resultado {
        void ok(BiometricPrompt.AuthenticationResult res);
        void fallo(String codigo);
    }

    private void pedirBiometria(String titulo, String modo, BiometricPrompt.CryptoObject crypto, Resultado res) {
        final FragmentActivity act = getActivity();
        // Without an activity there is nothing to host the dialog.
        if (act == null) { res.fallo("error"); return; }
        final boolean fuerte = BiometriaPolitica.MODO_FUERTE.equals(modo);
        // BiometricPrompt is built and shown on the UI thread, and its callbacks run on the main
        // executor.
        act.runOnUiThread(() -> {
            try {
                BiometricPrompt prompt = new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                        new BiometricPrompt.AuthenticationCallback() {
                            // onAuthenticationFailed is not overridden, so a rejected finger or
                            // face keeps the dialog open. Only success or a terminal error reaches
                            // the caller.
                            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { res.ok(r); }
                            @Override public void onAuthenticationError(int err, CharSequence msg) { res.fallo(BiometriaPolitica.codigoError(err)); }
                        });
                // Sin DEVICE_CREDENTIAL: el diálogo lleva un «Cancelar» propio.
                // Sin confirmación explícita: se cierra en cuanto se reconoce.
                BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(titulo)
                        .setSubtitle("Usa tu huella o tu cara")
                        .setNegativeButtonText("Cancelar")
                        .setAllowedAuthenticators(fuerte
                                ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                                : (BiometricManager.Authenticators.BIOMETRIC_STRONG
                                        | BiometricManager.Authenticators.BIOMETRIC_WEAK))
                        .setConfirmationRequired(false)
                        .build();
                // A CryptoObject prompt accepts only strong biometrics, which matches the
                // authenticators set for fuerte.
                if (crypto != null) prompt.authenticate(info, crypto);
                else prompt.authenticate(info);
            } catch (Exception e) { res.fallo("error"); }
        });
    }

    // --- Android: la clave y el sobre ---

    private void crearClave(String modo) throws Exception {
        boolean fuerte = BiometriaPolitica.MODO_FUERTE.equals(modo);
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                alias(modo),
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
        if (fuerte) {
            b.setUserAuthenticationRequired(true);
            // Before R, setUserAuthenticationRequired without a validity duration already demands
            // an authentication for each use of the key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Huella/cara sí; PIN del sistema no: cada uso pasa por el
                // diálogo biométrico.
                b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            }
            // Enrolling a new fingerprint or face makes the key unusable. desbloquear then gets
            // KeyPermanentlyInvalidatedException and clears everything.
            b.setInvalidatedByBiometricEnrollment(true);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        kpg.initialize(b.build());
        kpg.generateKeyPair();
    }

    private KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore is loaded with null, needing no stream or password.
        ks.load(null);
        return ks;
    }

    private void guardarSobre(String modo, String sesion) throws Exception {
        // With no key under the alias this throws. activar and guardar turn any exception into
        // "error".
        PublicKey publica = keystore().getCertificate(alias(modo)).getPublicKey();
        // Rebuilding the public key outside the Keystore lets encryption run in software, so the
        // private key's authentication requirement does not apply to sealing.
        PublicKey ext = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publica.getEncoded()));
        String sobre = BiometriaSobre.sellar(ext, BiometriaSobre.aBytes(sesion));
        prefs().edit().putString(K_SOBRE, sobre).putString(K_MODO, modo).apply();
    }

    private Cipher descifradorRsa(String modo) throws Exception {
        PrivateKey privada = (PrivateKey) keystore().getKey(alias(modo), null);
        // A missing key is reported as a plain error, not as "invalidada", so desbloquear keeps
        // the envelope.
        if (privada == null) throw new IllegalStateException("sin clave");
        Cipher c = Cipher.getInstance(BiometriaSobre.TRANSFORMACION_RSA);
        c.init(Cipher.DECRYPT_MODE, privada, BiometriaSobre.parametrosOaep());
        return c;
    }

    private void borrarClaves() {
        // Keystore errors are swallowed, so callers never see a failure from here.
        try { KeyStore ks = keystore(); if (ks.containsAlias(ALIAS_FUERTE)) ks.deleteEntry(ALIAS_FUERTE);
            if (ks.containsAlias(ALIAS_DEBIL)) ks.deleteEntry(ALIAS_DEBIL); } catch (Exception ignore) {}
    }

    private void borrarTodo() {
        // Preferences are cleared first, so estado stops reporting "activa" even if key deletion
        // fails.
        prefs().edit().remove(K_SOBRE).remove(K_MODO).apply();
        borrarClaves();
    }
}
