// Stand-in for the device's key store: Android's "AndroidKeyStore" provider, which Robolectric
// lacks (a device). Key pairs made with a KeyPairGeneratorSpec are kept in memory under the spec's
// alias, with a certificate that carries the public key. It also gives the KeyManagerFactory "X509"
// that Android has and the JDK lacks, handing on to the JDK's SunX509. Tests and the start call
// install().
package standin;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public final class DeviceKeyStore extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyManagerFactory.X509", X509KeyManagers.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
    }

    /** Certificate of a stored key pair: it carries the public key and nothing else. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            // Android's key store gives a self-signed X.509 certificate whose signature can be
            // checked; this certificate has no signature, so both verify calls throw.
            throw new UnsupportedOperationException("key store stand-in certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("key store stand-in certificate");
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android gives the date the entry was created; this stub always gives null.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Android accepts trusted certificate entries; this stub refuses them, and
            // engineIsCertificateEntry is always false.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> entry : KEYS.entrySet()) {
                if (entry.getValue().getPublic().equals(cert.getPublicKey())) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device's key store is not written out");
        }

        /**
         * This stub ignores the stream, where Android's key store rejects a non-null one.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("give a KeyPairGeneratorSpec with an alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // This stub always makes a 2048-bit RSA pair and ignores the spec's key size,
                // subject, serial number and validity dates, which Android applies.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class X509KeyManagers extends KeyManagerFactorySpi {
        private final KeyManagerFactory sunX509;

        public X509KeyManagers() throws Exception {
            sunX509 = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore keyStore, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            sunX509.init(keyStore, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            sunX509.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return sunX509.getKeyManagers();
        }
    }
}
