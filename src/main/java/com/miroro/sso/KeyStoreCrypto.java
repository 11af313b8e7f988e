/*
 * Encrypts and decrypts strings with an app-wide AES key that is RSA-wrapped by a key pair in the
 * Android Keystore. Each encrypt or decrypt call rebuilds the key: getAesKey reads the wrapped key
 * from the WMCrypto preferences, creating and storing it on first use, and rsaDecrypt unwraps it
 * with the private key. getKeyStore generates the RSA pair under WMAccountKey whenever that alias
 * is missing. setContext must be called first, and failures are logged and returned as null, so
 * encrypt and decrypt do not throw.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts values with an AES key. The AES key is generated once, RSA-encrypted with a key pair
 * held in the Android Keystore and kept in shared preferences, so no hard coded key is used.
 */

public class KeyStoreCrypto implements CryptoStore {
    /**
     * Needed for preferences and key generation; null until setContext, and while it is null both
     * public cipher methods return null.
     */
    private Context context;

    /** Get our AES key */
    private Key getAesKey() {
        // Base64 text from preferences is turned back into the wrapped bytes and unwrapped; if
        // unwrapping returns null, SecretKeySpec throws and the calling encrypt or decrypt catches
        // it.
        byte[] encryptedKey = Base64.decode(getEncodedAesKey(), Base64.DEFAULT);
        byte[] key = rsaDecrypt(encryptedKey);
        return new SecretKeySpec(key, "AES");
    }

    /** Encrypt the given plaintext is RSA and return the encrypted cipherText */
    private byte[] rsaEncrypt(byte[] secret) {
        if (this.context == null) {
            Log.w("WMCryptoKeyStoreImpl", "context not set; cannot encrypt");
            return null;
        }

        // Loading the keystore here also creates the WMAccountKey pair if it is absent.
        KeyStore keyStore = getKeyStore();

        if (keyStore != null) {
            try {
                // Encrypt the text with the public key
                Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // A missing alias gives a null certificate; the resulting exception is caught
                // below and null is returned.
                Certificate certificate = keyStore.getCertificate("WMAccountKey");
                PublicKey publicKey = certificate.getPublicKey();
                input.init(Cipher.ENCRYPT_MODE, publicKey);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
                cipherOutputStream.write(secret);
                // close() flushes the final cipher block; reading the buffer before it would give
                // incomplete output.
                cipherOutputStream.close();

                // The output is one RSA block as long as the key modulus, for example 256 bytes
                // for a 2048-bit key, whatever the 16-byte input.
                return outputStream.toByteArray();
            } catch (Exception e) {
                Log.e("WMCryptoKeyStoreImpl", "Caught " + e.getClass().getName() + " while encrypting", e);
            }
        }

        return null;
    }

    /** This is either retrieved from a saved local pref, or it is generated */
    private String getEncodedAesKey() {
        // The wrapped key lives in its own WMCrypto preferences file, separate from the
        // credentials file.
        SharedPreferences cryptoPrefs = context.getSharedPreferences("WMCrypto", Context.MODE_PRIVATE);
        String encodedKey = cryptoPrefs.getString("aesKey",null);

        // Runs only on first use; later calls reuse the stored key, so clearing this preference
        // makes earlier cipher text undecryptable.
        if (encodedKey == null) {
           // Generate the key
            SecureRandom random = new SecureRandom();
            // 16 random bytes make an AES-128 key.
            byte[] key = new byte[16];
            random.nextBytes(key);

            // Encrypt using the Account Key
            byte[] encrypted = rsaEncrypt(key);

            // Store in a local sharedpref
            encodedKey = Base64.encodeToString(encrypted, Base64.DEFAULT);
            SharedPreferences.Editor editor = cryptoPrefs.edit();
            editor.putString("aesKey", encodedKey);
            // commit() writes synchronously, so the key is stored before anything is encrypted
            // with it.
            editor.commit();
        }

        return encodedKey;
    }

    /** RSA Decrypt the given text */
    private byte[] rsaDecrypt(byte[] encrypted) {
        if (this.context == null) {
            Log.w("WMCryptoKeyStoreImpl", "context not set; cannot decrypt");
            return null;
        }

        KeyStore keyStore = getKeyStore();

        if (keyStore != null) {
            try {
                // Android keystore keys have no password, hence the null.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("WMAccountKey", null);

                //Decrypt with the private key
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKey);

                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted),output);

                //Lists to store each byte read
                ArrayList<Byte> values = new ArrayList<Byte>();

