package com.talbevan.alejandra.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SUSTITUTO de la AndroidKeyStore (el hardware seguro del dispositivo, que Robolectric no trae):
 * un proveedor JCA llamado "AndroidKeyStore" que crea pares RSA para el alias de un
 * KeyGenParameterSpec y los guarda en memoria, con solo lo que usa BiometricoPlugin
 * (getCertificate(alias).getPublicKey(), getKey(alias, null), containsAlias, deleteEntry,
 * load(null)). La app no lo registra nunca: lo registran la orden de arranque y las pruebas
 * con {@link #instalar()}, como lo pondría el dispositivo. No exige autenticación para usar la clave.
 */
public final class AlmacenClavesAndroid extends Provider {
    private static final Map<String, KeyPair> CLAVES = new ConcurrentHashMap<>();

    public AlmacenClavesAndroid() {
        super("AndroidKeyStore", "1.0", "Sustituto de la AndroidKeyStore");
        put("KeyPairGenerator.RSA", Generador.class.getName());
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
    }

    /** Registra el proveedor (sustituyendo uno anterior de otro cargador de clases). */
    public static void instalar() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AlmacenClavesAndroid());
    }

    public static final class Generador extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("hace falta un KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(spec.getKeySize());
                KeyPair par = rsa.generateKeyPair();
                CLAVES.put(spec.getKeystoreAlias(), par);
                return par;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair par = CLAVES.get(alias);
            return par == null ? null : par.getPrivate();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair par = CLAVES.get(alias);
            return par == null ? null : new Certificado(par.getPublic());
        }

        // Lo que el plugin no usa.
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw sinUso(); }
        @Override public Date engineGetCreationDate(String alias) { throw sinUso(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw sinUso(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw sinUso(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw sinUso(); }
        @Override public Enumeration<String> engineAliases() { throw sinUso(); }
        @Override public int engineSize() { throw sinUso(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw sinUso(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw sinUso(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw sinUso(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw sinUso(); }
    }

    /** El certificado de la clave: aquí solo lleva la clave pública. */
    private static final class Certificado extends Certificate {
        private final PublicKey publica;

        Certificado(PublicKey publica) { super("X.509"); this.publica = publica; }

        @Override public PublicKey getPublicKey() { return publica; }
        @Override public byte[] getEncoded() { throw sinUso(); }
        @Override public void verify(PublicKey key) { throw sinUso(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw sinUso(); }
        @Override public String toString() { return "Certificado(" + publica.getAlgorithm() + ")"; }
    }

    private static UnsupportedOperationException sinUso() {
        return new UnsupportedOperationException("no lo usa la app");
    }
}
