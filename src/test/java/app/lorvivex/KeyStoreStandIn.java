/*
 * Generator and Store share the static keys map. A key that KeyGenerator makes under an alias is
 * therefore what KeyStore.containsAlias and getKey later find, which is the order
 * ProcessMessage.secretKey relies on: look the alias up, and generate only if it is missing. Both
 * services are registered by class name, so the JCA creates them through their public no-argument
 * constructors. Keys live as long as the JVM, so every test in the same run sees the same keys.
 */
package app.lorvivex;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore, which Robolectric does not have: a provider named
 * "AndroidKeyStore" whose AES key generator keeps each key, under the alias its
 * KeyGenParameterSpec names, in a key store held in memory for the run.
 */
public final class KeyStoreStandIn extends Provider {

    /**
     * A ConcurrentHashMap takes no null key. Generating a key before the spec-based engineInit has
     * set an alias throws a NullPointerException.
     */
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        // The name must equal the provider name passed to KeyStore.getInstance and
        // KeyGenerator.getInstance ("AndroidKeyStore").
        super("AndroidKeyStore", 1.0, "stand-in for the device's Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        // Only AES is offered. Asking this provider for any other key algorithm fails as an
        // unknown algorithm.
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is read; block modes, paddings and purposes in the spec are ignored.
            // Any spec other than a KeyGenParameterSpec throws ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            // A requested key size is dropped and this path throws as well, so init with a size is
            // refused like init without a spec.
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Always 32 random bytes, giving an AES-256 key whatever the spec asked for.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Replaces any key already under the alias. Values sealed with the old key then fail
            // to open, and decryptSecret returns them unchanged.
            keys.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Returns null for an unknown alias; the password argument is ignored.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only secret keys are accepted; any other Key type throws ClassCastException on the cast.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        /**
         * Drives the containsAlias check that decides whether secretKey reuses an existing key or
         * generates a new one.
         */
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        /**
         * Every stored entry is a secret key, so any alias present counts as a key entry and none
         * as a certificate.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * keyStore.load(null) must succeed before any lookup, so loading does nothing. Storing
         * does nothing too, so keys never reach disk.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
