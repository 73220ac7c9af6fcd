package com.talbevan.alejandra;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografía PURA de la biometría (sin Android ni SDK biométrico): el sobre
 * que guarda el secreto de la sesión cifrado con una clave RSA, y su apertura.
 *
 * <p>El descifrado recibe el RSA-privado como un {@link Cipher} ya
 * inicializado. Así puede probarse con una clave normal, y la app real puede
 * usar el cifrador de la clave de la Keystore que desbloquea la huella/cara
 * (el CryptoObject). La lógica que depende de hardware vive en
 * {@link BiometricoPlugin}.
 *
 * <p>El sobre es el texto {@code 1.<wrap_hex>.<iv_hex>.<datos_hex>}: la clave
 * AES de la sesión va envuelta con RSA-OAEP/SHA-256 y el secreto va cifrado
 * con AES/GCM.
 */
public final class BiometriaSobre {

    /** RSA-OAEP con SHA-256; MGF1 usa SHA-1 (ver {@link #parametrosOaep()}). */
    public static final String TRANSFORMACION_RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private static final int IV_BYTES = 12; // GCM recomendado
    private static final int TAG_BITS = 128;

    private BiometriaSobre() {}

    /** Los parámetros OAEP que deben usarse TANTO al sellar como al abrir. */
    public static OAEPParameterSpec parametrosOaep() {
        // Sealing and opening must pass this same spec, or unwrapping the session key fails. The
        // Keystore key in BiometricoPlugin allows both SHA-256 and SHA-1 digests.
        return new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    }

    /** Cifra el secreto con la clave pública y devuelve el sobre. */
    public static String sellar(PublicKey publica, byte[] secreto)
            throws GeneralSecurityException {
        // A fresh 256-bit key is made for each envelope. Its 32 encoded bytes are well under the
        // 190 bytes RSA-2048 with OAEP/SHA-256 can wrap.
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(256);
        SecretKey claveSesion = kg.generateKey();
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);

        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, claveSesion, new GCMParameterSpec(TAG_BITS, iv));
        byte[] datos = gcm.doFinal(secreto);

        Cipher rsa = Cipher.getInstance(TRANSFORMACION_RSA);
        rsa.init(Cipher.ENCRYPT_MODE, publica, parametrosOaep());
        byte[] wrap = rsa.doFinal(claveSesion.getEncoded());

        // The leading "1" is the layout version that abrir checks before touching any key.
        return "1." + hex(wrap) + "." + hex(iv) + "." + hex(datos);
    }

    /**
     * Abre el sobre con un descifrador RSA ya inicializado. El tag GCM valida
     * la integridad.
     */
    public static byte[] abrir(String sobre, Cipher rsaDescifrador)
            throws GeneralSecurityException {
        if (sobre == null) throw new GeneralSecurityException("sobre vacio");
        // split drops trailing empty parts, so "1.a.b." yields three parts and is rejected here.
        String[] p = sobre.split("\\.");
        if (p.length != 4 || !"1".equals(p[0]))
            throw new GeneralSecurityException("formato de sobre no valido");

        byte[] claveSesion = rsaDescifrador.doFinal(deHex(p[1]));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(claveSesion, "AES"),
                new GCMParameterSpec(TAG_BITS, deHex(p[2])));
        // If any hex part was altered, the GCM tag check makes this throw.
        return gcm.doFinal(deHex(p[3]));
    }

    // --- helpers ---

    public static byte[] aBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String aTexto(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        char[] digitos = "0123456789abcdef".toCharArray();
        char[] o = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking after the shift undoes sign extension. Byte 0xAB is -85, -85 >> 4 is -6, and
            // -6 & 0xF is 10, giving 'a', so {0xAB, 0x05} becomes "ab05".
            o[i * 2] = digitos[(b[i] >> 4) & 0xF];
            o[i * 2 + 1] = digitos[b[i] & 0xF];
        }
        return new String(o);
    }

    static byte[] deHex(String s) throws GeneralSecurityException {
        if (s.length() % 2 != 0) throw new GeneralSecurityException("hex no valido");
        byte[] o = new byte[s.length() / 2];
        for (int i = 0; i < o.length; i++) {
            // Upper-case digits are accepted too, since Character.digit reads both cases.
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) throw new GeneralSecurityException("hex no valido");
            o[i] = (byte) ((hi << 4) | lo);
        }
        return o;
    }
}
