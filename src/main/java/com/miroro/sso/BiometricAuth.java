/*
 * Prepares and launches a biometric sign-in prompt tied to an ECDSA signing operation. The
 * constructor checks for fingerprint hardware, then looks up an existing Android Keystore key pair
 * and puts a SHA256withECDSA Signature into sign mode with its private key; on API 28 and up it
 * also builds a cancellation signal. authenticate later wraps that prepared Signature in a
 * CryptoObject, so construction must have finished and the context must be a FragmentActivity. No
 * key is generated here: if the alias is absent, the signature stays null.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class BiometricAuth {

    /**
     * Used for the hardware check and later cast to FragmentActivity in authenticate.
     */
    Context context;
    BiometricPrompt.PromptInfo promptInfo;
    String TAG = "WMSSO-Biometric";
    /**
     * Set in sign mode by the constructor; null when there is no fingerprint hardware or no key
     * pair under the alias.
     */
    Signature signature;

    BiometricPrompt.AuthenticationCallback authCallback;

    BiometricPrompt prompt;

    /**
     * Created only on the API 28+ branch; its listener only logs.
     */
    androidx.core.os.CancellationSignal cancelSignal;

    public BiometricAuth(Context context) {
        this.context = context;

        // Without the fingerprint feature nothing is prepared and the constructor only logs,
        // leaving signature null.
        if(!hasFingerprintHardware()) {
            Log.e(TAG, "This device does not support Biometric Login");
        } else {
            // Legacy means below API 28 (Build.VERSION_CODES.P); both branches build the signature
            // the same way.
            if (isLegacyApi()) {
                Log.d(TAG, "API VERSION IS 28 or lower.");
                try {
                    signature = createSignature("test");
                } catch (Exception e) {
                    // Any keystore or signature failure aborts construction with an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }

            } else {
                Log.d(TAG, "API VERSION IS 28 or higher.");

                try {
                    // An invalidated key is wrapped here and then wrapped again by the outer
                    // catch, so the caller receives a RuntimeException in every failure case.
                    try {
                        signature = createSignature("test");
                    } catch (KeyPermanentlyInvalidatedException exception) {
                        throw new RuntimeException(exception);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                cancelSignal = createCancelSignal();

                Log.d(TAG, "Auth: "+authCallback);
                Log.d(TAG, "signature: " + signature);
                Log.d(TAG, "Cancel Signal " + cancelSignal);
            }
        }
    }

    /**
     * Returns a Signature already initialised for signing, or null when the keystore holds no key
     * pair under keyAlias.
     */
    private Signature createSignature(String keyAlias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyPair keyPair = getKeyPair(keyAlias);
        Log.d(TAG, "KEY PAIR: " + keyPair + " " + keyPair);
        if(keyPair!=null) {
            Signature signature = Signature.getInstance("SHA256withECDSA");

            // Signing needs only the private half; the public key fetched alongside is not used
            // here.
            signature.initSign(keyPair.getPrivate());
            return signature;
        }
        return null;
    }

    private boolean hasFingerprintHardware() {
        // Checks only the fingerprint system feature, so a device with other biometric sensors but
        // no fingerprint feature reports false.
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    private KeyPair getKeyPair(String keyAlias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        //Load the Android KeyStore instance and look up the key pair under the alias
        KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with no parameter, before its aliases can be
        // queried.
        androidKeyStore.load(null);
        // Read-only lookup: a missing alias yields null instead of creating a key.
        if(androidKeyStore.containsAlias(keyAlias)) {
            PublicKey publicKey = androidKeyStore.getCertificate(keyAlias).getPublicKey();
            // Android keystore keys take no password, hence the null.
            PrivateKey privateKey = (PrivateKey) androidKeyStore.getKey(keyAlias, null);
            return new KeyPair(publicKey, privateKey);
        }
        return null;
    }

    private boolean isLegacyApi() {
        int version = Build.VERSION.SDK_INT;
        Log.d(TAG, "API VERSION: " + version);
        // True below API 28; for example, SDK_INT 27 gives true and 28 gives false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    private androidx.core.os.CancellationSignal createCancelSignal() {
        androidx.core.os.CancellationSignal cancellationSignal = new androidx.core.os.CancellationSignal();
        cancellationSignal.setOnCancelListener(new androidx.core.os.CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.i(TAG, "Canceled");
            }
        });
        return cancellationSignal;
    }

    public void authenticate(BiometricPrompt.AuthenticationCallback callback) {

        // No confirmation step after a passive biometric match, and Cancel is the negative button.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Use your fingerprint to Sign In")
                .setNegativeButtonText("Cancel").setConfirmationRequired(false).build();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the callback runs on the context's main executor; the cast throws
            // ClassCastException if the context is not a FragmentActivity.
            prompt = new BiometricPrompt((FragmentActivity) context, this.context.getMainExecutor(), callback);
        } else {
            // Older releases use the constructor without an explicit executor.
            prompt = new BiometricPrompt((FragmentActivity) context, callback);
        }

        // The prepared signature travels as the crypto object, so the callback's result carries
        // it; each call replaces the prompt field with a new instance.
        prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));

    }
}