                int nextByte;
                // The stream is read byte by byte until -1; for the 16-byte AES key this loop
                // collects 16 values.
                while((nextByte = cipherInputStream.read()) != -1){
                    values.add((byte)nextByte);
                }

                //copy the bytes to a new byte array
                byte[] bytes = new byte[values.size()];
                for(int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                return bytes;
            } catch (Exception e) {
                Log.e("WMCryptoKeyStoreImpl", "Caught " + e.getClass().getName() + " while encrypting", e);
            }
        }

        return null;
    }


    /** Get the Android keystore. Returns null if not found */
    private KeyStore getKeyStore() {
        // Stays null only if getInstance fails; a failed load or key creation is logged and the
        // instance is still returned.
        KeyStore keyStore = null;

        try {
            // Get the Android keystore if we have it
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A missing alias triggers generation, so later lookups of WMAccountKey can find the
            // pair.
            if (!keyStore.containsAlias("WMAccountKey"))
            {
                createAccountKey();
            }

        } catch (Exception e) {
            Log.e("WMCryptoKeyStoreImpl", "Caught " + e.getClass().getName() + " while getting keystore", e);
        }

        return keyStore;
    }

    private void createAccountKey() {
        try {
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // The certificate is valid from now until 30 years ahead.
            endDate.add(Calendar.YEAR, 30);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // KeyPairGeneratorSpec needs the context, so this also depends on setContext having
            // run.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("WMAccountKey")
                    .setKeyType("RSA")
                    .setSubject(new X500Principal("CN=WMAccountManager, O=Sample Retail Corp."))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(startDate.getTime())
                    .setEndDate(endDate.getTime())
                    .build();
            generator.initialize(spec);

            // With the AndroidKeyStore provider, generating stores the pair under the spec's
            // alias; the returned pair is not kept.
            generator.generateKeyPair();
        } catch (NoSuchAlgorithmException nsae) {
            // Errors are only logged, leaving the alias absent, so the next getKeyStore call tries
            // again.
            Log.e("WMCryptoKeyStoreImpl", "Caught NoSuchAlgorithmException while trying to generate key", nsae);
        } catch (NoSuchProviderException nspe) {
            Log.e("WMCryptoKeyStoreImpl", "Caught NoSuchProviderException while trying to generate key", nspe);
        } catch (InvalidAlgorithmParameterException iape) {
            Log.e("WMCryptoKeyStoreImpl", "Caught InvalidAlgorithmParameterException while trying to generate key", iape);
        }
    }

    @Override
    public String encrypt(String clearText) {
        // A null input or missing context returns null without touching the keystore.
        if (this.context == null || clearText == null) {
            Log.w("WMCryptoKeyStoreImpl", "context or value to encrypt not set; cannot encrypt");
            return null;
        }

        String encrypted = null;
        try {
            //Encripting with AES
            Cipher input = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            input.init(Cipher.ENCRYPT_MODE, getAesKey());

            // Base64 encrypted cipherText
            byte[] resultBuffer = input.doFinal(clearText.getBytes("UTF-8"));
            // Base64.DEFAULT adds a trailing line break; for example, 16 bytes encode to 24
            // characters plus a newline, which decode accepts.
            encrypted = Base64.encodeToString(resultBuffer, Base64.DEFAULT);
        }
        catch (Exception e) {
            Log.e("WMCryptoKeyStoreImpl", "Caught " + e.getClass().getName() + " while encrypting", e);
        }

        return encrypted;
    }

    @Override
    public void setContext(Context c) {
        // Must run before encrypt or decrypt; without it, both return null.
        this.context = c;
    }

    @Override
    public String decrypt(String cipherText) {
        if (this.context == null || cipherText == null) {
            Log.w("WMCryptoKeyStoreImpl", "context or value to decrypt not set; cannot decrypt");
            return null;
        }

        String decoded = null;
        try
        {
            //Decoding with AES
            Cipher output = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            output.init(Cipher.DECRYPT_MODE, getAesKey());

            // Base64 decrypted cipherText
            byte[] resultBuffer = output.doFinal(Base64.decode(cipherText.getBytes("UTF-8"), Base64.DEFAULT));
            // UTF-8 matches the encoding used in encrypt, so the text round-trips.
            decoded = new String(resultBuffer, "UTF-8");
        } catch (Exception e) {
            Log.e("WMCryptoKeyStoreImpl", "Caught " + e.getClass().getName() + " while decrypting", e);
        }

        return decoded;
    }
}
